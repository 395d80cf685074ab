/*
 * Exercises variant configuration through script commands and direct TC_VarManager calls. It
 * covers VC properties on a revision and its PTK, classic options on an item reached by occurrence
 * path, and linking an occurrence to a VC id. It also covers creating, committing and deleting
 * variant rules, selecting rules by a PTK pattern in their description, and computing a rule
 * definition from an ASN and LOV lists. Outputs and the Store's options, conditions and rules are
 * checked after each run.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Jobs 18-23: VC properties, classic options, links and variant rules. */
public class VariantTest {
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	@Test
	public void vcPropertiesRootAndTypeKey() throws Exception {
		// $ks holds the related PTKs used by pdlist; get_vcr for PTK2~A and the unknown property
		// Nope are expected to fail, so both are tried with ~.
		String out = Cli.run("$t=tc.select.ir.ASM1~B", "$k=tc.select.ir.PTK1~A", "tc.vc.pget.$k.ASN", "tc.vc.pdef.$t.ASN",
				"$ks=tc.get.related.$t.VM_PTK_Rel", "tc.vc.pdlist.$ks.ASN", "tc.vc.pset.$t -expr=Color=red", "tc.vc.pget.$t.Color",
				"$w=tc.vc.pwso.$t.Color", "tc.vm.get_vcr.$t.PTK1~A", "~tc.vm.get_vcr.$t.PTK2~A", "tc.vm.get_vc_property.TypeKey.$t",
				"~tc.vm.get_vc_property.Nope.$t", "=end");
		// pget on the PTK lists all four ASNs, while pdef on the assembly lists only the three
		// that belong to PTK1.
		assertTrue(out.contains("[0]:java.lang.String} A1X|A2Y|B1X|B2Y\n") && out.contains("ASN:PTK1=A1X|A2Y|B1X\n"));
		assertTrue(out.contains("[0]:java.lang.String} ASN=A1X|A2Y|B1X|B2Y\n") && out.contains("[0]:java.lang.String} red\n"));
		assertEquals("Color", Cli.env("w").toString());
		assertTrue(out.contains("strong.ItemRevision} PTK1~A-Demo vehicle type key"));
		assertTrue(out.contains("Not expected PTK Item 'PTK2~A'") && out.contains("[0]:java.lang.String} TK-ASM"));
		// An unknown property name is looked up as the key Preferences.TypeKey.TK_AttrName_ plus
		// that name, which is not defined.
		assertTrue(out.contains("Property 'Preferences.TypeKey.TK_AttrName_Nope' not defined"));
		// Setting Color to an empty value must remove the assembly's VM_Prop_Rel relation.
		Cli.run("tc.vc.pset.$t -expr=Color=", "=end");
		assertTrue(Store.get().refValue(Store.get().obj("ASM1~B"), "VM_Prop_Rel").isEmpty());
	}

	@Test
	public void classicOptions() throws Exception {
		// Every command here shares this path and option name, so the second create must fail
		// because COLOR already exists.
		String path = " -path=\\\\_ASM2~A\\\\10_P1~A -name=COLOR";
		String out = Cli.run("$p=tc.select.ir.P1~A", "tc.vm.create_option" + path + " -values=red|green",
				"tc.vm.create_option" + path + " -values=red", "tc.vm.update_option" + path + " -old_values=red -new_values=blue",
				"$v=tc.vm.get_opt_value.$p.COLOR.1", "$o=tc.vm.get_options.$p", "=end");
		assertTrue(out.contains("Option 'COLOR' of P1 already exists"));
		// After red is updated to blue, value 1 of COLOR must read blue.
		assertEquals("blue", Cli.env("v"));
		assertEquals(1, ((Object[]) Cli.env("o")).length);
		Cli.run("tc.vm.delete_option" + path, "=end");
		assertFalse(Store.get().findItem("P1").options.containsKey("COLOR"));
	}

	@Test
	public void linkAndUnlinkComponent() throws Exception {
		String path = " -path=\\\\_ASM2~A\\\\20_P2~A -vc_id=PTK1";
		Rec asm = Store.get().findItem("ASM2");
		// Kept so that its condition can be checked after link and unlink.
		Rec.Occ occ = Store.get().obj("ASM2~A").occs.get(1);
		String out = Cli.run("tc.vm.link" + path, "tc.vm.link -path=\\\\_ASM2~A\\\\99_X~A -vc_id=PTK1", "=end");
		// Linking adds option _$VLC$_20_P2 to item ASM2 with values 0, 1 and the VC id, and gives
		// the occurrence a condition on ASM2 with operator NEQ.
		assertEquals(List.of("0", "1", "PTK1"), asm.options.get("_$VLC$_20_P2"));
		assertEquals("ASM2", occ.cond.get(0)[1]);
		assertEquals("NEQ", occ.cond.get(0)[3]);
		assertTrue(out.contains("Occurrence path not found"));
		Cli.run("tc.vm.unlink" + path, "=end");
		// Unlinking removes the VC id from the values and sets the condition back to null.
		assertEquals(List.of("0", "1"), asm.options.get("_$VLC$_20_P2"));
		assertNull(occ.cond);
	}

	@Test
	public void variantRulesByHandAndFromDefinition() throws Exception {
		// rule_new opens a rule that rule_add_value fills and rule_commit saves. rule_create
		// builds GEN from a revision followed by seq_child=value pairs. BAD names a missing
		// revision, so it runs behind ~.
		String out = Cli.run("$a=tc.select.ir.ASM1~A", "tc.vm.rule_new.$a.MAN -description=manual",
				"tc.vm.rule_add_value.$a._$VLC$_10_C1 -value=1", "tc.vm.rule_commit",
				"tc.vm.rule_new.$a.MAN2 -description=second", "tc.vm.rule_commit",
				"tc.vm.rule_create -ir=$a -name=GEN -definition=ASM1~B,10_C1=0,20_C2=1 -description=generated -ptk=PTK1",
				"~tc.vm.rule_create -ir=$a -name=BAD -definition=NOPE~A,10_C1=0 -description=x -ptk=PTK1",
				"$r=tc.vm.get_rules.$a", "tc.vm.rule_delete.$a.MAN", "tc.vm.rule_delete.$a.MAN2", "=end");
		assertTrue(out.contains("strong.VariantRule} MAN") && out.contains("ItemRevision not found: NOPE~A"));
		// Four rules exist before the two manual ones are deleted; afterwards A1X and the
		// generated GEN remain, and GEN is related to the revision through VM_VR_Rel.
		assertEquals(4, ((Object[]) Cli.env("r")).length);
		Rec asm = Store.get().obj("ASM1~A");
		List<Rec> rules = Store.get().rules(asm);
		assertEquals("[A1X, GEN]", rules.stream().map(r -> r.p.get("object_name")).toList().toString());
		assertEquals("{ASM1:_$VLC$_10_C1=0, ASM1:_$VLC$_20_C2=1}", rules.get(1).values.toString());
		assertTrue(Store.get().refValue(asm, "VM_VR_Rel").contains(rules.get(1)));
	}

	@Test
	public void rulesMatchPtkInDescription() throws Exception {
		// The pattern must match a whole |PTK= value: PTK1 finds rule A1X, while the bare prefix
		// PTK finds nothing.
		assertNotNull(TC_VarManager.getRulesByPattern(DataManager.getItemRevision("ASM1~A"), "|PTK=PTK1").get("A1X"));
		assertTrue(TC_VarManager.getRulesByPattern(DataManager.getItemRevision("ASM1~A"), "|PTK=PTK").isEmpty());
	}

	@Test
	public void ruleDefinitionsMatchAsnsAgainstLovs() throws Exception {
		String[] lovs = { "A,B", "1,2", "X,Y" };
		String spec = "10_C1=A::|20_C2=!A::|30_S=B:1:\u00b0A:2:|40_T=";
		assertEquals("A1X,10_C1=1,20_C2=0,30_S=0,40_T=1", TC_VarManager.computeVRD("A1X", spec, lovs));
		assertEquals("A2Y,10_C1=1,20_C2=0,30_S=1,40_T=1", TC_VarManager.computeVRD("A2Y", spec, lovs));
		assertEquals("B1Y,10_C1=0,20_C2=1,30_S=1,40_T=1", TC_VarManager.computeVRD("B1Y", spec, lovs));
	}
}
