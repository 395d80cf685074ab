/*
 * Runs the job commands through the Launcher on inputs that a check must refuse, and compares the
 * recorded dialogs with the one expected message. The files the job would write, or the Store
 * records it would change, must stay as they were.
 */
package com.dalredex.vm;

import static com.dalredex.vm.Launcher.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import standin.Rec;
import standin.Store;

/** The checks that refuse a job: each shows the error dialog and changes nothing. */
public class ErrorPathsTest {
	static final String CMD = "com.dalredex.vm.commands.variantManager.";

	@Test
	public void onlyVrRenewRunsOnALineBelowTheTop() throws Exception {
		File vimp = fresh(TEMP + "\\infodba_SUB1~A.vimp");
		// ASM1~B@30 addresses the line at sequence 30 below the top, SUB1~A, so view stops before
		// its vimp file is written.
		run(CMD + "view", "ASM1~B@30");
		assertEquals("[Variant Manager: This action is supported only for top node\n]", dialogs.toString());
		assertFalse(vimp.exists());
	}

	@Test
	public void changingCommandsNeedTheOwningGroupOfTheSessionUser() throws Exception {
		// The session user's group no longer matches this owning group, so the pre-check must
		// write no CSV.
		Store.get().obj("SUB1~A").p.put("owning_group", "Planning");
		File csv = fresh(TEMP + "\\varman_clone_precheck.csv");
		run(CMD + "clone_pre_check", "SUB1~A");
		assertEquals("[Variant Manager: The currently selected user's group (Engineering) differs from item's owning group (Planning)\n]",
				dialogs.toString());
		assertFalse(csv.exists());
	}

	@Test
	public void clientModeRefusesAVmInfoFormLockedByAnotherUser() throws Exception {
		Store st = Store.get();
		// A VM_INFO form already checked out by another user; the client job must leave that lock
		// in place and write no data file.
		Rec form = st.create("WorkspaceObject", "VM_InfoForm");
		form.p.put("object_name", "VM_INFO");
		st.relate(st.obj("PTK1~A"), "VM_INFO_Rel", form);
		st.checkout(form, st.findUser("vmuser"));
		File vimp = fresh(TEMP + "\\infodba_ASM1~B.vimp");
		run(CMD + "client", "ASM1~B");
		assertEquals("[Variant Manager: PTK Item (VM_INFO Form) [PTK1/A] already locked by another user: Variant Planner (vmuser)\n]",
				dialogs.toString());
		assertEquals("Variant Planner (vmuser)", form.p.get("checked_out_user"));
		assertFalse(vimp.exists());
	}

	@Test
	public void vrRenewDeletesNoRuleWhenOneIsReadOnly() throws Exception {
		Rec asm = Store.get().obj("ASM1~A");
		// ASM1~A's rule VRA is read-only, so vr_renew deletes nothing, and the rules still match
		// the VM_VR_Rel relation.
		run(CMD + "vr_renew", "ASM1~A");
		assertEquals("[Variant Manager: One or more rules can not be deleted -> Access denied!\n]", dialogs.toString());
		assertEquals(Store.get().refValue(asm, "VM_VR_Rel"), Store.get().rules(asm));
		assertEquals("[VariantRule:VRA]", Store.get().rules(asm).toString());
	}
}
