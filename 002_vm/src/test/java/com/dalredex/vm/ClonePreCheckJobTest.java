package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ClonePreCheckJobTest {
	@Test
	public void writesTheCheckLogAndReportsTheMissingAsn2Vi() throws Exception {
		File csv = fresh(TEMP + "\\varman_clone_precheck.csv");
		String out = run("com.dalredex.vm.commands.variantManager.clone_pre_check", "ASM1~B");

		String log = read(csv);
		assertTrue(log, log.startsWith("ASM1;I-1;VM Item (150% BG)\n"));
		assertTrue(log, log.contains("ASM1;I-4;ASN2VI [3];ASN2VI:PTK1=A1X:VI1~A|A2Y:VI2~A|B1X:VI3~A\n"));
		assertTrue(log, log.endsWith("SUB1;E-2;Missing ASN2VI\n"));
		assertFalse(log, log.matches("(?s).*ASM1;[EW]-.*"));
		assertTrue(out, out.contains("RC: 2\n"));
		assertTrue(out, out.contains("SUB1 : E-2 : Missing ASN2VI\n"));
		assertTrue(out, out.contains("Failed with (1) Warning(s) at (1) Assembly(-ies)\n"));
	}
}
