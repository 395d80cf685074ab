/*
 * Keeps reported objects, deleted uids and partial errors in insertion order; the add methods fill
 * the lists and the indexed getters read them back.
 */
package com.teamcenter.soa.client.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the SOA client library (see README): objects and partial errors a service call reports. */
public class ServiceData {
	private final List<ModelObject> plain = new ArrayList<>(), created = new ArrayList<>(), updated = new ArrayList<>();
	private final List<String> deleted = new ArrayList<>();
	private final List<ErrorStack> errors = new ArrayList<>();

	public void addPlain(ModelObject o) { plain.add(o); }
	public void addCreated(ModelObject o) { created.add(o); }
	public void addUpdated(ModelObject o) { updated.add(o); }
	public void addDeleted(String uid) { deleted.add(uid); }
	public void addError(int code, String message) { errors.add(new ErrorStack(code, message)); }

	public int sizeOfPlainObjects() { return plain.size(); }
	public ModelObject getPlainObject(int i) { return plain.get(i); }
	public int sizeOfCreatedObjects() { return created.size(); }
	public ModelObject getCreatedObject(int i) { return created.get(i); }
	public int sizeOfUpdatedObjects() { return updated.size(); }
	public ModelObject getUpdatedObject(int i) { return updated.get(i); }
	public int sizeOfDeletedObjects() { return deleted.size(); }
	public String getDeletedObject(int i) { return deleted.get(i); }
	public int sizeOfPartialErrors() { return errors.size(); }
	public ErrorStack getPartialError(int i) { return errors.get(i); }
}
