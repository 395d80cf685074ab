/*
 * Only some of the library's fields are declared; ExpandPSData, for one, carries just the BOM line
 * and not the line's item revision.
 */
package com.teamcenter.services.strong.cad._2008_06;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.*;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface StructureManagement {
	class ExpandPSData {
		public BOMLine bomLine;
	}
	class ExpandPSOneLevelInfo {
		public BOMLine[] parentBomLines;
		public String excludeFilter;
	}
	class ExpandPSOneLevelPref {
		public boolean expItemRev;
	}
	class ExpandPSOneLevelOutput {
		public ExpandPSData parent;
		public ExpandPSData[] children;
	}
	class ExpandPSOneLevelResponse {
		public ExpandPSOneLevelOutput[] output;
		public ServiceData serviceData;
	}
	class ExpandPSOneLevelResponse2 extends ExpandPSOneLevelResponse {
	}
	class ExpandPSAllLevelsInfo {
		public BOMLine[] parentBomLines;
		public String excludeFilter;
	}
	class ExpandPSAllLevelsPref {
		public boolean expItemRev;
	}
	class ExpandPSAllLevelsOutput {
		public ExpandPSData parent;
		public ExpandPSData[] children;
	}
	class ExpandPSAllLevelsResponse {
		public ExpandPSAllLevelsOutput[] output;
		public ServiceData serviceData;
	}
	class ReconfigureBOMWindowsInfo {
		public BOMWindow bomWindow;
		public String clientID;
		public ModelObject objectForConfigure;
	}
	class OptionsInfo {
		public ItemRevision assocRev;
		public String optionName;
		public String optionValue;
	}
	class CreateVariantRulesInfo {
		public ModelObject parent;
		public String relation;
		public ItemRevision rev;
		public String vruleName;
		public String vruleDescription;
		public OptionsInfo[] options;
	}
	class CreateVariantRulesOutput {
		public VariantRule vrule;
	}
	class CreateVariantRulesResponse {
		public CreateVariantRulesOutput[] output;
		public ServiceData serviceData;
	}
}
