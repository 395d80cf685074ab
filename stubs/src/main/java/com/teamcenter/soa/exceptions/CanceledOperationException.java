package com.teamcenter.soa.exceptions;

/** Stand-in for the SOA client library (see README). */
public class CanceledOperationException extends Exception {
	public CanceledOperationException(String message) {
		super(message);
	}
}
