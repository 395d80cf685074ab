package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a BOMWindow object of the stand-in store. */
public class BOMWindow extends ModelObject {
	public BOMWindow(Rec r) {
		super(r);
	}

	public ModelObject get_top_line() throws NotLoadedException { return o("top_line"); }
}
