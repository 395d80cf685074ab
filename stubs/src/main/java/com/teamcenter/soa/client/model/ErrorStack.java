package com.teamcenter.soa.client.model;

/** Stand-in for the SOA client library (see README): the messages and codes of one partial error. */
public class ErrorStack {
	private final String[] messages;
	private final int[] codes;

	public ErrorStack(int code, String message) {
		messages = new String[] { message };
		codes = new int[] { code };
	}

	public String[] getMessages() {
		return messages;
	}

	public int[] getCodes() {
		return codes;
	}
}
