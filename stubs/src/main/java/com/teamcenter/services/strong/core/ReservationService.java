package com.teamcenter.services.strong.core;

import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;

import standin.Service;

/** Stand-in for the SOA client library (see README): check out, check in, cancel check-out. */
public class ReservationService extends Service {
	private ReservationService(Connection conn) {
		super(conn);
	}

	public static ReservationService getService(Connection conn) {
		return new ReservationService(conn);
	}

	public ServiceData checkout(ModelObject[] objs, String comment, String changeId) {
		ServiceData sd = sd();
		for (ModelObject o : objs)
			if (each(sd, () -> st().checkout(r(o), conn.user())))
				sd.addUpdated(o);
		return sd;
	}

	public ServiceData checkin(ModelObject[] objs) {
		ServiceData sd = sd();
		for (ModelObject o : objs)
			if (each(sd, () -> st().checkin(r(o))))
				sd.addUpdated(o);
		return sd;
	}

	/**
	 * Cancelling a check-out runs check-in in this stub, unlike the library, where cancelling
	 * discards the changes made since check-out.
	 */
	public ServiceData cancelCheckout(ModelObject[] objs) {
		return checkin(objs);
	}
}
