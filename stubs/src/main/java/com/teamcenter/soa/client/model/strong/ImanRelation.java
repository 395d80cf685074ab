package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a ImanRelation object of the stand-in store. */
public class ImanRelation extends WorkspaceObject {
	public ImanRelation(Rec r) {
		super(r);
	}
}
