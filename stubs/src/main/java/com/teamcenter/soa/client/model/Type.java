package com.teamcenter.soa.client.model;

/** Stand-in for the SOA client library (see README): the type of an object. */
public class Type {
	private final String name;

	public Type(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
