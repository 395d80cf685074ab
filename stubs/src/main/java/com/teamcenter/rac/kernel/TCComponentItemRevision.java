package com.teamcenter.rac.kernel;

import standin.Rec;

/** Stand-in for the rich client (see README): a ItemRevision object of the stand-in store. */
public class TCComponentItemRevision extends TCComponent {
	TCComponentItemRevision(Rec r) {
		super(r);
	}

	public TCComponent getItem() throws TCException {
		return of(st().item(rec));
	}
}
