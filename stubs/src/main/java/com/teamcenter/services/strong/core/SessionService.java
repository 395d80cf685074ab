package com.teamcenter.services.strong.core;

import com.teamcenter.services.strong.core._2006_03.Session.LoginResponse;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.common.ObjectPropertyPolicy;

import standin.Service;

/** Stand-in for the SOA client library (see README): login, logout and property policies. */
public class SessionService extends Service {
	private SessionService(Connection conn) {
		super(conn);
	}

	public static SessionService getService(Connection conn) {
		return new SessionService(conn);
	}

	/**
	 * Group, role, locale and discriminator are ignored here, whereas the library logs into the
	 * given group and role.
	 */
	public LoginResponse login(String user, String password, String group, String role, String locale,
			String discriminator) {
		LoginResponse lr = new LoginResponse();
		lr.user = (User) m(conn.login(user, password));
		lr.serviceData = new ServiceData();
		return lr;
	}

	public ServiceData logout() {
		ServiceData sd = sd();
		conn.logout();
		return sd;
	}

	public String setObjectPropertyPolicy(ObjectPropertyPolicy policy) {
		sd();
		return conn.addPolicy(policy);
	}
}
