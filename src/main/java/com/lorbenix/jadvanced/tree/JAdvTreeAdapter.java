package com.lorbenix.jadvanced.tree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Lets the user trigger JAdvTreeNodes of a tree: a double-click on a node, or Enter on the
 * selected nodes, calls their recognizeTrigger. Also installs the selection listener from
 * buildTreeSelectionListener, if any.
 */
public class JAdvTreeAdapter {
	private final JTree tree;

	public JAdvTreeAdapter(JTree tree) {
		this.tree = tree;
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2)
					return;
				TreePath path = JAdvTreeAdapter.this.tree.getPathForLocation(e.getX(), e.getY());
				if (path != null)
					trigger(path);
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER)
					return;
				TreePath[] paths = JAdvTreeAdapter.this.tree.getSelectionPaths();
				if (paths != null)
					for (TreePath path : paths)
						trigger(path);
			}
		});
		TreeSelectionListener listener = buildTreeSelectionListener();
		if (listener != null)
			tree.addTreeSelectionListener(listener);
	}

	/**
	 * Override to listen to the tree's selection. Called once, from the constructor.
	 */
	protected TreeSelectionListener buildTreeSelectionListener() {
		return null;
	}

	private static void trigger(TreePath path) {
		Object node = path.getLastPathComponent();
		if (node instanceof JAdvTreeNode)
			((JAdvTreeNode) node).recognizeTrigger();
	}
}
