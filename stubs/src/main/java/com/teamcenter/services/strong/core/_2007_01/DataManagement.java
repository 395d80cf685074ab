/*
 * Plain data holders for forms, item lookup by id and where-referenced results, each with only
 * some of the library's fields.
 */
package com.teamcenter.services.strong.core._2007_01;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.*;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface DataManagement {
	class FormInfo {
		public String clientId;
		public String formType;
		public String name;
		public String description;
		public ModelObject parentObject;
		public String relationName;
		public boolean saveDB;
	}
	class CreateOrUpdateFormsOutput {
		public ModelObject form;
	}
	class CreateOrUpdateFormsResponse {
		public CreateOrUpdateFormsOutput[] outputs;
		public ServiceData serviceData;
	}
	class GetItemFromIdPref {
	}
	class GetItemFromIdInfo {
		public String itemId;
		public String[] revIds;
	}
	class GetItemFromIdItemRevOutput {
		public ItemRevision itemRevision;
	}
	class GetItemFromIdItemOutput {
		public Item item;
		public GetItemFromIdItemRevOutput[] itemRevOutput;
	}
	class GetItemFromIdResponse {
		public GetItemFromIdItemOutput[] output;
		public ServiceData serviceData;
	}
	class VecStruct {
		public String[] stringVec;
	}
	class WhereReferencedInfo {
		public ModelObject referencer;
		public String relation;
		public int level;
	}
	class WhereReferencedOutput {
		public ModelObject inputObject;
		public WhereReferencedInfo[] info;
	}
	class WhereReferencedResponse {
		public WhereReferencedOutput[] output;
		public ServiceData serviceData;
	}
}
