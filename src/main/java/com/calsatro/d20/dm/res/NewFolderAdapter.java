/*
 * Adds folder creation to a folder JTree. wrapTree builds a panel with a description label, a New
 * Folder button plus any extra actions, and the scrolling tree; the listener shows the same
 * actions in a popup menu on right-click. New folders exist only as tree nodes: addSubFolder
 * prompts for a name, checks it and inserts the node under the single selected folder. wrapTree
 * must run before a popup appears, since the action list and the dialog parent are set there.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

final class NewFolderAdapter extends MouseAdapter {
	private final JTree _tree;
	private JComponent _panel;
	private Action[] _actions;

	NewFolderAdapter(JTree tree) {
		_tree = tree;
		_tree.addMouseListener(this);
	}

	JComponent wrapTree(String description) {
		return wrapTree(description, new Action[0]);
	}

	JComponent wrapTree(String description, Action[] actions) {
		// New Folder always takes slot 0, with the caller's actions copied after it; for example,
		// two extra actions give an array of three.
		_actions = new Action[actions.length + 1];
		_actions[0] = new NewFolderAction();
		System.arraycopy(actions, 0, _actions, 1, actions.length);

		JComponent labelArea = LAF.Area.clear();

		labelArea.add(LAF.Label.left(description), BorderLayout.CENTER);
		// A lone action is shown as one button; several go in a left-aligned row with 2-pixel
		// gaps.
		if (_actions.length == 1)
			labelArea.add(LAF.Button.common(_actions[0]), BorderLayout.EAST);
		else {
			JComponent buttonPanel = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 2, 0));
			for (Action action : _actions)
				buttonPanel.add(LAF.Button.common(action));
			labelArea.add(buttonPanel, BorderLayout.EAST);
		}

		JComponent panel = LAF.Area.clear(0, 2);
		panel.add(labelArea, BorderLayout.NORTH);
		panel.add(LAF.Tree.sPane(_tree));
		_panel = panel;
		return panel;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;

		// The row nearest the click is selected unless it already is, so the menu acts on what was
		// clicked while an existing multi-selection stays intact.
		int row = _tree.getClosestRowForLocation(e.getX(), e.getY());
		if (!_tree.getSelectionModel().isRowSelected(row))
			_tree.setSelectionRow(row);

		JPopupMenu menu = D20LF.Mn.popup();

		for (Action action : _actions)
			menu.add(D20LF.Mn.menuItem(action));

		menu.show(_tree, e.getX(), e.getY());
	}

	private class NewFolderAction extends AbstractAction {
		NewFolderAction() {
			super("New Folder");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			addSubFolder();
		}
	}

	/**
	 * Returns the name of a child folder that matches case-insensitively, in that child's own
	 * casing, or null if none does; children that are not folders are skipped.
	 */
	private String findExisting(String name, FolderTreeNode parent) {
		int cc = parent.getChildCount();
		for (int c = 0; c < cc; c++) {
			TreeNode node = parent.getChildAt(c);
			if (node instanceof FolderTreeNode) {
				String nodeName = ((FolderTreeNode) node).getName();
				if (name.equalsIgnoreCase(nodeName))
					return nodeName;
			}
		}

		return null;
	}

	void addSubFolder() {
		TreePath path = _tree.getSelectionPath();
		// A folder must be selected, and more than one selected folder is refused.
		if (null == path || !(path.getLastPathComponent() instanceof FolderTreeNode)) {
			D20LF.Dlg.showError(_panel, "Please select a Folder");
			return;
		}

		if (_tree.getSelectionCount() > 1) {
			D20LF.Dlg.showError(_panel, "Please select a single Folder");
			return;
		}

		FolderTreeNode parent = (FolderTreeNode) path.getLastPathComponent();

		String suggestedName = "";
		boolean confirmed = false;
		// The prompt repeats until a valid name is entered or the user cancels, and the last input
		// is shown again after an error. An empty name or a cancel ends without adding anything.
		// Example: typing Maps when a child named maps exists reports maps as taken and asks
		// again.
		while (!confirmed) {
			try {
				ResFolder parentFolder = (ResFolder) parent.getUserObject();
				String packageName = parentFolder.getName();
				String input = D20LF.Dlg.showPromptForText(_panel, "New subfolder of " + packageName, suggestedName, 15).trim();
				suggestedName = input;

				if (input.isEmpty())
					break;

				char err = FileLibrary.hasIllegalFileCharacter(input);
				if (err != '\0') {
					D20LF.Dlg.showError(_panel, "The character '" + err + "' is not allowed.");
					continue;
				}

				String collision = findExisting(input, parent);
				if (null != collision) {
					D20LF.Dlg.showError(_panel, "The folder " + collision + " already exists. Please choose a different name.");
					continue;
				}

				confirmed = true;
			} catch (UserCancelledException e) {
				break;
			}
		}
		if (confirmed) {
			// Reloading the parent node can collapse its expanded descendants, so the expanded
			// paths are saved before the reload and restored after it.
			List expanded = LAF.Tree.findExpanded(_tree);

			FolderTreeNode node = new FolderTreeNode(new ResFolder(suggestedName, false));
			parent.add(node);
			((DefaultTreeModel) _tree.getModel()).reload(parent);
			LAF.Tree.restoreExpanded(_tree, expanded);

			// The new node's path is the selected path plus the node; the tree selects it and
			// scrolls it into view.
			Object[] selectPath = path.getPath();
			Object[] expandedPath = new Object[selectPath.length + 1];
			System.arraycopy(selectPath, 0, expandedPath, 0, selectPath.length);
			expandedPath[selectPath.length] = node;
			TreePath fullNodePath = new TreePath(expandedPath);
			_tree.setSelectionPath(fullNodePath);
			_tree.scrollPathToVisible(fullNodePath);
		}
	}
}
