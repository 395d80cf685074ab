/*
 * Only some of the library's fields are declared; for example, CreateBOMWindowsOutput has no top
 * line.
 */
package com.teamcenter.services.strong.cad._2007_01;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.*;
import java.util.Map;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface StructureManagement {
	class CreateBOMWindowsInfo {
		public ItemRevision itemRev;
	}
	class CreateBOMWindowsOutput {
		public BOMWindow bomWindow;
	}
	class CreateBOMWindowsResponse {
		public CreateBOMWindowsOutput[] output;
		public ServiceData serviceData;
	}
	class AttributesInfo {
		public String name;
		public String value;
	}
	class RelOccInfo {
		public AttributesInfo[] attrsToSet;
	}
	class RelativeStructureChildInfo {
		public ItemRevision child;
		public RelOccInfo occInfo;
	}
	class CreateOrUpdateRelativeStructureResponse {
		public ServiceData serviceData;
	}
	class GetVariantRulesResponse {
		public Map<ItemRevision, VariantRule[]> inputItemRevToVarRules;
		public ServiceData serviceData;
	}
	class WindowsResponse {
		public ServiceData serviceData;
	}
}
