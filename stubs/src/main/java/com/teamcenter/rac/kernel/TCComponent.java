/*
 * Wraps a store record as a client object. The of method keeps one wrapper per uid and picks the
 * subclass by the record's class. Getters read the store live, while setProperty, add and delete
 * fetch the record again by uid and turn a Store.Err into a TCException.
 */
package com.teamcenter.rac.kernel;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;
import com.teamcenter.rac.aif.kernel.InterfaceAIFComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Rec;
import standin.Store;

/** Stand-in for the rich client (see README): the client's object over one object of the stand-in store. */
public class TCComponent implements InterfaceAIFComponent {
	/** One instance per uid for the rich client. */
	private static final Map<String, TCComponent> CLIENT = new HashMap<>();
	protected final Rec rec;

	protected TCComponent(Rec rec) {
		this.rec = rec;
	}

	public static synchronized TCComponent of(Rec r) {
		return r == null ? null : CLIENT.computeIfAbsent(r.uid, k -> make(r));
	}

	private static TCComponent make(Rec r) {
		switch (r.cls) {
		case "ItemRevision": return new TCComponentItemRevision(r);
		case "BOMLine": return new TCComponentBOMLine(r);
		case "BOMWindow": return new TCComponentBOMWindow(r);
		case "VariantRule": return new TCComponentVariantRule(r);
		case "Dataset": return new TCComponentDataset(r);
		case "ImanFile": return new TCComponentTcFile(r);
		case "ConfigurationContext": return new TCComponentConfigurationContext(r);
		default: return new TCComponent(r);
		}
	}

	/** The store object behind a client object. */
	public static Rec rec(TCComponent c) {
		return c == null ? null : c.rec;
	}

	protected static Store st() {
		return Store.get();
	}

	/** Runs a store change; a failure becomes a TCException. */
	protected static void run(Runnable r) throws TCException {
		try {
			r.run();
		} catch (Store.Err e) {
			throw new TCException(e.getMessage());
		}
	}

	protected static TCComponent[] array(List<Rec> l) {
		TCComponent[] a = new TCComponent[l.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = of(l.get(i));
		return a;
	}

	public String getUid() {
		return rec.uid;
	}

	public String getType() {
		return rec.type;
	}

	public TCSession getSession() {
		return TCSession.current();
	}

	public String getProperty(String name) throws TCException {
		return st().text(rec, name);
	}

	public boolean isValidPropertyName(String name) {
		return st().value(rec, name) != null;
	}

	public TCProperty getTCProperty(String name) throws TCException {
		return new TCProperty(st().value(rec, name));
	}

	public String[] getPropertyNames() throws TCException {
		return rec.p.keySet().toArray(new String[0]);
	}

	public boolean getLogicalProperty(String name) throws TCException {
		return Boolean.parseBoolean(getProperty(name));
	}

	public TCComponent[] getReferenceListProperty(String name) throws TCException {
		return array(st().refValue(rec, name));
	}

	public void setProperty(String name, String value) throws TCException {
		run(() -> st().setText(st().need(rec.uid), name, new String[] { value }));
	}

	public void add(String relation, TCComponent c) throws TCException {
		run(() -> st().relate(st().need(rec.uid), relation, c.rec));
	}

	/** Properties are read live from the store; this only checks that the object exists. */
	public void refresh() throws TCException {
		run(() -> st().need(rec.uid));
	}

	public TCComponent getUnderlyingComponent() {
		return this;
	}

	public AIFComponentContext[] whereReferenced() throws TCException {
		List<Object[]> w = st().whereRef(rec);
		AIFComponentContext[] a = new AIFComponentContext[w.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = new AIFComponentContext(of((Rec) w.get(i)[0]));
		return a;
	}

	public void delete() throws TCException {
		run(() -> st().delete(st().need(rec.uid)));
	}

	/** Removes this object from the parent's relation and deletes it. */
	public void removeAndDestroy(String relation, TCComponent parent) throws TCException {
		// If the unlink fails, run throws and delete is never reached.
		run(() -> st().unrelate(parent.rec, relation, rec));
		delete();
	}

	@Override
	public String toString() {
		return st().text(rec, "object_string");
	}
}
