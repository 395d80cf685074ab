package com.teamcenter.services.strong.query._2006_03;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ImanQuery;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface SavedQuery {
	class SavedQueryObject {
		public ImanQuery query;
		public String name;
	}
	class GetSavedQueriesResponse {
		public SavedQueryObject[] queries;
		public ServiceData serviceData;
	}
	class ExecuteSavedQueryResponse {
		public ModelObject[] objects;
		public ServiceData serviceData;
	}
}
