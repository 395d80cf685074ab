package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a Dataset object of the stand-in store. */
public class Dataset extends WorkspaceObject {
	public Dataset(Rec r) {
		super(r);
	}
}
