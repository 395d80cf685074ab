package com.teamcenter.services.strong.workflow._2008_06;

import com.teamcenter.soa.client.model.ModelObject;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface Workflow {
	class AttachmentInfo {
		public ModelObject[] attachment;
		public int[] attachmentType;
	}
}
