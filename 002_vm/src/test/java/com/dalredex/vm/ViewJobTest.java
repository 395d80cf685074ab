/*
 * Checks the view command on ASM1~B. It writes a .vimp data file with the PTK id, the LOV lines,
 * one path line per component and one VC line per assembly, and it writes the start arguments. It
 * adds no [CO] section and relates no VM_INFO object to PTK1. A second test checks that an empty
 * password stops the command with a dialog before any start arguments are written.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import standin.Store;

public class ViewJobTest {
	@Test
	public void writesTheDataFileAndStartsTheVariantManagerInViewMode() throws Exception {
		File vimp = fresh(TEMP + "\\infodba_ASM1~B.vimp"), args = fresh(TEMP + "/vm_start_args.txt");
		run("com.dalredex.vm.commands.variantManager.view", "ASM1~B");

		String data = read(vimp);
		assertTrue(data, data.contains("[PTK_ID]\nPTK1~A\n[/PTK_ID]"));
		assertTrue(data, data.contains("[LOV]\nLOV:1=A,B \"Body\"\nLOV:2=1,2 \"Engine\"\nLOV:3=X,Y \"Trim\"\n[/LOV]"));
		// Each path line is id|rev|path, each level written as pos_id~rev; the file has two
		// backslashes between levels, which the Java literal doubles again.
		for (String path : new String[] { "C1|A|\\\\_ASM1~B\\\\10_C1~A|", "C2|A|\\\\_ASM1~B\\\\20_C2~A|",
				"C3|A|\\\\_ASM1~B\\\\30_SUB1~A\\\\10_C3~A|", "C4|A|\\\\_ASM1~B\\\\30_SUB1~A\\\\20_C4~A|" })
			assertTrue(path, data.contains("\n" + path));
		// Each assembly gets its own VC line listing pos_id=matrix entry, so SUB1 has an empty
		// entry here and C3 and C4 appear only on SUB1's line.
		assertTrue(data, data.contains("\nVC:PTK1\\\\ASM1=10_C1=A::|20_C2=B::|30_SUB1=\n"));
		assertTrue(data, data.contains("\nVC:PTK1\\\\SUB1=10_C3=:1:|20_C4=:2:\n"));
		// viewing locks nothing
		assertFalse(data, data.contains("[CO]"));
		assertTrue(Store.get().refValue(Store.get().obj("PTK1~A"), "VM_INFO_Rel").isEmpty());

		String a = read(args);
		assertTrue(a, a.contains("--vm_TCMode=VIEW\n"));
		assertTrue(a, a.contains("--vm_DataFile=" + vimp.getPath() + "\n"));
		assertTrue(a, a.contains("--vm_TCItem=ASM1/B\n--vm_PTKItem=PTK1/A\n"));
		// the password is handed on in the environment, not on the command line
		assertTrue(a, a.contains("\nDALREDEX_VM_TCPWD=set\n"));
		assertFalse(a, a.contains("PASSWORD_PLACEHOLDER"));
	}

	@Test
	public void refusesToStartWithoutAPassword() throws Exception {
		Store.get().findUser("infodba").p.put("password", "");
		File args = fresh(TEMP + "/vm_start_args.txt");
		run("com.dalredex.vm.commands.variantManager.view", "ASM1~B");
		// Exactly one dialog was opened, and its label text ends with a newline.
		assertEquals("[Variant Manager: Property 'com.dalredex.vm.password' not defined\n]", dialogs.toString());
		// The start script writes its file in the background, so the test waits before taking a
		// missing file as proof that nothing was started.
		Thread.sleep(500);
		assertFalse(args.exists());
	}
}
