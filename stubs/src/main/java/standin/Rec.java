package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PLM server: one object of the server's store. Both client stand-ins (SOA and
 * rich client) hand out their own Java objects over these records.
 */
public class Rec {
	public final String uid;
	/** The client class it is handed out as: ItemRevision, Item, BOMLine, ..., WorkspaceObject. */
	public final String cls;
	/** The type name. */
	public final String type;
	/** Named properties: String, String[] or List of Rec (references). */
	public final Map<String, Object> p = new LinkedHashMap<>();

	/** ItemRevision: the BOM occurrences and the precise flag of its structure. */
	public final List<Occ> occs = new ArrayList<>();
	public boolean precise = true;
	/** Item: classic options with their ordered values. */
	public final Map<String, List<String>> options = new LinkedHashMap<>();
	/** VariantRule: option values keyed by "itemId:option". */
	public final Map<String, String> values = new LinkedHashMap<>();
	/** BOMWindow: top revision, variant rule, lines by occurrence path. */
	public Rec top, rule;
	public final Map<String, Rec> lines = new LinkedHashMap<>();
	/** BOMLine: window, parent line, occurrence (null for the top line), path key. */
	public Rec win, parent;
	public Occ occ;
	public String path;

	public Rec(String uid, String cls, String type) {
		this.uid = uid;
		this.cls = cls;
		this.type = type;
	}

	/** A BOM occurrence: child revision, attributes, classic variant condition. */
	public static class Occ {
		public final String id;
		public Rec child;
		public final Map<String, String> attrs = new LinkedHashMap<>();
		/** Clauses {join, itemId, option, operator, value}; null when there is no condition. */
		public List<String[]> cond;

		public Occ(String id, Rec child) {
			this.id = id;
			this.child = child;
		}
	}

	@Override
	public String toString() {
		return cls + ":" + uid;
	}
}
