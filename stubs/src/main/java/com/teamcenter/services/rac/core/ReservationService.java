/*
 * Checks each object out to the session user in the store, reporting failures as partial errors.
 */
package com.teamcenter.services.rac.core;

import com.teamcenter.rac.kernel.ServiceData;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCSession;

import standin.Store;

/** Stand-in for the rich client (see README): check-out for the session's user. */
public class ReservationService {
	private final TCSession session;

	private ReservationService(TCSession session) {
		this.session = session;
	}

	public static ReservationService getService(TCSession session) {
		return new ReservationService(session);
	}

	public ServiceData checkout(TCComponent[] objs, String comment, String changeId) {
		ServiceData sd = new ServiceData();
		for (TCComponent c : objs)
			try {
				Store.get().checkout(Store.get().need(c.getUid()), session.user());
				sd.addUpdated(c);
			} catch (Store.Err e) {
				sd.addError(e.code, e.getMessage());
			}
		return sd;
	}
}
