package com.teamcenter.services.strong.cad._2007_12;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RelativeStructureChildInfo;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.ClassicOptionInfo;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface StructureManagement {
	class ClassicOptionData {
		public ItemRevision itemRevision;
		public ClassicOptionInfo[] optionData;
	}
	class ClassicOptionsResponse {
		public ClassicOptionData[] itemRevisionOptionData;
		public ServiceData serviceData;
	}
	class CreateOrUpdateRelativeStructureInfo2 {
		public ItemRevision parent;
		public boolean precise;
		public RelativeStructureChildInfo[] childInfo;
	}
	class CreateOrUpdateRelativeStructurePref2 {
	}
}
