package com.teamcenter.soa.common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the SOA client library (see README): the properties to load for each type. */
public class ObjectPropertyPolicy {
	private final Map<String, String[]> types = new LinkedHashMap<>();
	private final Map<String, Boolean> modifiers = new TreeMap<>();

	public void addType(String type, String[] properties) {
		types.put(type, properties);
	}

	public String[] getType(String type) {
		return types.get(type);
	}

	public void removeType(String type) {
		types.remove(type);
	}

	/**
	 * Modifiers only show up in toString here; in the library they shape how the server applies
	 * the policy.
	 */
	public void setModifier(String name, boolean value) {
		modifiers.put(name, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : types.entrySet())
			sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(Arrays.toString(e.getValue()));
		return sb + (modifiers.isEmpty() ? "" : " " + modifiers);
	}
}
