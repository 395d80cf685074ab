/*
 * Exercises the single clone command and two DataManager calls. The clone builds a VI revision's
 * structure and specification datasets from an assembly, a PTK and an ASN. The DataManager calls
 * create a dataset and upload a file into it. The Store is checked after each script run, and the
 * second test works on VI3~A.
 */
package com.dalredex.vm.tc_adapter.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Rec;
import standin.Store;

/** Job 25: an ASN cloned into its VI item; the dataset upload it uses. */
public class CloneTest {
	@BeforeClass
	public static void login() throws Exception {
		Cli.run(Cli.LOGIN);
	}

	@Test
	public void cloneAsnIntoViAndMissingAsn2vi() throws Exception {
		// Clones ASM1~B under PTK1~A for ASN A1X; the asserts that follow look in VI1~A.
		Cli.run("$t=tc.select.ir.ASM1~B", "tc.vm.clone.$t.PTK1~A.A1X", "=end");
		Store st = Store.get();
		Rec vi = st.obj("VI1~A");
		// the rule hides C2 and C4; SUB1 is VM_skip, so its configured child takes its place
		assertEquals("C1~A@10 C3~A@30:10", String.join(" ",
				vi.occs.stream().map(o -> o.child.uid + "@" + o.attrs.get("bl_sequence_no")).toList()));
		// The first specification is the existing DS1; the second is a UGMASTER dataset whose
		// first named reference is UGPART.
		List<Rec> specs = st.refValue(vi, "IMAN_specification");
		assertEquals("DS1", specs.get(0).uid);
		// FMS_HOME is set: a UGMASTER dataset with the blank part file
		assertEquals("UGMASTER", specs.get(1).type);
		assertEquals("UGPART", st.refValue(specs.get(1), "ref_list").get(0).p.get("named_ref"));

		// Giving C1~A a VI of its own through VM_VI_Rel makes the second run report C1~A for
		// lacking an ASN2VI form for PTK1.
		st.relate(st.obj("C1~A"), "VM_VI_Rel", st.obj("VI2~A"));
		String out = Cli.run("tc.vm.clone.$t.PTK1~A.A1X", "=end");
		assertTrue(out.contains("{ C1~A } - Missing expected ASN2VI form ( ASN2VI:PTK1 )"));
	}

	@Test
	public void createDatasetAndUploadFile() throws Exception {
		// The file content "part" is compared after the upload, read back through the file_path of
		// the dataset's first named reference.
		File f = File.createTempFile("part", ".prt");
		Files.write(f.toPath(), "part".getBytes());
		ItemRevision rev = DataManager.getItemRevision("VI3~A");
		Dataset ds = DataManager.createDataset(rev, "UGMASTER", "VI3-A", "IMAN_specification");
		DataManager.uploadNXFile(rev, ds, f);
		Rec file = Store.get().refValue(ModelObject.rec(ds), "ref_list").get(0);
		assertEquals("part", new String(Files.readAllBytes(new File((String) file.p.get("file_path")).toPath())));
		assertTrue(Store.get().refValue(ModelObject.rec(rev), "IMAN_specification").contains(ModelObject.rec(ds)));
	}
}
