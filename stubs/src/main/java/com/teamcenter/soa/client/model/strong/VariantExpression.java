package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a VariantExpression object of the stand-in store. */
public class VariantExpression extends WorkspaceObject {
	public VariantExpression(Rec r) {
		super(r);
	}
}
