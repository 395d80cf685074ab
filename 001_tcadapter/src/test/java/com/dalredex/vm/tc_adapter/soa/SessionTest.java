/*
 * Checks the session commands in one long script: login, setting, showing and restoring the
 * property policy, and an unknown policy subcommand. The script then covers logout and relogin on
 * the next call, a second connection, and a failed login. A second test runs the example client
 * class with an item, a revision and a URL, and reads what it prints.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Jobs 7, 8 and 28: session, property policies and the example client. */
public class SessionTest {
	@Test
	public void loginPoliciesLogoutAndRelogin() throws Exception {
		// Order matters: the connect before logout must be refused because the user is still
		// logged in, and the wrong password at the end must print Login failed.
		String out = Cli.run(Cli.LOGIN, "tc.policy.set.ItemRevision.item_id,object_name", "tc.policy.current", "tc.policy.use",
				"tc.policy.get.Default", "tc.policy.restore", "~tc.policy.bogus", "tc.connect.http://localhost/tc", "tc.logout",
				"$r=tc.select.ir.ASM1~B", "$c=tc.connect.http://localhost/tc2", "tc.login.infodba.wrong", "=end");
		assertTrue(out.contains("strong.User} Demo Admin (infodba)"));
		assertTrue(out.contains("{RET:com.teamcenter.soa.common.ObjectPropertyPolicy} ItemRevision=[item_id, object_name]\n"));
		assertTrue(out.contains("{RET:java.lang.String} Default\n") && out.contains("{RET:java.lang.String} ClientPolicy"));
		assertTrue(out.contains("ItemRevision=[item_id, item_revision_id, object_name]; BOMLine="));
		assertTrue(out.contains("Unknonw command: bogus"));
		// after logout the next call logs in again with the stored credentials
		assertTrue(out.contains("strong.ItemRevision} ASM1~B-Demo vehicle"));
		assertTrue(out.contains("User already logged in, try logout first") && out.contains("Login failed"));
		// after a logout a new connection can be made
		assertTrue(Cli.env("c") instanceof com.teamcenter.soa.client.Connection);
	}

	@Test
	public void exampleClientExpandsOneLevel() throws Exception {
		// Captures the example client's printout; the finally block restores the real stream even
		// if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			// Loads the client by name from the default package and passes item ASM1, revision B
			// and the server URL.
			Class.forName("Test").getMethod("main", String[].class).invoke(null, (Object) new String[] { "ASM1", "B", "http://localhost/tc" });
		} finally {
			System.setOut(old);
		}
		// ASM1~B is expected to have three children at its first level.
		assertTrue(b.toString().contains("<--- [OK] Child count: 3"));
	}
}
