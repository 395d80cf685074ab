package com.teamcenter.schemas.soa._2006_03.exceptions;

/** Stand-in for the SOA client library (see README). */
public class InvalidCredentialsException extends Exception {
	public InvalidCredentialsException(String message) {
		super(message);
	}
}
