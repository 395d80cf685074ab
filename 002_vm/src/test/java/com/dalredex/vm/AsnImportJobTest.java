/*
 * Runs the ASN import command through the Launcher on a PTK revision and checks the ASN list
 * written to its VM_ASN_Rel form. Dialog answers are queued with answer before each run, and
 * dialogs holds the messages shown.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import standin.Rec;
import standin.Store;

public class AsnImportJobTest {
	private static final String CMD = "com.dalredex.vm.commands.variantManager.asn_import_msexcel";

	private static List<Rec> asnForms(String ptk) {
		return Store.get().refValue(Store.get().obj(ptk), "VM_ASN_Rel");
	}

	@Test
	public void importsIntoNewFormThenMergesOrRestoresFileOrder() throws Exception {
		answer("ASN Import", "OK");
		// PTK2~A has no form yet, so a new form named ASN takes the file's list in the file's
		// order.
		run(CMD, "-", "PTK2~A");
		Rec form = asnForms("PTK2~A").get(0);
		assertEquals("ASN", form.p.get("object_name"));
		assertEquals("B2Y|A1X|A2Y", form.p.get("asn_list"));

		// the file drops B1X and adds B2Y: the form's order is kept, or the file's restored
		form.p.put("asn_list", "A1X|B1X|A2Y");
		answer("ASN Import", "OK");
		answer("ASN Import", "No");
		run(CMD, "-", "PTK2~A");
		assertEquals("A1X|A2Y|B2Y", form.p.get("asn_list"));
		form.p.put("asn_list", "A1X|B1X|A2Y");
		answer("ASN Import", "OK");
		answer("ASN Import", "Yes");
		run(CMD, "-", "PTK2~A");
		assertEquals("B2Y|A1X|A2Y", form.p.get("asn_list"));
	}

	@Test
	public void refusesAsnsThatDoNotMatchTheLovs() throws Exception {
		// The ASNs read for PTK1~A include C3Z, which the LOVs reject, so the form keeps its four
		// ASNs.
		run(CMD, "-", "PTK1~A");
		assertTrue(dialogs.toString(), dialogs.get(0).startsWith("Variant Manager: Found invalid ASN(s):  C3Z"));
		assertEquals("A1X|A2Y|B1X|B2Y", asnForms("PTK1~A").get(0).p.get("asn_list"));
	}
}
