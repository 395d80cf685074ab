package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a EPMTask object of the stand-in store. */
public class EPMTask extends WorkspaceObject {
	public EPMTask(Rec r) {
		super(r);
	}
}
