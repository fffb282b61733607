package com.lorbenix.jadvanced.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that may carry its own icons, shown by JAdvTreeCellRenderer, and that reacts when
 * the user triggers it (double-click or Enter, through JAdvTreeAdapter).
 */
public class JAdvTreeNode extends DefaultMutableTreeNode {
	private Icon iconLeaf;
	private Icon iconOpen;
	private Icon iconClosed;

	public JAdvTreeNode(Object userObject) {
		super(userObject);
	}

	public void setIcon_Leaf(Icon icon) {
		this.iconLeaf = icon;
	}

	public void setIcon_Open(Icon icon) {
		this.iconOpen = icon;
	}

	public void setIcon_Closed(Icon icon) {
		this.iconClosed = icon;
	}

	/**
	 * The node's own icon for the given state, or null to use the renderer's default.
	 */
	public Icon accessIcon(boolean leaf, boolean expanded) {
		if (leaf)
			return iconLeaf;
		return expanded ? iconOpen : iconClosed;
	}

	/**
	 * Called when the user triggers this node. Does nothing unless overridden.
	 */
	public void recognizeTrigger() {
	}
}
