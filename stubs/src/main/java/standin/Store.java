/*
 * Parses the data file into records: an indented line adds a property, or a reference resolved
 * only after the whole file is read, to the last "obj"; other keywords add occurrences, variant
 * conditions, options, rule values, policies, the session or files. Afterwards, every revision is
 * added to its item's revision_list, takes the item's id unless it has one, and gets a view if it
 * has occurrences. Later calls read and derive properties, configure BOM lines by variant rule,
 * and create, relate and delete records in memory.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the PLM server: the store of objects that both client stand-ins (SOA client and
 * rich client) read and change. It is loaded from the plain text data file named by the system
 * property or environment variable TC_STANDIN_DATA (format: see the top of stubs/data/demo.txt)
 * when the first connection or rich-client session is made; nothing is written back.
 */
public class Store {
	/** Separator between item id and revision id in a revision's object_string. */
	public static final String REV_SEP = "~";

	private static Store the;

	public static synchronized Store get() {
		if (the == null) {
			String f = System.getProperty("TC_STANDIN_DATA", System.getenv("TC_STANDIN_DATA"));
			if (f == null)
				throw new IllegalStateException("TC_STANDIN_DATA is not set: no data file for the stand-in");
			try {
				the = new Store(Paths.get(f));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read stand-in data " + f + ": " + e, e);
			}
		}
		return the;
	}

	/** A failure with the server's error code. */
	public static class Err extends RuntimeException {
		public final int code;

		public Err(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public final Map<String, Rec> objs = new LinkedHashMap<>();
	/** Named property policies: name -> type -> property names. */
	public final Map<String, Map<String, List<String>>> policies = new LinkedHashMap<>();
	/** Rich-client session: user id, group, role. */
	public String[] session = { "", "", "" };
	private int seq;
	private Path files;

	private Store(Path file) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		List<Object[]> pend = new ArrayList<>();
		Rec cur = null;
		for (String raw : Files.readAllLines(file)) {
			String ln = raw.trim();
			if (ln.isEmpty() || ln.startsWith("#"))
				continue;
			String[] t = ln.split("\\s+");
			if (Character.isWhitespace(raw.charAt(0))) {
				String rest = ln.substring(t[0].length()).trim();
				if (rest.startsWith("->"))
					pend.add(new Object[] { cur, t[0], rest.substring(2).trim().split("\\s+") });
				else if (t[0].endsWith("[]"))
					cur.p.put(t[0].substring(0, t[0].length() - 2), split(rest.substring(1), ";"));
				else
					cur.p.put(t[0], rest.substring(1).trim());
				continue;
			}
			switch (t[0]) {
			case "obj":
				cur = new Rec(t[1], t[2], t.length > 3 ? ln.split("\\s+", 4)[3] : t[2]);
				objs.put(cur.uid, cur);
				break;
			case "occ": {
				Rec.Occ o = new Rec.Occ("o" + (++seq), need(t[2]));
				String[] a = ln.split("\\s+", 4);
				if (a.length > 3)
					for (String kv : split(a[3], ";"))
						o.attrs.put(kv.split("=", 2)[0].trim(), kv.split("=", 2)[1].trim());
				need(t[1]).occs.add(o);
				break;
			}
			case "cond":
				for (Rec.Occ o : need(t[1]).occs)
					if (t[2].equals(o.attrs.get("bl_sequence_no")))
						o.cond = clauses(Arrays.copyOfRange(t, 3, t.length));
				break;
			case "option":
				need(t[1]).options.put(t[2], new ArrayList<>(Arrays.asList(split(ln.split("=", 2)[1], "\\|"))));
				break;
			case "rulevalue":
				need(t[1]).values.put(t[2], ln.split("=", 2)[1].trim());
				break;
			case "policy":
				policies.computeIfAbsent(t[1], k -> new LinkedHashMap<>()).put(t[2],
						new ArrayList<>(Arrays.asList(split(ln.split("=", 2)[1], ","))));
				break;
			case "session":
				session = Arrays.copyOfRange(t, 1, 4);
				break;
			case "file":
				putFile(need(t[1]), t[2], dir.resolve(t[3]));
				break;
			default:
				throw new IOException("Unknown line in stand-in data: " + ln);
			}
		}
		for (Object[] r : pend)
			for (String uid : (String[]) r[2])
				refs((Rec) r[0], (String) r[1]).add(need(uid));
		for (Rec r : new ArrayList<>(objs.values()))
			if ("ItemRevision".equals(r.cls)) {
				Rec item = item(r);
				if (!refs(item, "revision_list").contains(r))
					refs(item, "revision_list").add(r);
				r.p.putIfAbsent("item_id", item.p.get("item_id"));
				if (!r.occs.isEmpty() && !r.p.containsKey("structure_revisions"))
					addView(r);
			}
	}

	private static String[] split(String s, String sep) {
		String[] a = s.trim().split("\\s*" + sep + "\\s*");
		return a;
	}

	/** Parses "item:option OP value [AND|OR item:option OP value ...]". */
	public static List<String[]> clauses(String[] t) {
		List<String[]> c = new ArrayList<>();
		for (int i = 0; i + 2 < t.length; i += 4) {
			String[] io = t[i].split(":", 2);
			c.add(new String[] { i == 0 ? "AND" : t[i - 1], io[0], io[1], t[i + 1], t[i + 2] });
		}
		return c;
	}

	// ---------------------------------------------------------------- objects and properties

	public Rec obj(String uid) {
		return uid == null ? null : objs.get(uid);
	}

	public Rec need(String uid) {
		Rec r = obj(uid);
		if (r == null)
			throw new Err(515024, "Object '" + uid + "' does not exist");
		return r;
	}

	public Rec create(String cls, String type) {
		String uid;
		do
			uid = "n" + (++seq);
		while (objs.containsKey(uid));
		Rec r = new Rec(uid, cls, type);
		objs.put(uid, r);
		return r;
	}

	@SuppressWarnings("unchecked")
	public List<Rec> refs(Rec r, String name) {
		Object v = r.p.get(name);
		if (!(v instanceof List)) {
			v = new ArrayList<Rec>();
			r.p.put(name, v);
		}
		return (List<Rec>) v;
	}

	/** The value of a property: String, String[] or List of Rec; derived ones included. */
	public Object value(Rec r, String n) {
		Object v = r.p.get(n);
		if (v != null)
			return v;
		if ("BOMLine".equals(r.cls))
			return lineValue(r, n);
		if ("top_line".equals(n) && "BOMWindow".equals(r.cls))
			return List.of(line(r, null, null));
		if ("contents".equals(n) && "VariantRule".equals(r.cls))
			return r.values.toString();
		if ("object_type".equals(n))
			return r.type;
		// Any property the record does not hold itself reads as "true" here for every object,
		// whereas the Teamcenter server derives is_modifiable from the logged-in user's access
		// rights.
		if ("is_modifiable".equals(n))
			return "true";
		if ("object_string".equals(n)) {
			if ("ItemRevision".equals(r.cls))
				return text(r, "item_id") + REV_SEP + text(r, "item_revision_id") + "-" + text(r, "object_name");
			if ("Item".equals(r.cls))
				return text(r, "item_id") + "-" + text(r, "object_name");
			return text(r, "object_name");
		}
		return null;
	}

	public String text(Rec r, String n) {
		return show(value(r, n));
	}

	/** The display form of a property value. */
	public String show(Object v) {
		if (v == null)
			return "";
		if (v instanceof String[])
			return String.join(",", (String[]) v);
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (List<?>) v)
				sb.append(sb.length() > 0 ? "," : "").append(text((Rec) o, "object_string"));
			return sb.toString();
		}
		return v.toString();
	}

	public List<Rec> refValue(Rec r, String n) {
		Object v = value(r, n);
		return v instanceof List ? new ArrayList<>(castList(v)) : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Rec> castList(Object v) {
		return (List<Rec>) v;
	}

	public void setText(Rec r, String n, String[] v) {
		if ("BOMLine".equals(r.cls) && r.occ != null)
			r.occ.attrs.put(n, String.join(",", v));
		else
			r.p.put(n, v.length == 1 ? v[0] : v);
	}

	public void relate(Rec prim, String rel, Rec sec) {
		List<Rec> l = refs(prim, rel);
		if (!l.contains(sec))
			l.add(sec);
	}

	public void unrelate(Rec prim, String rel, Rec sec) {
		if (!refs(prim, rel).remove(sec))
			throw new Err(35010, text(sec, "object_string") + " is not related to " + text(prim, "object_string")
					+ " by " + rel);
	}

	/** Every object whose reference property holds r, with that property: {referencer, name}. */
	public List<Object[]> whereRef(Rec r) {
		List<Object[]> ret = new ArrayList<>();
		for (Rec x : objs.values())
			for (Map.Entry<String, Object> e : x.p.entrySet())
				if (e.getValue() instanceof List && ((List<?>) e.getValue()).contains(r))
					ret.add(new Object[] { x, e.getKey() });
		return ret;
	}

	public void delete(Rec r) {
		List<Object[]> w = whereRef(r);
		if (!w.isEmpty())
			throw new Err(35012, "Cannot delete " + text(r, "object_string") + ": it is referenced by "
					+ text((Rec) w.get(0)[0], "object_string") + " (" + w.get(0)[1] + ")");
		objs.remove(r.uid);
	}

	public Rec item(Rec rev) {
		List<Rec> l = refValue(rev, "items_tag");
		return l.isEmpty() ? null : l.get(0);
	}

	public Rec findItem(String id) {
		for (Rec r : objs.values())
			if ("Item".equals(r.cls) && id.equals(r.p.get("item_id")))
				return r;
		return null;
	}

	public Rec findUser(String id) {
		for (Rec r : objs.values())
			if ("User".equals(r.cls) && id != null && id.equals(r.p.get("user_id")))
				return r;
		return null;
	}

	// ---------------------------------------------------------------- reservation

	public void checkout(Rec r, Rec user) {
		if ("Y".equals(text(r, "checked_out")))
			throw new Err(48138, text(r, "object_string") + " is already checked out by " + text(r, "checked_out_user"));
		r.p.put("checked_out", "Y");
		r.p.put("checked_out_user", text(user, "user_name") + " (" + text(user, "user_id") + ")");
		r.p.put("checked_out_date", new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(new Date()));
	}

	public void checkin(Rec r) {
		if (!"Y".equals(text(r, "checked_out")))
			throw new Err(48010, text(r, "object_string") + " is not checked out");
		for (String n : new String[] { "checked_out", "checked_out_user", "checked_out_date" })
			r.p.put(n, "");
	}

	// ---------------------------------------------------------------- BOM

	public Rec window(Rec top) {
		Rec w = create("BOMWindow", "BOMWindow");
		w.top = top;
		for (Rec r : objs.values())
			if ("RevisionRule".equals(r.type)) {
				refs(w, "revision_rule").add(r);
				break;
			}
		return w;
	}

	/** The one line of a window for an occurrence path. */
	public Rec line(Rec win, Rec parent, Rec.Occ occ) {
		String key = parent == null ? "" : parent.path + "/" + occ.id;
		Rec l = win.lines.get(key);
		if (l == null) {
			l = create("BOMLine", "BOMLine");
			l.win = win;
			l.parent = parent;
			l.occ = occ;
			l.path = key;
			win.lines.put(key, l);
		}
		return l;
	}

	public Rec lineRev(Rec line) {
		return line.occ == null ? line.win.top : line.occ.child;
	}

	public List<Rec> children(Rec line, boolean configured) {
		List<Rec> l = new ArrayList<>();
		for (Rec.Occ o : lineRev(line).occs)
			if (!configured || shown(o, line.win.rule))
				l.add(line(line.win, line, o));
		return l;
	}

	/** An occurrence is hidden when the window's rule makes its condition false. */
	public static boolean shown(Rec.Occ o, Rec rule) {
		if (rule == null || o.cond == null)
			return true;
		boolean res = true;
		for (String[] c : o.cond) {
			String v = rule.values.get(c[1] + ":" + c[2]);
			boolean neg = "NEQ".equalsIgnoreCase(c[3]) || "!=".equals(c[3]);
			boolean t = v != null && (neg != v.equals(c[4]));
			res = c == o.cond.get(0) ? t : "OR".equalsIgnoreCase(c[0]) ? res || t : res && t;
		}
		return res;
	}

	private Object lineValue(Rec l, String n) {
		Rec rev = lineRev(l);
		switch (n) {
		case "bl_revision":
			return List.of(rev);
		case "bl_item":
			return List.of(item(rev));
		case "bl_item_item_id":
			return text(rev, "item_id");
		case "bl_rev_item_revision_id":
			return text(rev, "item_revision_id");
		case "bl_sequence_no":
			return l.occ == null ? "" : l.occ.attrs.getOrDefault(n, "");
		case "bl_parent":
			return l.parent == null ? new ArrayList<Rec>() : List.of(l.parent);
		case "bl_child_lines":
			return children(l, true);
		case "bl_all_child_lines":
			return children(l, false);
		case "bl_has_children":
			return String.valueOf(!children(l, true).isEmpty());
		case "bl_is_precise":
			return String.valueOf(rev.precise);
		case "bl_is_variant":
			return l.occ != null && l.occ.cond != null ? "Y" : "N";
		case "object_string":
		case "bl_rev_object_string":
			return text(rev, "object_string");
		case "bl_rev_object_name":
			return text(rev, "object_name");
		case "bl_rev_object_desc":
			return text(rev, "object_desc");
		default:
			return l.occ == null ? null : l.occ.attrs.get(n);
		}
	}

	public Rec.Occ newOcc(Rec parent, Rec child) {
		Rec.Occ o = new Rec.Occ("o" + (++seq), child);
		parent.occs.add(o);
		return o;
	}

	public void addView(Rec rev) {
		Rec v = create("PSBOMViewRevision", "PSBOMViewRevision");
		v.p.put("object_name", text(rev, "item_id") + REV_SEP + text(rev, "item_revision_id") + "-View");
		refs(rev, "structure_revisions").add(v);
	}

	// ---------------------------------------------------------------- revisions and items

	public static String nextId(String id) {
		if (id.matches("\\d+"))
			return String.format("%0" + id.length() + "d", Long.parseLong(id) + 1);
		char[] c = id.toCharArray();
		for (int i = c.length - 1; i >= 0; i--) {
			if (c[i] < 'Z') {
				c[i]++;
				return new String(c);
			}
			c[i] = 'A';
		}
		return "A" + new String(c);
	}

	public String nextRevId(Rec item) {
		List<Rec> revs = refValue(item, "revision_list");
		return revs.isEmpty() ? "A" : nextId(text(revs.get(revs.size() - 1), "item_revision_id"));
	}

	/** A new revision of item, a copy of base with its BOM structure. */
	public Rec newRevision(Rec item, String revId, Rec base, String name) {
		Rec n = create("ItemRevision", base.type);
		for (Map.Entry<String, Object> e : base.p.entrySet())
			if (!(e.getValue() instanceof List) && !e.getKey().startsWith("checked_out")
					&& !"release_status_list".equals(e.getKey()))
				n.p.put(e.getKey(), e.getValue());
		n.p.put("item_id", item.p.get("item_id"));
		n.p.put("item_revision_id", revId);
		if (name != null)
			n.p.put("object_name", name);
		refs(n, "items_tag").add(item);
		refs(item, "revision_list").add(n);
		for (Rec.Occ o : base.occs) {
			Rec.Occ c = newOcc(n, o.child);
			c.attrs.putAll(o.attrs);
			c.cond = o.cond;
		}
		n.precise = base.precise;
		if (!refValue(base, "structure_revisions").isEmpty())
			addView(n);
		return n;
	}

	public Rec saveAs(Rec base, String itemId, String revId, String name) {
		if (itemId == null)
			do
				itemId = String.format("SA%06d", ++seq);
			while (findItem(itemId) != null);
		if (findItem(itemId) != null)
			throw new Err(48051, "Item ID '" + itemId + "' is already used");
		Rec item = create("Item", item(base).type);
		item.p.put("item_id", itemId);
		item.p.put("object_name", name);
		return newRevision(item, revId != null ? revId : text(base, "item_revision_id"), base, name);
	}

	// ---------------------------------------------------------------- variant rules, queries, files

	public Rec newRule(Rec rev, String name, String desc, String rel, Map<String, String> values) {
		Rec r = create("VariantRule", "VariantRule");
		r.p.put("object_name", name);
		r.p.put("object_desc", desc == null ? "" : desc);
		r.p.put("protection", "RWDC");
		r.values.putAll(values);
		if (rev != null) {
			refs(r, "item_revision").add(rev);
			if (rel != null)
				relate(rev, rel, r);
		}
		return r;
	}

	/** Rules saved for a revision. */
	public List<Rec> rules(Rec rev) {
		List<Rec> l = new ArrayList<>();
		for (Rec r : objs.values())
			if ("VariantRule".equals(r.cls) && refValue(r, "item_revision").contains(rev))
				l.add(r);
		return l;
	}

	/** Objects of the query's type (or class) whose mapped properties match every given value. */
	public List<Rec> query(Rec q, String[] names, String[] values, int max) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String e : (String[]) q.p.get("entries"))
			map.put(e.split("=", 2)[0].trim(), e.split("=", 2)[1].trim());
		List<Rec> out = new ArrayList<>();
		for (Rec r : objs.values()) {
			boolean ok = r.type.equals(q.p.get("query_type")) || r.cls.equals(q.p.get("query_type"));
			for (int i = 0; ok && i < names.length; i++) {
				String prop = map.get(names[i]);
				if (prop == null)
					throw new Err(14025, "Query " + text(q, "object_name") + " has no entry '" + names[i] + "'");
				String v = i < values.length ? values[i] : "";
				ok = v.isEmpty() || text(r, prop).matches("(?i)" + Pattern.quote(v).replace("*", "\\E.*\\Q"));
			}
			if (ok && out.size() < max)
				out.add(r);
		}
		return out;
	}

	/** Stores a copy of the file under the dataset's named reference. */
	public Rec putFile(Rec ds, String namedRef, Path src) throws IOException {
		if (files == null)
			files = Files.createTempDirectory("standin-files");
		Rec f = create("ImanFile", "ImanFile");
		Path dst = files.resolve(f.uid + "_" + src.getFileName());
		Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
		f.p.put("object_name", src.getFileName().toString());
		f.p.put("original_file_name", src.getFileName().toString());
		f.p.put("named_ref", namedRef);
		f.p.put("file_path", dst.toString());
		refs(ds, "ref_list").removeIf(o -> namedRef.equals(o.p.get("named_ref")));
		refs(ds, "ref_list").add(f);
		return f;
	}
}
