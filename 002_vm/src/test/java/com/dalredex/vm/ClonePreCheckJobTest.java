/*
 * Runs the clone pre-check command on ASM1~B and checks two outputs: the semicolon-separated CSV
 * log it writes, and the summary it prints with the return code. The second test first empties an
 * ASN2VI field to see the findings that follow.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import standin.Store;

public class ClonePreCheckJobTest {
	@Test
	public void writesTheCheckLogAndReportsTheMissingAsn2Vi() throws Exception {
		File csv = fresh(TEMP + "\\varman_clone_precheck.csv");
		String out = run("com.dalredex.vm.commands.variantManager.clone_pre_check", "ASM1~B");

		String log = read(csv);
		// Each line reads item;code;text and an optional detail; ASM1 must have no E or W line,
		// and the only error is SUB1 missing its ASN2VI.
		assertTrue(log, log.startsWith("ASM1;I-1;VM Item (150% BG)\n"));
		assertTrue(log, log.contains("ASM1;I-4;ASN2VI [3];ASN2VI:PTK1=A1X:VI1~A|A2Y:VI2~A|B1X:VI3~A\n"));
		assertTrue(log, log.endsWith("SUB1;E-2;Missing ASN2VI\n"));
		assertFalse(log, log.matches("(?s).*ASM1;[EW]-.*"));
		assertTrue(out, out.contains("RC: 2\n"));
		assertTrue(out, out.contains("SUB1 : E-2 : Missing ASN2VI\n"));
		assertTrue(out, out.contains("Failed with (1) Warning(s) at (1) Assembly(-ies)\n"));
	}

	@Test
	public void reportsAnEmptyAsn2ViField() throws Exception {
		// With asn2vi empty, the form lists no ASN, so the three ASNs lack a VI relation and the
		// three VIs become unused.
		Store.get().obj("A2VB1").p.put("asn2vi", "");
		File csv = fresh(TEMP + "\\varman_clone_precheck.csv");
		run("com.dalredex.vm.commands.variantManager.clone_pre_check", "ASM1~B");

		String log = read(csv);
		assertTrue(log, log.contains("ASM1;I-4;ASN2VI [0];ASN2VI:PTK1=\n"));
		assertTrue(log, log.contains("ASM1;E-16;Missing VI relation for ASN(s)[3];[A1X, A2Y, B1X]\n"));
		assertTrue(log, log.contains("ASM1;W-32;Unused VI(s)[3];[VI1~A, VI2~A, VI3~A]\n"));
	}
}
