package com.teamcenter.soa.exceptions;

/** Stand-in for the SOA client library (see README). */
public class NotLoadedException extends Exception {
	public NotLoadedException(String message) {
		super(message);
	}
}
