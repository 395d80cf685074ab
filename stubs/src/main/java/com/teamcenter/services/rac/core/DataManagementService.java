package com.teamcenter.services.rac.core;

import com.teamcenter.rac.kernel.ServiceData;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCException;
import com.teamcenter.rac.kernel.TCSession;
import com.teamcenter.services.rac.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.rac.core._2007_01.DataManagement.WhereReferencedInfo;
import com.teamcenter.services.rac.core._2007_01.DataManagement.WhereReferencedOutput;
import com.teamcenter.services.rac.core._2007_01.DataManagement.WhereReferencedResponse;

import java.util.ArrayList;
import java.util.List;

import standin.Rec;
import standin.Store;

/** Stand-in for the rich client (see README): references, relations and deletion. */
public class DataManagementService {
	private DataManagementService() {
	}

	public static DataManagementService getService(TCSession session) {
		return new DataManagementService();
	}

	public WhereReferencedResponse whereReferenced(TCComponent[] objs, int levels) {
		WhereReferencedResponse resp = new WhereReferencedResponse();
		resp.serviceData = new ServiceData();
		resp.output = new WhereReferencedOutput[objs.length];
		for (int i = 0; i < objs.length; i++) {
			WhereReferencedOutput o = resp.output[i] = new WhereReferencedOutput();
			o.inputObject = objs[i];
			List<WhereReferencedInfo> l = new ArrayList<>();
			for (Object[] w : Store.get().whereRef(TCComponent.rec(objs[i]))) {
				WhereReferencedInfo info = new WhereReferencedInfo();
				info.referencer = TCComponent.of((Rec) w[0]);
				info.relation = (String) w[1];
				l.add(info);
			}
			o.info = l.toArray(new WhereReferencedInfo[0]);
		}
		return resp;
	}

	public ServiceData deleteRelations(Relationship[] rels) {
		ServiceData sd = new ServiceData();
		for (Relationship r : rels)
			try {
				Store.get().unrelate(TCComponent.rec(r.primaryObject), r.relationType, TCComponent.rec(r.secondaryObject));
				sd.addUpdated(r.primaryObject);
			} catch (Store.Err e) {
				sd.addError(e.code, e.getMessage());
			}
		return sd;
	}

	public ServiceData deleteObjects(TCComponent[] objs) {
		ServiceData sd = new ServiceData();
		for (TCComponent c : objs)
			try {
				c.delete();
				sd.addDeleted(c.getUid());
			} catch (TCException e) {
				// Every failed deletion gets this one code, while deleteRelations passes on the
				// store's own code.
				sd.addError(35012, e.getMessage());
			}
		return sd;
	}
}
