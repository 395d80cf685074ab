package com.teamcenter.soa.client;

import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.soa.common.ObjectPropertyPolicy;
import com.teamcenter.soa.exceptions.CanceledOperationException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpState;

import standin.Rec;
import standin.Store;

/**
 * Stand-in for the SOA client library (see README): a connection to the stand-in store. The URL
 * is recorded, not dialled; the session's user and property policies live here.
 */
public class Connection {
	private final String url;
	private final CredentialManager credentials;
	private Rec user;
	private String policy = "Default";
	private final Map<String, ObjectPropertyPolicy> policies = new LinkedHashMap<>();

	public Connection(String url, HttpState state, CredentialManager credentials, String binding, String protocol,
			boolean compress) {
		this.url = url;
		this.credentials = credentials;
		for (Map.Entry<String, Map<String, List<String>>> e : Store.get().policies.entrySet()) {
			ObjectPropertyPolicy p = new ObjectPropertyPolicy();
			for (Map.Entry<String, List<String>> t : e.getValue().entrySet())
				p.addType(t.getKey(), t.getValue().toArray(new String[0]));
			policies.put(e.getKey(), p);
		}
	}

	/** Checks user and password; wrong ones go to the credential manager, which may cancel. */
	public Rec login(String name, String password) {
		for (int tries = 0; tries < 3; tries++) {
			Rec u = Store.get().findUser(name);
			if (u != null && password != null && password.equals(u.p.get("password")))
				return user = u;
			try {
				String[] c = credentials.getCredentials(new InvalidCredentialsException("Invalid user ID or password: " + name));
				name = c[0];
				password = c[1];
			} catch (CanceledOperationException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		throw new IllegalStateException("Login failed");
	}

	/** The logged-in user; when nobody is, logs in with what the credential manager gives. */
	public Rec user() {
		if (user == null)
			try {
				String[] c = credentials.getCredentials(new InvalidUserException("No user is logged in"));
				login(c[0], c[1]);
			} catch (CanceledOperationException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		return user;
	}

	public void logout() {
		user = null;
	}

	/** Registers a policy and makes it the current one. */
	public String addPolicy(ObjectPropertyPolicy p) {
		String name = "ClientPolicy" + (policies.size() + 1);
		policies.put(name, p);
		policy = name;
		return name;
	}

	public ObjectPropertyPolicy getObjectPropertyPolicy(String name) {
		return policies.get(name);
	}

	public String getCurrentObjectPropertyPolicy() {
		return policy;
	}

	public void setObjectPropertyPolicy(String name) {
		if (!policies.containsKey(name))
			throw new IllegalArgumentException("Unknown property policy: " + name);
		policy = name;
	}

	@Override
	public String toString() {
		return "Connection[" + url + "]";
	}
}
