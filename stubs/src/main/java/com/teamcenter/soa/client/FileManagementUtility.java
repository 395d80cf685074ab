package com.teamcenter.soa.client;

import com.teamcenter.services.loose.core._2006_03.FileManagement.DatasetFileInfo;
import com.teamcenter.services.loose.core._2006_03.FileManagement.GetDatasetWriteTicketsInputData;
import com.teamcenter.soa.client.model.ServiceData;

import java.io.IOException;
import java.nio.file.Paths;

import standin.Service;
import standin.Store;

/** Stand-in for the SOA client library (see README): uploads files into datasets of the stand-in store. */
public class FileManagementUtility extends Service {
	public FileManagementUtility(Connection conn) {
		super(conn);
	}

	public ServiceData putFiles(GetDatasetWriteTicketsInputData[] inputs) {
		ServiceData sd = sd();
		for (GetDatasetWriteTicketsInputData in : inputs)
			for (DatasetFileInfo f : in.datasetFileInfos)
				each(sd, () -> {
					try {
						st().putFile(r(in.dataset), f.namedReferencedName, Paths.get(f.fileName));
						sd.addUpdated(in.dataset);
					} catch (IOException e) {
						throw new Store.Err(32010, "Cannot upload " + f.fileName + ": " + e.getMessage());
					}
				});
		return sd;
	}

	/**
	 * Does nothing in this stub; the library's term releases the file transfer client it holds.
	 */
	public void term() {
	}
}
