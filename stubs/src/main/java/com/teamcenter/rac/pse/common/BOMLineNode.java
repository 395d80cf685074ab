package com.teamcenter.rac.pse.common;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;
import com.teamcenter.rac.kernel.TCComponentBOMLine;
import com.teamcenter.rac.kernel.TCException;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rich client (see README): a node of the structure tree the user sees, expanded or not. */
public class BOMLineNode {
	private final TCComponentBOMLine line;
	private final BOMLineNode parent;
	private List<BOMLineNode> children;

	public BOMLineNode(TCComponentBOMLine line, BOMLineNode parent) {
		this.line = line;
		this.parent = parent;
	}

	/** Expands the node (as the user does in the tree) down to the given number of levels. */
	public void expand(int levels) throws TCException {
		children = new ArrayList<>();
		for (AIFComponentContext c : line.getChildren()) {
			BOMLineNode n = new BOMLineNode((TCComponentBOMLine) c.getComponent(), this);
			children.add(n);
			if (levels > 1)
				n.expand(levels - 1);
		}
	}

	public TCComponentBOMLine getBOMLine() {
		return line;
	}

	public Object getParent() {
		return parent;
	}

	public String getProperty(String name) throws TCException {
		return line.getProperty(name);
	}

	public boolean isNodeExpanded() {
		return children != null;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public Object getChildAt(int i) {
		return children.get(i);
	}

	@Override
	public String toString() {
		return line.toString();
	}
}
