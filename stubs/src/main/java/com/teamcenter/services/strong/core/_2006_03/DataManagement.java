/*
 * Plain data holders for dataset creation, revision-id generation and relations, each with only
 * some of the library's fields.
 */
package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.*;
import java.util.Map;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface DataManagement {
	class DatasetProperties {
		public String clientId;
		public ModelObject container;
		public String type;
		public String name;
		public String relationType;
	}
	class CreateDatasetsOutput {
		public Dataset dataset;
	}
	class CreateDatasetsResponse {
		public CreateDatasetsOutput[] output;
		public ServiceData serviceData;
	}
	class GenerateRevisionIdsProperties {
		public Item item;
	}
	class RevisionIds {
		public String newRevId;
	}
	class GenerateRevisionIdsResponse {
		public Map<Integer, RevisionIds> outputRevisionIds;
		public ServiceData serviceData;
	}
	class Relationship {
		public String clientId;
		public ModelObject primaryObject;
		public String relationType;
		public ModelObject secondaryObject;
	}
}
