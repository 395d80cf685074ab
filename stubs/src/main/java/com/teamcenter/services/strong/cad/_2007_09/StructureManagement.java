package com.teamcenter.services.strong.cad._2007_09;

import com.teamcenter.soa.client.model.strong.BOMLine;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface StructureManagement {
	class CreateOrUpdateVariantCondInput {
		public BOMLine bomLine;
		public String operation;
		public String clientId;
		public VariantCondInfo[] variantCondInfo;
	}
	class VariantCondInfo {
		public String itemId;
		public String optionName;
		public String compOperator;
		public String value;
		public String joinOperator;
	}
}
