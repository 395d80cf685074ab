package com.teamcenter.rac.kernel;

import standin.Rec;

/** Stand-in for the rich client (see README): a Dataset object of the stand-in store. */
public class TCComponentDataset extends TCComponent {
	TCComponentDataset(Rec r) {
		super(r);
	}

	public TCComponentTcFile[] getTcFiles() throws TCException {
		return st().refValue(rec, "ref_list").stream().map(r -> (TCComponentTcFile) of(r)).toArray(TCComponentTcFile[]::new);
	}
}
