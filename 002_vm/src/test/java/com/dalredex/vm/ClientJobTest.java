/*
 * Runs the client command on ASM1~B through the Launcher. It checks that the PTK has exactly one
 * VM_INFO form, checked out to the session user. It also checks that the data file records that
 * checkout between [CO] tags, and that the start arguments name that file and CLIENT mode.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;

import standin.Rec;
import standin.Store;

public class ClientJobTest {
	@Test
	public void checksOutThePtksVmInfoFormAndStartsTheVariantManagerInClientMode() throws Exception {
		File vimp = fresh(TEMP + "\\infodba_ASM1~B.vimp"), args = fresh(TEMP + "/vm_start_args.txt");
		run("com.dalredex.vm.commands.variantManager.client", "ASM1~B");

		List<Rec> forms = Store.get().refValue(Store.get().obj("PTK1~A"), "VM_INFO_Rel");
		assertEquals(1, forms.size());
		Rec form = forms.get(0);
		assertEquals("VM_InfoForm", form.type);
		assertEquals("VM_INFO", form.p.get("object_name"));
		assertEquals("Y", form.p.get("checked_out"));
		assertEquals("Demo Admin (infodba)", form.p.get("checked_out_user"));

		String data = read(vimp);
		// The [CO] block holds the flag, the user, the checkout date and the form uid, joined by
		// ::.
		assertTrue(data, data.contains("[CO]\nY::Demo Admin (infodba)::" + form.p.get("checked_out_date") + "::"
				+ form.uid + "\n[/CO]"));
		String a = read(args);
		assertTrue(a, a.contains("--vm_DataFile=" + vimp.getPath() + "\n"));
		// The argument file lists one --name=value per line.
		assertTrue(a, a.contains("--vm_TCMode=CLIENT\n"));
	}
}
