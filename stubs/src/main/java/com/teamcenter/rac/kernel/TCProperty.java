package com.teamcenter.rac.kernel;

import java.util.List;

import standin.Rec;
import standin.Store;

/** Stand-in for the rich client (see README): one property value of an object. */
public class TCProperty {
	private final Object value;

	TCProperty(Object value) {
		this.value = value;
	}

	public String getDisplayableValue() {
		return Store.get().show(value);
	}

	@SuppressWarnings("unchecked")
	public TCComponent[] getReferenceValueArray() {
		return TCComponent.array(value instanceof List ? (List<Rec>) value : List.of());
	}
}
