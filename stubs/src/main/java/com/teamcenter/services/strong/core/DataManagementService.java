/*
 * Object calls read and write the shared in-memory store through st() straight away, with failures
 * gathered per input in the ServiceData by each(). Several arguments that steer the real service
 * are ignored here, as noted at each method.
 */
package com.teamcenter.services.strong.core;

import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateDatasetsOutput;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateDatasetsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.DatasetProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.GenerateRevisionIdsProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.GenerateRevisionIdsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.strong.core._2006_03.DataManagement.RevisionIds;
import com.teamcenter.services.strong.core._2007_01.DataManagement.CreateOrUpdateFormsOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.CreateOrUpdateFormsResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.FormInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdItemRevOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.VecStruct;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedOutput;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedResponse;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsOutput;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsResponse;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseOutput;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseResponse2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemOutput2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemResponse2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SecondaryData;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanRelation;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Rec;
import standin.Service;

/** Stand-in for the SOA client library (see README): reading, changing, creating and deleting objects. */
public class DataManagementService extends Service {
	private DataManagementService(Connection conn) {
		super(conn);
	}

	public static DataManagementService getService(Connection conn) {
		return new DataManagementService(conn);
	}

	public ServiceData loadObjects(String[] uids) {
		ServiceData sd = sd();
		for (String uid : uids)
			each(sd, () -> sd.addPlain(m(st().need(uid))));
		return sd;
	}

	/** Properties are read live from the store, so this only checks that the objects exist. */
	public ServiceData refreshObjects(ModelObject[] objs) {
		ServiceData sd = sd();
		for (ModelObject o : objs)
			each(sd, () -> sd.addPlain(m(r(o))));
		return sd;
	}

	/**
	 * The names are not used, so this only checks that the objects exist, while the real call
	 * loads the named properties into the returned objects.
	 */
	public ServiceData getProperties(ModelObject[] objs, String[] names) {
		return refreshObjects(objs);
	}

	public ServiceData setProperties(ModelObject[] objs, Map<String, VecStruct> attrs) {
		ServiceData sd = sd();
		for (ModelObject o : objs)
			if (each(sd, () -> attrs.forEach((k, v) -> st().setText(r(o), k, v.stringVec))))
				sd.addUpdated(o);
		return sd;
	}

	/**
	 * levels is ignored and every referencer is reported at level 1, whereas the real service
	 * follows references up as many levels as asked.
	 */
	public WhereReferencedResponse whereReferenced(WorkspaceObject[] objs, int levels) {
		WhereReferencedResponse resp = new WhereReferencedResponse();
		resp.serviceData = sd();
		List<WhereReferencedOutput> out = new ArrayList<>();
		for (WorkspaceObject o : objs)
			each(resp.serviceData, () -> {
				WhereReferencedOutput wo = new WhereReferencedOutput();
				wo.inputObject = o;
				List<WhereReferencedInfo> l = new ArrayList<>();
				for (Object[] w : st().whereRef(r(o))) {
					WhereReferencedInfo i = new WhereReferencedInfo();
					i.referencer = m((Rec) w[0]);
					i.relation = (String) w[1];
					i.level = 1;
					l.add(i);
				}
				wo.info = l.toArray(new WhereReferencedInfo[0]);
				out.add(wo);
			});
		resp.output = out.toArray(new WhereReferencedOutput[0]);
		return resp;
	}

	public ServiceData deleteRelations(Relationship[] rels) {
		ServiceData sd = sd();
		for (Relationship rel : rels)
			if (each(sd, () -> st().unrelate(r(rel.primaryObject), rel.relationType, r(rel.secondaryObject))))
				sd.addUpdated(rel.primaryObject);
		return sd;
	}

	public ServiceData deleteObjects(ModelObject[] objs) {
		ServiceData sd = sd();
		for (ModelObject o : objs)
			if (each(sd, () -> st().delete(r(o))))
				sd.addDeleted(o.getUid());
		return sd;
	}

	/**
	 * nRev and pref are ignored. With no revision ids, only the last entry of revision_list is
	 * returned, whereas the real service returns up to nRev revisions.
	 */
	public GetItemFromIdResponse getItemFromId(GetItemFromIdInfo[] infos, int nRev, GetItemFromIdPref pref) {
		GetItemFromIdResponse resp = new GetItemFromIdResponse();
		resp.serviceData = sd();
		List<GetItemFromIdItemOutput> out = new ArrayList<>();
		for (GetItemFromIdInfo in : infos) {
			Rec item = st().findItem(in.itemId);
			if (item == null)
				continue;
			GetItemFromIdItemOutput o = new GetItemFromIdItemOutput();
			o.item = (Item) m(item);
			List<Rec> revs = st().refValue(item, "revision_list"), found = new ArrayList<>();
			if (in.revIds == null || in.revIds.length == 0) {
				if (!revs.isEmpty())
					found.add(revs.get(revs.size() - 1));
			} else
				for (String id : in.revIds)
					for (Rec rev : revs)
						if (id.equals(rev.p.get("item_revision_id")))
							found.add(rev);
			o.itemRevOutput = new GetItemFromIdItemRevOutput[found.size()];
			for (int i = 0; i < found.size(); i++) {
				o.itemRevOutput[i] = new GetItemFromIdItemRevOutput();
				o.itemRevOutput[i].itemRevision = (ItemRevision) m(found.get(i));
			}
			out.add(o);
		}
		resp.output = out.toArray(new GetItemFromIdItemOutput[0]);
		return resp;
	}

	public GenerateRevisionIdsResponse generateRevisionIds(GenerateRevisionIdsProperties[] props) {
		GenerateRevisionIdsResponse resp = new GenerateRevisionIdsResponse();
		resp.serviceData = sd();
		resp.outputRevisionIds = new HashMap<>();
		for (int i = 0; i < props.length; i++) {
			int n = i;
			each(resp.serviceData, () -> {
				RevisionIds ids = new RevisionIds();
				ids.newRevId = st().nextRevId(r(props[n].item));
				resp.outputRevisionIds.put(n, ids);
			});
		}
		return resp;
	}

	public ReviseResponse2 revise2(ReviseInfo[] infos) {
		ReviseResponse2 resp = new ReviseResponse2();
		resp.serviceData = sd();
		resp.reviseOutputMap = new HashMap<>();
		for (ReviseInfo in : infos)
			each(resp.serviceData, () -> {
				Rec base = r(in.baseItemRevision), item = st().item(base);
				ReviseOutput o = new ReviseOutput();
				o.newItemRev = (ItemRevision) m(st().newRevision(item, st().nextRevId(item), base, in.name));
				resp.serviceData.addCreated(o.newItemRev);
				resp.reviseOutputMap.put(in.clientId, o);
			});
		return resp;
	}

	public SaveAsNewItemResponse2 saveAsNewItem2(SaveAsNewItemInfo[] infos) {
		SaveAsNewItemResponse2 resp = new SaveAsNewItemResponse2();
		resp.serviceData = sd();
		resp.saveAsOutputMap = new HashMap<>();
		for (SaveAsNewItemInfo in : infos)
			each(resp.serviceData, () -> {
				SaveAsNewItemOutput2 o = new SaveAsNewItemOutput2();
				o.newItemRev = (ItemRevision) m(st().saveAs(r(in.baseItemRevision), in.newItemId, in.newRevId, in.name));
				resp.serviceData.addCreated(o.newItemRev);
				resp.saveAsOutputMap.put(in.clientId, o);
			});
		return resp;
	}

	public CreateOrUpdateRelationsResponse createOrUpdateRelations(CreateOrUpdateRelationsInfo[] infos,
			boolean deleteExisting) {
		CreateOrUpdateRelationsResponse resp = new CreateOrUpdateRelationsResponse();
		resp.serviceData = sd();
		resp.output = new CreateOrUpdateRelationsOutput[infos.length];
		for (int i = 0; i < infos.length; i++) {
			CreateOrUpdateRelationsInfo in = infos[i];
			List<ImanRelation> rels = new ArrayList<>();
			each(resp.serviceData, () -> {
				Rec prim = r(in.primaryObject);
				if (deleteExisting)
					st().refs(prim, in.relationType).clear();
				for (SecondaryData s : in.secondaryData) {
					st().relate(prim, in.relationType, r(s.secondary));
					Rec rel = st().create("ImanRelation", in.relationType);
					rel.p.put("object_name", in.relationType);
					rels.add((ImanRelation) m(rel));
					resp.serviceData.addCreated(m(rel));
				}
			});
			resp.output[i] = new CreateOrUpdateRelationsOutput();
			resp.output[i].relations = rels.toArray(new ImanRelation[0]);
		}
		return resp;
	}

	public CreateOrUpdateFormsResponse createOrUpdateForms(FormInfo[] infos) {
		CreateOrUpdateFormsResponse resp = new CreateOrUpdateFormsResponse();
		resp.serviceData = sd();
		resp.outputs = new CreateOrUpdateFormsOutput[infos.length];
		for (int i = 0; i < infos.length; i++) {
			FormInfo in = infos[i];
			resp.outputs[i] = new CreateOrUpdateFormsOutput();
			CreateOrUpdateFormsOutput o = resp.outputs[i];
			each(resp.serviceData, () -> {
				// Forms are stored as WorkspaceObject records of the given form type, not as
				// objects of the Form class that the real service creates.
				Rec f = newObject("WorkspaceObject", in.formType, in.name, in.description, in.parentObject, in.relationName);
				o.form = m(f);
				resp.serviceData.addCreated(o.form);
			});
		}
		return resp;
	}

	public CreateDatasetsResponse createDatasets(DatasetProperties[] props) {
		CreateDatasetsResponse resp = new CreateDatasetsResponse();
		resp.serviceData = sd();
		resp.output = new CreateDatasetsOutput[props.length];
		for (int i = 0; i < props.length; i++) {
			DatasetProperties in = props[i];
			resp.output[i] = new CreateDatasetsOutput();
			CreateDatasetsOutput o = resp.output[i];
			each(resp.serviceData, () -> {
				o.dataset = (Dataset) m(newObject("Dataset", in.type, in.name, "", in.container, in.relationType));
				resp.serviceData.addCreated(o.dataset);
			});
		}
		return resp;
	}

	/** A new object, related to the parent where a relation is named. */
	private Rec newObject(String cls, String type, String name, String desc, ModelObject parent, String rel) {
		Rec p = parent == null ? null : r(parent);
		Rec f = st().create(cls, type);
		f.p.put("object_name", name);
		f.p.put("object_desc", desc == null ? "" : desc);
		if (p != null && rel != null && !rel.isEmpty())
			st().relate(p, rel, f);
		return f;
	}
}
