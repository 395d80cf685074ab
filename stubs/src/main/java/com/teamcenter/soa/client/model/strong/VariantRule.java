package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a VariantRule object of the stand-in store. */
public class VariantRule extends WorkspaceObject {
	public VariantRule(Rec r) {
		super(r);
	}
}
