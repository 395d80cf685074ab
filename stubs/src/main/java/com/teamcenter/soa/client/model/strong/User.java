package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a User object of the stand-in store. */
public class User extends ModelObject {
	public User(Rec r) {
		super(r);
	}

	public String get_user_id() throws NotLoadedException { return s("user_id"); }
}
