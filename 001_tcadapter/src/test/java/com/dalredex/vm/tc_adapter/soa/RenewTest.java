/*
 * Checks that renewing variant rules for a PTK replaces an assembly's rules with one rule per ASN.
 * This holds both over the whole structure and, with -single, over the top level only. Renewal
 * must be refused when a rule is read-only or the PTK is unknown. Results are read from the
 * Store's rules for the assembly.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Job 24: PTK variant rules renewed from the VC data and the LOVs. */
public class RenewTest {
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	@Test
	public void renewRulesOfTheAssemblyAndSingleLevel() throws Exception {
		Cli.run("$t=tc.select.ir.ASM1~B", "tc.vm.renew_rules.$t.PTK1~A", "=end");
		List<Rec> rules = Store.get().rules(Store.get().obj("ASM1~B"));
		// Descriptions take the form number|PTK=…|ASN=…, one rule per ASN of PTK1 in list order.
		assertEquals("[001|PTK=PTK1|ASN=A1X, 002|PTK=PTK1|ASN=A2Y, 003|PTK=PTK1|ASN=B1X]",
				rules.stream().map(r -> r.p.get("object_desc")).toList().toString());
		// Copied into a TreeMap so that the check does not depend on map order; over the whole
		// structure, the keys include SUB1's children as well as ASM1's.
		assertEquals("{ASM1:_$VLC$_10_C1=0, ASM1:_$VLC$_20_C2=1, ASM1:_$VLC$_30_SUB1=1, SUB1:_$VLC$_10_C3=1, SUB1:_$VLC$_20_C4=0}",
				new java.util.TreeMap<>(rules.get(2).values).toString());
		// VRB and CC1 must no longer exist once the renewal has run.
		assertNull(Store.get().obj("VRB"));
		assertNull(Store.get().obj("CC1"));
		Cli.run("tc.vm.renew_rules -ir=$t -ptk=PTK1~A -opts=-single", "=end");
		rules = Store.get().rules(Store.get().obj("ASM1~B"));
		assertEquals(3, rules.size());
		// With -single, only ASM1's own three occurrences appear in a rule.
		assertEquals("{ASM1:_$VLC$_10_C1=1, ASM1:_$VLC$_20_C2=0, ASM1:_$VLC$_30_SUB1=1}", rules.get(0).values.toString());
	}

	@Test
	public void renewRefusedForProtectedRulesAndUnknownPtk() throws Exception {
		String out = Cli.run("$a=tc.select.ir.ASM1~A", "tc.vm.renew_rules.$a.PTK1~A", "tc.vm.renew_rules.$a.NOPE~A", "=end");
		// ASM1~A holds a rule with rights R---, so no rule is deleted and VRA survives.
		assertTrue(out.contains("A1X : Access denied!  {R---}") && out.contains("One or more rules can not be deleted -> Access denied!"));
		assertNotNull(Store.get().obj("VRA"));
		assertTrue(out.contains("PTK Item not found: NOPE~A"));
	}
}
