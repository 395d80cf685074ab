package com.teamcenter.rac.kernel;

import com.teamcenter.soa.client.model.ErrorStack;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rich client (see README): objects and partial errors a service call reports. */
public class ServiceData {
	private final List<TCComponent> created = new ArrayList<>(), updated = new ArrayList<>();
	private final List<String> deleted = new ArrayList<>();
	private final List<ErrorStack> errors = new ArrayList<>();

	public void addCreated(TCComponent c) { created.add(c); }
	public void addUpdated(TCComponent c) { updated.add(c); }
	public void addDeleted(String uid) { deleted.add(uid); }
	public void addError(int code, String message) { errors.add(new ErrorStack(code, message)); }

	public int sizeOfCreatedObjects() { return created.size(); }
	public TCComponent getCreatedObject(int i) { return created.get(i); }
	public int sizeOfUpdatedObjects() { return updated.size(); }
	public TCComponent getUpdatedObject(int i) { return updated.get(i); }
	public int sizeOfDeletedObjects() { return deleted.size(); }
	public String getDeletedObject(int i) { return deleted.get(i); }
	public int sizeOfPartialErrors() { return errors.size(); }
	public ErrorStack getPartialError(int i) { return errors.get(i); }
}
