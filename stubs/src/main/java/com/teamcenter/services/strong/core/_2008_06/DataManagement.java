/*
 * Plain data holders for relations, revise and save-as, each with only some of the library's
 * fields.
 */
package com.teamcenter.services.strong.core._2008_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.*;
import java.util.Map;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface DataManagement {
	class SecondaryData {
		public ModelObject secondary;
	}
	class CreateOrUpdateRelationsInfo {
		public String clientId;
		public ModelObject primaryObject;
		public String relationType;
		public SecondaryData[] secondaryData;
	}
	class CreateOrUpdateRelationsOutput {
		public ImanRelation[] relations;
	}
	class CreateOrUpdateRelationsResponse {
		public CreateOrUpdateRelationsOutput[] output;
		public ServiceData serviceData;
	}
	class ReviseInfo {
		public String clientId;
		public ItemRevision baseItemRevision;
		public String name;
	}
	class ReviseOutput {
		public ItemRevision newItemRev;
	}
	class ReviseResponse2 {
		public Map<String, ReviseOutput> reviseOutputMap;
		public ServiceData serviceData;
	}
	class SaveAsNewItemInfo {
		public String clientId;
		public ItemRevision baseItemRevision;
		public String name;
		public String newItemId;
		public String newRevId;
	}
	class SaveAsNewItemOutput2 {
		public ItemRevision newItemRev;
	}
	class SaveAsNewItemResponse2 {
		public Map<String, SaveAsNewItemOutput2> saveAsOutputMap;
		public ServiceData serviceData;
	}
}
