package com.teamcenter.rac.kernel;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;

import java.util.List;

import standin.Rec;

/** Stand-in for the rich client (see README): a line of a BOM window. */
public class TCComponentBOMLine extends TCComponent {
	TCComponentBOMLine(Rec r) {
		super(r);
	}

	public TCComponentItemRevision getItemRevision() throws TCException {
		return (TCComponentItemRevision) of(st().lineRev(rec));
	}

	public TCComponent getItem() throws TCException {
		return getItemRevision().getItem();
	}

	public TCComponentBOMWindow window() {
		return (TCComponentBOMWindow) of(rec.win);
	}

	public TCComponentBOMLine parent() {
		return (TCComponentBOMLine) of(rec.parent);
	}

	/** The configured child lines. */
	public AIFComponentContext[] getChildren() throws TCException {
		List<Rec> l = st().children(rec, true);
		AIFComponentContext[] a = new AIFComponentContext[l.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = new AIFComponentContext(of(l.get(i)));
		return a;
	}

	/** The window shows every occurrence on a line of its own, so no line is packed under this one. */
	public TCComponentBOMLine[] getPackedLines() throws TCException {
		return new TCComponentBOMLine[0];
	}
}
