package com.teamcenter.services.strong.core._2006_03;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.User;

/** Stand-in for the SOA client library (see README): the request and response structures its callers fill and read. */
public interface Session {
	class LoginResponse {
		public User user;
		public ServiceData serviceData;
	}
}
