package com.teamcenter.services.strong.query;

import com.teamcenter.services.strong.query._2006_03.SavedQuery.ExecuteSavedQueryResponse;
import com.teamcenter.services.strong.query._2006_03.SavedQuery.GetSavedQueriesResponse;
import com.teamcenter.services.strong.query._2006_03.SavedQuery.SavedQueryObject;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.ImanQuery;

import java.util.ArrayList;
import java.util.List;

import standin.Rec;
import standin.Service;
import standin.Store;

/** Stand-in for the SOA client library (see README): saved queries of the stand-in store. */
public class SavedQueryService extends Service {
	private SavedQueryService(Connection conn) {
		super(conn);
	}

	public static SavedQueryService getService(Connection conn) {
		return new SavedQueryService(conn);
	}

	public GetSavedQueriesResponse getSavedQueries() {
		GetSavedQueriesResponse resp = new GetSavedQueriesResponse();
		resp.serviceData = sd();
		List<SavedQueryObject> l = new ArrayList<>();
		// Unlike the SOA library, which asks the server over the connection, this stub lists the
		// ImanQuery objects it finds in its own store's objects, in that map's order.
		for (Rec r : st().objs.values())
			if ("ImanQuery".equals(r.cls)) {
				SavedQueryObject q = new SavedQueryObject();
				q.query = (ImanQuery) m(r);
				q.name = st().text(r, "object_name");
				l.add(q);
			}
		resp.queries = l.toArray(new SavedQueryObject[0]);
		return resp;
	}

	public ExecuteSavedQueryResponse executeSavedQuery(ImanQuery query, String[] entries, String[] values, int max) {
		ExecuteSavedQueryResponse resp = new ExecuteSavedQueryResponse();
		resp.serviceData = sd();
		List<ModelObject> l = new ArrayList<>();
		each(resp.serviceData, () -> {
			if (query == null)
				throw new Store.Err(14001, "The saved query does not exist");
			for (Rec r : st().query(r(query), entries, values, max))
				l.add(m(r));
		});
		resp.objects = l.toArray(new ModelObject[0]);
		return resp;
	}
}
