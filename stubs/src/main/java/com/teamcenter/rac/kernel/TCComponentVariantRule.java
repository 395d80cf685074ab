package com.teamcenter.rac.kernel;

import java.util.ArrayList;
import java.util.List;

import standin.Rec;

/** Stand-in for the rich client (see README): a variant rule being edited for a BOM window. */
public class TCComponentVariantRule extends TCComponent {
	TCComponentVariantRule(Rec r) {
		super(r);
	}

	/** A classic option of an item. */
	public static class Option {
		private final String itemId, name;

		Option(String itemId, String name) {
			this.itemId = itemId;
			this.name = name;
		}

		public String getItemID() {
			return itemId;
		}

		public String askName() {
			return name;
		}
	}

	public static class OptionAndRev {
		public Option option;
		public TCComponentItemRevision rev;
	}

	public TCComponentVariantRule copy() throws TCException {
		Rec r = st().create("VariantRule", "VariantRule");
		r.win = rec.win;
		r.values.putAll(rec.values);
		return (TCComponentVariantRule) of(r);
	}

	public void clearOptionValues() throws TCException {
		rec.values.clear();
	}

	/** The options of every item in the window's structure. */
	public OptionAndRev[] askOptions() throws TCException {
		List<OptionAndRev> out = new ArrayList<>();
		List<Rec> revs = new ArrayList<>(List.of(rec.win.top));
		for (int i = 0; i < revs.size(); i++) {
			Rec rev = revs.get(i);
			String id = st().text(rev, "item_id");
			for (String name : st().item(rev).options.keySet()) {
				OptionAndRev o = new OptionAndRev();
				o.option = new Option(id, name);
				o.rev = (TCComponentItemRevision) of(rev);
				out.add(o);
			}
			for (Rec.Occ o : rev.occs)
				if (!revs.contains(o.child))
					revs.add(o.child);
		}
		return out.toArray(new OptionAndRev[0]);
	}

	public void setOptionValue(Option option, String value) throws TCException {
		rec.values.put(option.getItemID() + ":" + option.askName(), value);
	}

	/** Saves the values as a new rule related to the revision. */
	public TCComponentVariantRule saveNewRule(String name, String description, TCComponent folder,
			TCComponentItemRevision rev, String relation) throws TCException {
		return (TCComponentVariantRule) of(st().newRule(rev.rec, name, description, relation, rec.values));
	}

	public void destroy() throws TCException {
		st().objs.remove(rec.uid);
	}
}
