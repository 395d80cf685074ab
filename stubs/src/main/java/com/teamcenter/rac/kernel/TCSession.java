package com.teamcenter.rac.kernel;

import standin.Rec;
import standin.Store;

/** Stand-in for the rich client (see README): the logged-in session, whose user, group and role the data file gives. */
public class TCSession {
	private static TCSession current;
	private final Rec user;
	private final String group, role;

	private TCSession(String[] s) {
		user = Store.get().findUser(s[0]);
		if (user == null)
			throw new IllegalStateException("The session user '" + s[0] + "' is not in the stand-in data");
		group = s[1];
		role = s[2];
	}

	public static synchronized TCSession current() {
		if (current == null)
			current = new TCSession(Store.get().session);
		return current;
	}

	/** The session's user object in the store. */
	public Rec user() {
		return user;
	}

	public Credentials getCredentials() {
		return new Credentials();
	}

	public Group getCurrentGroup() {
		return new Group();
	}

	public Role getCurrentRole() {
		return new Role();
	}

	public TCComponentFormType getTypeComponent(String type) {
		return new TCComponentFormType(type);
	}

	public class Credentials {
		public String getUserName() {
			return Store.get().text(user, "user_id");
		}

		public String getPassword() {
			return Store.get().text(user, "password");
		}
	}

	public class Group {
		public String getGroupName() {
			return group;
		}
	}

	public class Role {
		public String toDisplayString() {
			return role;
		}
	}
}
