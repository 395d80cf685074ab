package com.teamcenter.rac.kernel;

/** Stand-in for the rich client (see README): a failed call with its error texts. */
public class TCException extends Exception {
	public String[] errorStrings;

	public TCException(String message) {
		super(message);
		errorStrings = new String[] { message };
	}
}
