package com.teamcenter.services.strong.workflow;

import com.teamcenter.services.strong.workflow._2008_06.Workflow.AttachmentInfo;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.EPMTask;

import standin.Service;

/** Stand-in for the SOA client library (see README): attachments of workflow tasks. */
public class WorkflowService extends Service {
	private WorkflowService(Connection conn) {
		super(conn);
	}

	public static WorkflowService getService(Connection conn) {
		return new WorkflowService(conn);
	}

	/** Type 1 adds targets, any other type references. */
	public ServiceData addAttachments(EPMTask task, AttachmentInfo info) {
		ServiceData sd = sd();
		for (int i = 0; i < info.attachment.length; i++) {
			int n = i;
			each(sd, () -> st().relate(r(task), info.attachmentType[n] == 1 ? "root_target_attachments"
					: "reference_attachments", r(info.attachment[n])));
		}
		sd.addUpdated(task);
		return sd;
	}
}
