package com.teamcenter.soa.client.model.strong;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a Item object of the stand-in store. */
public class Item extends WorkspaceObject {
	public Item(Rec r) {
		super(r);
	}
}
