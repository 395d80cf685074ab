package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a PSBOMViewRevision object of the stand-in store. */
public class PSBOMViewRevision extends WorkspaceObject {
	public PSBOMViewRevision(Rec r) {
		super(r);
	}
}
