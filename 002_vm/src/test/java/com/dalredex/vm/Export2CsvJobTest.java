package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class Export2CsvJobTest {
	@Test(timeout = 60000) // the file dialog blocks the job until it is answered
	public void writesTheStructureWithItsMatrixToTheChosenCsvFile() throws Exception {
		String target = new File(TEMP, "export").getAbsolutePath();
		fresh(target + ".csv");
		// the native GTK file dialog is no SWT shell: type the answer in it through the X server
		new ProcessBuilder("bash", "-c", "w=$(timeout 20 xdotool search --sync --name 'CSV Export File' | head -1)"
				+ " && xdotool windowfocus --sync $w type --delay 10 '" + target + "' && xdotool key Return")
				.inheritIO().start();
		String out = run("Export2Csv", "ASM1~B");
		// SWT on GTK appends the filter's extension to the typed name
		String f = out.split("Processing CSV export to  ")[1].split("\n")[0];
		assertTrue(f, f.startsWith(target));
		assertEquals("HEADER;P-ID;Level;Pos;I-ID;R-ID;R-Name;Qty;MTX\n"
				+ "PTK;;-1;;PTK1;A;Demo vehicle type key;;A,B \"Body\":1,2 \"Engine\":X,Y \"Trim\"\n"
				+ "BG;;0;;ASM1;B;Demo vehicle;1\n"
				+ "BL;ASM1;1;10;C1;A;Body A;1;A::\n"
				+ "BL;ASM1;1;20;C2;A;Body B;1;B::\n"
				+ "BL;ASM1;1;30;SUB1;A;Engine module;1;\n"
				+ "BL;SUB1;2;10;C3;A;Engine 1;1;:1:\n"
				+ "BL;SUB1;2;20;C4;A;Engine 2;1;:2:", Files.readString(new File(f).toPath()));
	}
}
