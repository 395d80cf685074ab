package com.teamcenter.rac.kernel;

import standin.Rec;

/** Stand-in for the rich client (see README): a BOM window with its revision rule and variant rule. */
public class TCComponentBOMWindow extends TCComponent {
	TCComponentBOMWindow(Rec r) {
		super(r);
	}

	/** A new window on the revision (the host opens the user's window this way). */
	public static TCComponentBOMWindow open(TCComponent rev) {
		return (TCComponentBOMWindow) of(st().window(rev.rec));
	}

	public TCComponent getRevisionRule() throws TCException {
		return of(st().refValue(rec, "revision_rule").stream().findFirst().orElse(null));
	}

	public TCComponentBOMLine getTopBOMLine() throws TCException {
		return (TCComponentBOMLine) of(st().line(rec, null, null));
	}

	/** The window's variant rule, or a new unsaved rule when none is applied. */
	public TCComponentVariantRule askVariantRule() throws TCException {
		Rec r = rec.rule;
		if (r == null) {
			r = st().create("VariantRule", "VariantRule");
			r.win = rec;
		}
		return (TCComponentVariantRule) of(r);
	}

	public TCComponentBOMWindow duplicateWindow() throws TCException {
		TCComponentBOMWindow w = open(of(rec.top));
		w.rec.rule = rec.rule;
		return w;
	}

	public void setWindowTopLine(TCComponent item, TCComponent rev, TCComponent bomView, TCComponent topLine)
			throws TCException {
		rec.top = rev.rec;
		rec.lines.clear();
	}

	public void close() throws TCException {
		st().objs.remove(rec.uid);
	}
}
