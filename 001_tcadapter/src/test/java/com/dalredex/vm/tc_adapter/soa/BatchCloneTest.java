/*
 * Checks batch cloning of an assembly revision into its VI revisions, both through the script's
 * clone_batch command and by calling TC_Clone directly, and checks pruning of a BOM structure
 * through DataManager. Each test reads the resulting records back from the Store.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Job 26 and the calls no command reaches: batch cloning through the workflow job, pruning. */
public class BatchCloneTest {
	/**
	 * Logs in once for the class, so the test scripts below carry no login line of their own.
	 */
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	@Test
	public void batchCloneThroughWorkflowJob() throws Exception {
		// Runs three modes on job JOB1 in one script; the unknown m_other must be reported in the
		// output instead of ending the run.
		String out = Cli.run("$t=tc.select.ir.ASM1~B", "tc.vm.clone_batch.$t.JOB1.m_renew_vrs", "tc.vm.clone_batch.$t.JOB1.m_clone",
				"tc.vm.clone_batch.$t.JOB1.m_other", "=end");
		Store st = Store.get();
		// The task's reference attachments must be exactly the three VI revisions, in the order
		// VI1, VI2, VI3.
		assertEquals("[VI1~A, VI2~A, VI3~A]", st.refValue(st.obj("TASK1"), "reference_attachments").stream().map(r -> r.uid).toList().toString());
		assertEquals(2, st.obj("VI3~A").occs.size());
		assertEquals("C2~A", st.obj("VI3~A").occs.get(0).child.uid);
		assertTrue(out.contains("Not supported !!!") && out.contains("Mode 'm_other' not supported"));

		// Called directly, the clone returns a Vector with one entry per VI, three here.
		Vector<?> vis = (Vector<?>) TC_Clone.doWFLBatchClone(DataManager.getItemRevision("ASM1~B"), "JOB");
		assertEquals(3, vis.size());
	}

	@Test
	public void pruneUnusedComponents() throws Exception {
		// Passing only P1~B must leave ASM2~A with a single occurrence, whose child is P1~A.
		DataManager.pruneStructure(DataManager.getTopBOMLine(DataManager.getItemRevision("ASM2~A")),
				List.of((ItemRevision) DataManager.getItemRevision("P1~B")));
		List<Rec.Occ> occs = Store.get().obj("ASM2~A").occs;
		assertEquals(1, occs.size());
		assertEquals("P1~A", occs.get(0).child.uid);
	}
}
