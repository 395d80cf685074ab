/*
 * Runs VMExport on ASM1~B and reads the three files it leaves in TEMP. These are the CSV of
 * revision B, the CSV of revision A, and a comparison that marks added rows with + and removed
 * rows with -.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class VMExportJobTest {
	@Test
	public void exportsTheTopAndTheEarlierRevisionAndComparesThem() throws Exception {
		File top = fresh(TEMP + "\\out1.csv"), earlier = fresh(TEMP + "\\out2.csv"), cmp = fresh(TEMP + "\\VM-Export-out.xls");
		String out = run("VMExport", "ASM1~B");
		assertTrue(read(top).contains("\nBG;;0;;ASM1;B;Demo vehicle;1\nBL;ASM1;1;10;C1;A;Body A;1;A::\n"));
		// Revision A has only C1 and C2 and no matrix column, so its CSV ends with the C2 row.
		assertTrue(read(earlier).endsWith("\nBG;;0;;ASM1;A;Demo vehicle;1\nBL;ASM1;1;10;C1;A;Body A;1\nBL;ASM1;1;20;C2;A;Body B;1"));
		String c = read(cmp);
		assertTrue(c, c.contains("+ BL;SUB1;2;20;C4;A;Engine 2;1;:2:\n") && c.contains("- BL;ASM1;1;20;C2;A;Body B;1\n"));
		// the script's output is shown in the info dialog
		assertTrue(out.contains("Rows: 7 new, 4 old"));
	}
}
