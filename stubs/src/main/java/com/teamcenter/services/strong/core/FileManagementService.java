package com.teamcenter.services.strong.core;

import com.teamcenter.soa.client.Connection;

import standin.Service;

/** Stand-in for the SOA client library (see README): the file service, of which only the handle is used. */
public class FileManagementService extends Service {
	private FileManagementService(Connection conn) {
		super(conn);
	}

	public static FileManagementService getService(Connection conn) {
		return new FileManagementService(conn);
	}
}
