package standin;

import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;

/** Stand-in for the SOA client library: what every service of the stand-in shares. */
public abstract class Service {
	protected final Connection conn;

	protected Service(Connection conn) {
		this.conn = conn;
	}

	protected Store st() {
		return Store.get();
	}

	/** The store object of a client object, which must still exist. */
	protected Rec r(ModelObject o) {
		if (o == null)
			throw new Store.Err(515024, "No object given");
		return st().need(o.getUid());
	}

	protected static ModelObject m(Rec r) {
		return ModelObject.of(r);
	}

	/** New service data, after making sure somebody is logged in. */
	protected ServiceData sd() {
		conn.user();
		return new ServiceData();
	}

	/** Runs one step of a call; a failure becomes a partial error of sd. */
	protected static boolean each(ServiceData sd, Runnable step) {
		try {
			step.run();
			return true;
		} catch (Store.Err e) {
			sd.addError(e.code, e.getMessage());
			return false;
		}
	}
}
