package com.teamcenter.rac.kernel;

import standin.Rec;
import standin.Store;

/** Stand-in for the rich client (see README): makes forms of one type. */
public class TCComponentFormType {
	private final String type;

	TCComponentFormType(String type) {
		this.type = type;
	}

	public TCComponent create(String name, String description, String formType) throws TCException {
		Rec f = Store.get().create("WorkspaceObject", formType);
		f.p.put("object_name", name);
		f.p.put("object_desc", description);
		return TCComponent.of(f);
	}

	@Override
	public String toString() {
		return type;
	}
}
