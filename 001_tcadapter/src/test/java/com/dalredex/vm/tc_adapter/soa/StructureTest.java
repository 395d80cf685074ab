/*
 * Checks BOM expansion, and finding occurrences and BOM lines by a path of sequence_revision
 * segments. It also checks adding and replacing children, closing the structure session, and
 * copying one revision's structure onto another. A helper renders a revision's occurrences from
 * the Store as seq:uid pairs for comparison.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalredex.vm.tc_adapter.helpers.Structure;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Jobs 15-17 and 27: expansion, occurrences by path, changing and copying structure. */
public class StructureTest {
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	/**
	 * Lists occurrences in stored order, each as sequence number, colon and child uid, separated
	 * by spaces; a revision with no occurrences gives an empty string.
	 */
	private static String children(String rev) {
		StringBuilder sb = new StringBuilder();
		for (Rec.Occ o : Store.get().obj(rev).occs)
			sb.append(o.attrs.get("bl_sequence_no")).append(':').append(o.child.uid).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void expandWholeStructure() throws Exception {
		Cli.run("$s=tc.expand.ASM1~B", "=end");
		Structure s = (Structure) Cli.env("s");
		// The whole structure of ASM1~B gives six entries, three of them at the first level.
		assertEquals(6, s.toArray().length);
		assertEquals(3, s.getChildrenItems(Object.class).length);
	}

	@Test
	public void occurrencesByPath() throws Exception {
		// Each Java literal \\\\ gives the two backslashes that start a segment, and the top
		// segment has an empty sequence. The n1 and n2 paths, one with a missing middle level and
		// one without the leading separator, must match nothing without producing {ERR:.
		String out = Cli.run("$o=tc.str.get_occ -path=\\\\_ASM1~B\\\\30_SUB1~A\\\\20_C4~A", "$b=tc.str.get_bl -path=\\\\_ASM1~B\\\\10_C1~A",
				"$a=tc.str.get_occ -path=\\\\_ASM1~A", "$bom=tc.str.bom.ASM1~A", "$top=tc.str.top",
				// paths that match no occurrence
				"$n1=tc.str.get_occ -path=\\\\_ASM1~B\\\\99_X~A\\\\10_C3~A", "$n2=tc.str.get_occ -path=_ASM1~B\\\\10_C1~A",
				"=end");
		TC_StrManager.Occurrence o = (TC_StrManager.Occurrence) Cli.env("o");
		assertEquals("20_C4~A", o.id);
		// Levels count from the top at 0: SUB1 is at 1 and C4 below it is at 2.
		assertEquals(2, o.level);
		assertEquals("C1~A-Body A", Cli.env("b").toString());
		assertEquals(3, ((Object[]) Cli.env("bom")).length);
		assertFalse(out, out.contains("{ERR:"));
		// $top must include both ASM1~B and ASM1~A, the two tops this script addressed.
		assertTrue(Arrays.asList((Object[]) Cli.env("top")).containsAll(Arrays.asList("ASM1~B", "ASM1~A")));
	}

	@Test
	public void addReplaceChildAndClose() throws Exception {
		Cli.run("$a=tc.select.ir.ASM2~A", "$p1=tc.select.ir.P1~A", "$p1b=tc.select.ir.P1~B", "$p2=tc.select.ir.P2~A",
				"tc.add_child.$a.$p2 -pos=30", "tc.replace_child.$a.$p1.$p1b", "tc.close_pse", "=end");
		assertEquals("10:P1~B 20:P2~A 30:P2~A", children("ASM2~A"));
		// After close_pse, the structure revision must no longer be checked out.
		assertEquals("", Store.get().text(Store.get().refValue(Store.get().obj("ASM2~A"), "structure_revisions").get(0), "checked_out"));
	}

	@Test
	public void copyStructure() throws Exception {
		Cli.run("$a=tc.select.ir.ASM1~A", "$v=tc.select.ir.VI2~A", "tc.vm.copy_str.$a.$v", "=end");
		// VI2~A receives ASM1~A's two first-level occurrences with their sequence numbers.
		assertEquals("10:C1~A 20:C2~A", children("VI2~A"));
	}
}
