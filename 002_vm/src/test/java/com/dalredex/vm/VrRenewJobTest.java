/*
 * Checks that vr_renew on ASM1~B removes the objects VRB and CC1 and relates three new rules named
 * after the ASNs. It also checks computeVRD on a definition written by hand.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Rec;
import standin.Store;

public class VrRenewJobTest {
	@Test
	public void replacesTheOldPtkRulesByOneRulePerAsn() throws Exception {
		Store st = Store.get();
		Rec asm = st.obj("ASM1~B");
		run("com.dalredex.vm.commands.variantManager.vr_renew", "ASM1~B");

		assertNull(st.obj("VRB"));
		assertNull(st.obj("CC1"));
		List<Rec> rules = st.refValue(asm, "VM_VR_Rel");
		List<String> names = new ArrayList<>();
		for (Rec r : rules)
			names.add(r.p.get("object_name") + " " + r.p.get("object_desc"));
		// object_desc carries a running number, the PTK and the ASN.
		assertEquals(List.of("A1X 001|PTK=PTK1|ASN=A1X", "A2Y 002|PTK=PTK1|ASN=A2Y", "B1X 003|PTK=PTK1|ASN=B1X"), names);
		// The rule list read from the store must match the relation in content and order.
		assertEquals(rules, st.rules(asm));
		// In rule B1X each component's value is 1 where its definition matches the ASN and 0 where
		// it does not, keyed item:_$VLC$_pos_id.
		assertEquals(Map.of("ASM1:_$VLC$_10_C1", "0", "ASM1:_$VLC$_20_C2", "1", "ASM1:_$VLC$_30_SUB1", "1",
				"SUB1:_$VLC$_10_C3", "1", "SUB1:_$VLC$_20_C4", "0"), rules.get(2).values);
	}

	/** A definition is "name=pos:pos:..", one field per LOV; "°" separates alternatives, "!" negates, none matches all. */
	@Test
	public void computeVRDMatchesTheAsnAgainstEachComponentDefinition() throws Exception {
		String[] lov = { "A,B", "1,2", "X,Y" };
		// A1X is split into the fields A, 1 and X. C1 matches through its second alternative A:1:,
		// and C2's !A:: fails on A. C3 needs 2 or 3 in the second field and gets 1, and 40 has no
		// definition, so it matches.
		assertEquals("A1X,10_C1=1,20_C2=0,30_C3=0,40=1",
				VR_Manager.computeVRD("A1X", "10_C1=B::°A:1:|20_C2=!A::|30_C3=:2,3:X|40", lov));
	}
}
