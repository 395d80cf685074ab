package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a WorkspaceObject object of the stand-in store. */
public class WorkspaceObject extends ModelObject {
	public WorkspaceObject(Rec r) {
		super(r);
	}

	public String get_object_string() throws NotLoadedException { return s("object_string"); }
	public String get_object_type() throws NotLoadedException { return s("object_type"); }
	public String get_object_name() throws NotLoadedException { return s("object_name"); }
}
