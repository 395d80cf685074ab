package com.teamcenter.services.rac.core._2007_01;

import com.teamcenter.rac.kernel.ServiceData;
import com.teamcenter.rac.kernel.TCComponent;

/** Stand-in for the rich client (see README): the request and response structures its callers fill and read. */
public interface DataManagement {
	class WhereReferencedInfo {
		public TCComponent referencer;
		public String relation;
	}
	class WhereReferencedOutput {
		public TCComponent inputObject;
		public WhereReferencedInfo[] info;
	}
	class WhereReferencedResponse {
		public WhereReferencedOutput[] output;
		public ServiceData serviceData;
	}
}
