package com.teamcenter.services.loose.core._2006_03;

import com.teamcenter.soa.client.model.ModelObject;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface FileManagement {
	class DatasetFileInfo {
		public String clientId;
		public String fileName;
		public String namedReferencedName;
		public boolean isText;
		public boolean allowReplace;
	}
	class GetDatasetWriteTicketsInputData {
		public ModelObject dataset;
		public boolean createNewVersion;
		public DatasetFileInfo[] datasetFileInfos;
	}
}
