/*
 * Runs script commands and checks the printed output, the Store, or the dispatcher's variables
 * afterwards. The commands cover selecting objects by id, revision and uid, reading and writing
 * properties and relations, checking out and in, revising and saving as, deleting, and running
 * saved queries. One test starts Main in a separate JVM so that a revision separator set in a
 * properties file takes effect.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Jobs 9-14: selecting, properties, reservation, revisions, deletion and saved queries. */
public class DataTest {
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	@Test
	public void selectByIdsAndUid() throws Exception {
		// A failed selection leaves its variable unset: x (no such item) and y (no revision Z of
		// ASM1) both read back null.
		String out = Cli.run("tc.select.item.ASM1", "tc.select.ir.ASM1", "tc.select.boml.ASM2~A", "tc.select.object.DS1",
				"$x=tc.select.ir.NOPE~A", "$y=tc.select.ir.ASM1~Z", "=end");
		assertTrue(out.contains("strong.Item} ASM1-Demo vehicle"));
		assertTrue(out.contains("strong.ItemRevision} ASM1~B-Demo vehicle"));
		assertTrue(out.contains("strong.BOMLine} ASM2~A-Plain frame"));
		// The object selection prints an array, hence the [0] index before the class name.
		assertTrue(out.contains("[0]:com.teamcenter.soa.client.model.strong.Dataset} Demo vehicle drawing"));
		assertNull(Cli.env("x"));
		assertNull(Cli.env("y"));
	}

	@Test
	public void selectWithARevisionSeparatorOfTwoCharacters() throws Exception {
		// the separator is read once, so Main runs in its own JVM with a local.properties that sets it
		File dir = new File("target/sep2");
		dir.mkdirs();
		// Sets a separator of two colons in a local.properties file; the child JVM is started in
		// this directory so that it finds the file.
		Files.writeString(new File(dir, "local.properties").toPath(), "Preferences.Output.REV_SEPARATOR=::\n");
		// The child uses this JVM's Java home and class path; its errors are merged into the
		// output read below.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.dalredex.vm.tc_adapter.uface.Main").directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write((Cli.LOGIN + "\ntc.select.ir.ASM1::A\n").getBytes());
		// Closing standard input gives Main the end of its script, and readAllBytes returns once
		// the process closes its output.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		// ASM1::A is accepted as input, yet the revision is printed with ~, so the separator is
		// expected to change only how input is read.
		assertTrue(out, out.contains("strong.ItemRevision} ASM1~A-Demo vehicle"));
	}

	@Test
	public void propertiesAndRelations() throws Exception {
		// get.related with a type filter yields three VI revisions ($size=3); set.prop writes
		// object_desc, which the Store must then hold.
		String out = Cli.run("$r=tc.select.ir.ASM1~B", "tc.get.prop.$r.object_desc", "tc.get.related.$r.VM_VI_Rel.VM_VIRevision",
				"tc.get.related.$r.VM_ASN_Rel.ASN:PTK1", "tc.set.prop.$r.object_desc.changed", "=end");
		assertTrue(out.contains("Property} 150% assembly") && out.contains("{RET:$size=3}"));
		assertTrue(out.contains("WorkspaceObject} ASN:PTK1"));
		assertEquals("changed", Store.get().obj("ASM1~B").p.get("object_desc"));
	}

	@Test
	public void checkOutCheckInAndCancel() throws Exception {
		// Runs co, ci, then ci again, which must fail as not checked out; then co, and coc
		// cancels, so checked_out ends empty.
		String out = Cli.run("$p=tc.select.ir.P2~A", "tc.co.$p", "tc.ci.$p", "tc.ci.$p", "tc.co.$p", "tc.coc.$p", "=end");
		assertTrue(out.contains("{RET:java.lang.String} Y::Demo Admin (infodba)::"));
		assertTrue(out.contains("P2~A-Nut is not checked out(48010)"));
		Rec p = Store.get().obj("P2~A");
		assertEquals("", p.p.get("checked_out"));
		// Locks P2~A for another user directly in the Store, so co with ensure must then refuse
		// it.
		Store.get().checkout(p, Store.get().findUser("vmuser"));
		assertTrue(Cli.run("tc.co.$p.ensure", "=end").contains("Object already locked by another user(Y::Variant Planner (vmuser)"));
	}

	@Test
	public void reviseSaveAsAndNextRevisionId() throws Exception {
		// revise turns P1~B into P1~C, so the next revision id of item P1 is D; saveas with
		// -id=NEW1//X gives item NEW1 at revision X.
		Cli.run("$p=tc.select.ir.P1~B", "$n=tc.revise.$p", "$i=tc.select.item.P1", "$next=tc.next_rev_id.$i",
				"$a=tc.select.ir.ASM2~A", "$s=tc.saveas.$a -id=NEW1//X", "=end");
		assertEquals("P1~C-Bolt", Cli.env("n").toString());
		assertEquals("D", Cli.env("next"));
		assertEquals("NEW1~X-Plain frame", Cli.env("s").toString());
		// The copy keeps ASM2~A's two occurrences.
		assertEquals(2, Store.get().obj(((com.teamcenter.soa.client.model.ModelObject) Cli.env("s")).getUid()).occs.size());
	}

	@Test
	public void deleteAndWhereReferenced() throws Exception {
		// The second delete of C4~A must be reported as not existing, because the first one
		// removed the record.
		String out = Cli.run("$v=tc.select.ir.VI1~A", "tc.wheref.$v.VM_VI_Rel", "$c=tc.select.ir.C4~A", "tc.delete.$c", "tc.delete.$c", "=end");
		assertTrue(out.contains("[0]:com.teamcenter.soa.client.model.strong.ItemRevision} ASM1~B-Demo vehicle"));
		assertNull(Store.get().obj("C4~A"));
		assertTrue(out.contains("Object 'C4~A' does not exist"));
	}

	@Test
	public void savedQueries() throws Exception {
		// The entry and value lists are split at | and paired in order: Item ID=C* and
		// Type=VM_Item, with four objects expected to match.
		String out = Cli.run("tc.qry.list", "$q=tc.qry.run.Items -entries=Item ID|Type -values=C*|VM_Item",
				"tc.qry.run.Nothing -entries=x -values=y", "=end");
		assertTrue(out.contains("{RET:$size=2}"));
		assertEquals(4, ((Object[]) Cli.env("q")).length);
		assertTrue(out.contains("The saved query does not exist"));
	}
}
