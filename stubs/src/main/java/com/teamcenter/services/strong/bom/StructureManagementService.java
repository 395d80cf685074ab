package com.teamcenter.services.strong.bom;

import com.teamcenter.services.strong.cad._2007_01.StructureManagement.WindowsResponse;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.strong.BOMLine;

import standin.Rec;
import standin.Service;

/** Stand-in for the SOA client library (see README): removing lines from a structure. */
public class StructureManagementService extends Service {
	private StructureManagementService(Connection conn) {
		super(conn);
	}

	public static StructureManagementService getService(Connection conn) {
		return new StructureManagementService(conn);
	}

	/** Removes each line's occurrence from its parent's revision. */
	public WindowsResponse removeChildrenFromParentLine(BOMLine[] lines) {
		WindowsResponse resp = new WindowsResponse();
		resp.serviceData = sd();
		for (BOMLine l : lines)
			each(resp.serviceData, () -> {
				Rec line = r(l);
				if (line.parent == null)
					throw new standin.Store.Err(46007, "The top line has no parent: " + l);
				st().lineRev(line.parent).occs.remove(line.occ);
			});
		return resp;
	}
}
