package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a ImanQuery object of the stand-in store. */
public class ImanQuery extends WorkspaceObject {
	public ImanQuery(Rec r) {
		super(r);
	}
}
