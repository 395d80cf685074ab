package com.teamcenter.soa.client.model;

import com.teamcenter.soa.client.model.strong.*;
import com.teamcenter.soa.exceptions.NotLoadedException;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Rec;
import standin.Store;

/** Stand-in for the SOA client library (see README): the client's object over one object of the stand-in store. */
public class ModelObject {
	/** One instance per uid for the SOA client. */
	private static final Map<String, ModelObject> CLIENT = new HashMap<>();
	private final Rec rec;

	protected ModelObject(Rec rec) {
		this.rec = rec;
	}

	public static synchronized ModelObject of(Rec r) {
		return r == null ? null : CLIENT.computeIfAbsent(r.uid, k -> make(r));
	}

	private static ModelObject make(Rec r) {
		switch (r.cls) {
		case "ItemRevision": return new ItemRevision(r);
		case "Item": return new Item(r);
		case "BOMLine": return new BOMLine(r);
		case "BOMWindow": return new BOMWindow(r);
		case "VariantRule": return new VariantRule(r);
		case "EPMTask": return new EPMTask(r);
		case "Dataset": return new Dataset(r);
		case "User": return new User(r);
		case "PSBOMViewRevision": return new PSBOMViewRevision(r);
		case "ImanQuery": return new ImanQuery(r);
		case "VariantExpression": return new VariantExpression(r);
		case "ImanRelation": return new ImanRelation(r);
		default: return new WorkspaceObject(r);
		}
	}

	/** The store object behind a client object. */
	public static Rec rec(ModelObject o) {
		return o == null ? null : o.rec;
	}

	public String getUid() {
		return rec.uid;
	}

	public Type getTypeObject() {
		return new Type(rec.type);
	}

	/**
	 * Reads the store directly and never throws NotLoadedException here, whatever the current
	 * property policy, whereas the library throws when the policy did not load the property.
	 */
	public Property getPropertyObject(String name) throws NotLoadedException {
		return new Property(Store.get().value(rec, name));
	}

	public String getPropertyDisplayableValue(String name) throws NotLoadedException {
		return getPropertyObject(name).getDisplayValue();
	}

	protected String s(String name) throws NotLoadedException {
		return getPropertyObject(name).getStringValue();
	}

	protected <T> T[] a(String name, Class<T> c) {
		List<Rec> l = Store.get().refValue(rec, name);
		@SuppressWarnings("unchecked")
		T[] ret = (T[]) Array.newInstance(c, l.size());
		for (int i = 0; i < ret.length; i++)
			ret[i] = c.cast(of(l.get(i)));
		return ret;
	}

	protected ModelObject o(String name) {
		ModelObject[] l = a(name, ModelObject.class);
		return l.length > 0 ? l[0] : null;
	}

	@Override
	public String toString() {
		String s = Store.get().text(rec, "object_string");
		return s.isEmpty() ? rec.type + ":" + rec.uid : s;
	}
}
