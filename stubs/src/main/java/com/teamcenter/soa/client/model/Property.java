package com.teamcenter.soa.client.model;

import java.util.List;

import standin.Rec;
import standin.Store;

/** Stand-in for the SOA client library (see README): one property value of an object. */
public class Property {
	private final Object value;

	public Property(Object value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return Store.get().show(value);
	}

	/**
	 * Returns the display text here; the library's string value can differ from it.
	 */
	public String getStringValue() {
		return getDisplayValue();
	}

	public ModelObject getModelObjectValue() {
		ModelObject[] a = getModelObjectArrayValue();
		return a.length > 0 ? a[0] : null;
	}

	public ModelObject[] getModelObjectArrayValue() {
		if (!(value instanceof List))
			return new ModelObject[0];
		List<?> l = (List<?>) value;
		ModelObject[] ret = new ModelObject[l.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = ModelObject.of((Rec) l.get(i));
		return ret;
	}

	@Override
	public String toString() {
		return getDisplayValue();
	}
}
