package com.teamcenter.services.strong.cad._2007_06;

import com.teamcenter.soa.client.model.strong.BOMLine;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface StructureManagement {
	class ClassicOptionInfo {
		public String optionName;
		public String[] values;
	}
	class CreateUpdateClassicOptionsInput {
		public BOMLine bomLine;
		public String operation;
		public ClassicOptionInfo[] options;
	}
	class DelClassicOptionsInput {
		public BOMLine bomLine;
		public String[] optionNames;
	}
	class DeleteVariantCondInput {
		public BOMLine bomLine;
		public String clientId;
	}
}
