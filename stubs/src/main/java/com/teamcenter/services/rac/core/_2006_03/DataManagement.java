package com.teamcenter.services.rac.core._2006_03;

import com.teamcenter.rac.kernel.TCComponent;

/** Stand-in for the rich client (see README): the request and response structures its callers fill and read. */
public interface DataManagement {
	class Relationship {
		public TCComponent primaryObject;
		public String relationType;
		public TCComponent secondaryObject;
	}
}
