/*
 * First wizard page for importing images. The left side shows a tree of the category's destination
 * folders, and the right side collects files and directories to import, either by drag and drop or
 * through two browse buttons. Every added batch passes through addItems, which rejects items
 * already inside the destination, filters by image extension, removes duplicates and items nested
 * under another item, then rebuilds the list panel. On Next, processNext turns the selected tree
 * path into ResFolder segments and the items into files, hands both to the wizard as the commit
 * package and moves to the verification page.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

final class ChooseImageItemsPage extends AbstractWizardPage {
	private static final Logger LOG = Logger.getLogger(ChooseImageItemsPage.class);


	/**
	 * Owning wizard; it supplies the root node, destination directory, initial path, category and
	 * DM used throughout the page.
	 */
	private final ImportResImagesWizard _wizard;
	/**
	 * _tree and _itemsArea are created in buildContent, so processNext and addItems depend on the
	 * content having been built first.
	 */
	private JTree _tree;
	private JComponent _itemsArea;
	/**
	 * Current import items, sorted by path after each addItems call; each entry is also a row
	 * component inside _itemsArea.
	 */
	private final List<ItemToImport> _items;

	ChooseImageItemsPage(ImportResImagesWizard wizard) {
		_wizard = wizard;

		_items = new ArrayList<ItemToImport>();
	}

	@Override
	public WizardPage processNext() throws UserVisibleException {
		// Both checks run before anything reaches the wizard, so the commit package is set only
		// when a folder is selected and at least one item exists.
		if (_tree.getSelectionCount() == 0)
			throw new UserVisibleException("Please select a destination folder.");
		if (_items.isEmpty())
			throw new UserVisibleException("Please add at least one item (image file or directory).");

		List<File> files = new ArrayList<File>(_items.size());
		for (ItemToImport item : _items)
			files.add(item._file);

		TreePath pathSelected = _tree.getSelectionPath();
		int count = pathSelected.getPathCount();

		// Every node on the selected path, root included, becomes one ResFolder, so the list runs
		// from the root folder down to the chosen one; selecting just the root yields a single
		// entry.
		List<ResFolder> resFolders = new ArrayList<ResFolder>(count);
		for (Object o : pathSelected.getPath())
			resFolders.add((ResFolder) ((FolderTreeNode) o).getUserObject());

		// The wizard keeps this package for its commit step, and the verify page receives the same
		// folders and files.
		_wizard.pokeCommitPackage(new ResImagesToImport(resFolders, files));
		return new VerifyImageItemsPage(resFolders, files);
	}

	@Override
	public boolean isFinisher() {
		return false;
	}

	@Override
	public void showPage() {
		// Do nothing
	}

	@Override
	protected JComponent buildContent() {
		// The divider starts 220 pixels from the left, which is the tree's starting width beside
		// the items panel.
		JSplitPane split = LAF.Area.split(true, buildTreePanel(_wizard._initialPath), buildItemsPanel());
		split.setDividerLocation(220);
		return split;
	}

	@Override
	protected boolean doesContentFloat() {
		return false;
	}

	/**
	 * The tree first mirrors the real subdirectories of the destination. The initial path is then
	 * walked segment by segment, matching children case-insensitively; a segment with no match is
	 * inserted as a new folder at index 0, so the initial selection always exists. Example:
	 * initial path [Maps, Dungeons] with only Maps on disk reuses the Maps node, inserts Dungeons
	 * as its first child and selects root/Maps/Dungeons.
	 */
	private JComponent buildTreePanel(List<String> initialPathList) {
		FolderTreeNode rootNode = _wizard.buildRootFolder();
		addDirectoryNodes(_wizard.defineDestination(), rootNode);

		FolderTreeNode parent = rootNode;
		// One slot for the root plus one per segment.
		FolderTreeNode[] initialPath = new FolderTreeNode[initialPathList.size() + 1];
		initialPath[0] = rootNode;
		int index = 1;

		for (String pathSegment : initialPathList) {
			FolderTreeNode found = null;
			boolean match = false;
			int cc = parent.getChildCount();
			for (int c = 0; c < cc; c++) {
				found = (FolderTreeNode) parent.getChildAt(c);
				ResFolder folderTest = (ResFolder) found.getUserObject();
				if (pathSegment.equalsIgnoreCase(folderTest.getName())) {
					match = true;
					parent = found;
					break;
				}
			}
			// Nodes created here get a ResFolder built with false, unlike the nodes read from
			// disk, which are built with true.
			if (!match) {
				found = new FolderTreeNode(new ResFolder(pathSegment, false));
				parent.insert(found, 0);
			}
			parent = found;
			initialPath[index++] = found;
		}

		_tree = LAF.Tree.iconOverrider(rootNode);
		_tree.setSelectionPath(new TreePath(initialPath));
		// NewFolderAdapter wraps the tree with a label and a New Folder button, and attaches a
		// right-click menu to it.
		return new NewFolderAdapter(_tree).wrapTree("Select target Folder for items:");
	}

	/**
	 * Recursively adds one node per subdirectory, depth first, so the whole directory tree under
	 * dir is loaded up front; plain files are not added.
	 */
	private void addDirectoryNodes(File dir, FolderTreeNode packageDir) {
		List<File> localDirectories = FileLibrary.getDirectorySubdirectories(dir);
		if (localDirectories.isEmpty())
			return;

		for (File localDir : localDirectories) {
			FolderTreeNode branch = new FolderTreeNode(new ResFolder(localDir.getName(), true));
			packageDir.add(branch);

			addDirectoryNodes(localDir, branch);
		}
	}

	private JComponent buildItemsPanel() {
		// Single-column grid with 2 pixels between rows, one row per ItemToImport.
		_itemsArea = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		_itemsArea.setBorder(D20LF.Brdr.padded(2));

		JScrollPane scroller = LAF.Area.sPane(LAF.Area.Hugging.top(_itemsArea), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setOpaque(true);

		// The drop handler sits on the scroll pane, so files can be dropped anywhere over the list
		// area.
		Dropper dropper = new Dropper();
		scroller.setTransferHandler(dropper);

		JComponent browseArea = LAF.Area.clear(2, 0);
		JButton fileButton = LAF.Button.common(new BrowseFilesAction()), dirsButton = LAF.Button.common(new BrowseDirsAction());
		PanelFactory.matchSize(new JComponent[]{fileButton, dirsButton});

		browseArea.add(fileButton, BorderLayout.WEST);
		browseArea.add(LAF.Label.common("Drag & drop file or directory items below:"));
		browseArea.add(dirsButton, BorderLayout.EAST);

		JComponent out = LAF.Area.clear(0, 2);
		out.setBorder(D20LF.Brdr.padded(2));

		out.add(browseArea, BorderLayout.NORTH);
		out.add(scroller, BorderLayout.CENTER);

		return out;
	}

	private class Dropper extends TransferHandler {
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			for (DataFlavor flavor : transferFlavors)
				if (flavor.isFlavorJavaFileListType())
					return true;
			return false;
		}

		@Override
		public boolean importData(JComponent comp, Transferable t) {
			// The first file-list flavor found is used, and its list is passed to addItems as an
			// array. Any failure while reading it is logged and reported as a failed import.
			DataFlavor flavors[] = t.getTransferDataFlavors();
			try {
				for (DataFlavor flavor : flavors) {
					if (flavor.isFlavorJavaFileListType()) {
						// Retrieve list of file names
						List list = (List) t.getTransferData(flavor);
						LOG.debug("Dropped: " + list);

						addItems((File[]) list.toArray(new File[list.size()]));

						return true;
					}
				}
			} catch (Exception e) {
				LOG.warn("Failed to get transfer data", e);
				return false;
			}

			return false;
		}
	}

	private void addItems(File[] files) {
		// startCount is how many items there would be if every candidate were kept. Rejected items
		// are subtracted below, so any remaining gap to the final count is reported as redundant.
		// Example: 3 existing plus 4 dropped gives 7; one rejected as already a resource leaves 6,
		// and a final list of 5 reports 1 redundant item.
		int startCount = _items.size() + files.length;

		// Seeding the set with the current items makes a re-added path collapse into one entry,
		// since equality and hash both use the absolute path.
		Set<ItemToImport> dupeRemover = new HashSet<ItemToImport>();
		for (ItemToImport item : _items)
			dupeRemover.add(item);

		int notFiles = 0, unrecognizedExts = 0;
		String destination = _wizard.defineDestination().getAbsolutePath();
		// Items whose absolute path lies within the category destination are rejected, since they
		// are already resources.
		for (File file : files)
			if (isWithin(file.getAbsolutePath(), destination))
				notFiles++;
			else
				if (file.isDirectory() || ValidRESExtensionFilenameFilter.hasImageExtension(file))
					dupeRemover.add(new ItemToImport(file));
				else
					unrecognizedExts++;

		if (notFiles > 0) {
			D20LF.Dlg.showInfo(_wizard, Integer.toString(notFiles)
					+ " item(s) were ignored because they are already " + ImageProvider.Categories.describe(_wizard._category) + " resources.");
			startCount -= notFiles;
		}

		if (unrecognizedExts > 0) {
			D20LF.Dlg.showInfo(_wizard, Integer.toString(unrecognizedExts)
							+ " item(s) were ignored because they did not have a recognized image extension ("
							+ ObjectLibrary.formatArray(ValidRESExtensionFilenameFilter.VALID_EXT, ", ") + ").");
			startCount -= unrecognizedExts;
		}

		// The list is rebuilt from the set and sorted by absolute path ignoring case, so a
		// directory always sorts before any path that extends it. The culling loop below relies on
		// that order.
		_items.clear();
		_items.addAll(dupeRemover);
		Collections.sort(_items);
		LOG.debug("Post dupe removal:\n" + ObjectLibrary.formatList(_items, "\n"));

		// Later items whose path lies beneath an earlier item's path are dropped, because that
		// earlier directory already covers them.
		for (int slow = 0; slow < _items.size(); slow++) {
			// Each pass takes one item as the base for culling the items after it.
			ItemToImport checker = _items.get(slow);
			String checkerPath = checker.toString();
			LOG.debug("Subpath: " + checkerPath);

			// Walks from the end down to just after the base, so removing an entry never shifts an
			// index still to be visited. Example: sorted [/img, /img/a.png, /other] culls
			// /img/a.png when slow is 0, leaving two items.
			for (int probe = _items.size(); probe-- > slow + 1;) {
				ItemToImport prober = _items.get(probe);
				String proberPath = prober.toString();
				if (isWithin(proberPath, checkerPath)) {
					LOG.debug("Culling: " + proberPath);
					_items.remove(probe);
				}
			}
		}
		LOG.debug("Post subpath removal:\n" + ObjectLibrary.formatList(_items, "\n"));

		// The panel is rebuilt from scratch so its rows match the sorted, culled list.
		_itemsArea.removeAll();
		for (ItemToImport item : _items)
			_itemsArea.add(item);
		validateAndRepaint();

		int endCount = _items.size();
		if (endCount < startCount)
			D20LF.Dlg.showInfo(_wizard, Integer.toString(startCount - endCount) + " item(s) were redundant and were removed.");
	}

	/**
	 * True when path equals base or continues past base at a separator, so a sibling that only
	 * shares a prefix is not inside. Example: base /res/img contains /res/img/a.png but not
	 * /res/images. The endsWith check covers a base that already ends in a separator, such as a
	 * root directory.
	 */
	private static boolean isWithin(String path, String base) {
		return path.startsWith(base) && (path.length() == base.length() || base.endsWith(File.separator)
				|| path.charAt(base.length()) == File.separatorChar);
	}

	/**
	 * One row of the items list: the absolute path label plus a small remove button that drops the
	 * row from both _items and the panel. Equality and hashing use the absolute path, and ordering
	 * uses it ignoring case.
	 */
	private class ItemToImport extends JComponent implements Comparable<ItemToImport> {
		private final File _file;

		ItemToImport(File file) {
			_file = file;

			JLabel label = LAF.Label.left(file.getAbsolutePath());
			PanelFactory.fixWidth(label, 50);

			setLayout(new BorderLayout());
			add(label, BorderLayout.CENTER);
			add(LAF.Button.miniX(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					_items.remove(ItemToImport.this);
					_itemsArea.remove(ItemToImport.this);
					validateAndRepaint();
				}
			}), BorderLayout.EAST);
		}

		@Override
		public boolean equals(Object o) {
			return toString().equals(((ItemToImport) o).toString());
		}

		@Override
		public int compareTo(ItemToImport o) {
			return _file.getAbsolutePath().compareToIgnoreCase(o._file.getAbsolutePath());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return _file.getAbsolutePath();
		}
	}

	private abstract class BrowseAction extends AbstractAction {
		BrowseAction() {
			// The button text comes from the subclass, giving "Add Files" and "Add Directories".
			putValue(NAME, "Add " + defineName());
		}

		protected abstract String defineName();

		@Override
		public final void actionPerformed(ActionEvent e) {
			try {

				// The page class name is passed as the chooser's property key. A null result adds
				// nothing, and cancelling is silently ignored.
				File[] results = obtainFiles(_wizard, ChooseImageItemsPage.class.getName());
				if (null != results)
					addItems(results);

			} catch (UserCancelledException ex) {
				// Do nothing...
			}
		}

		protected abstract File[] obtainFiles(Component c, String property) throws UserCancelledException;
	}

	private class BrowseFilesAction extends BrowseAction {
		@Override
		protected String defineName() {
			return "Files";
		}

		@Override
		protected File[] obtainFiles(Component c, String property) throws UserCancelledException {
			// Multi-select file chooser; its result goes straight to addItems.
			return D20LF.Dlg.showFileMultiOpen(_wizard._dm, c, property, null, "Select");
		}
	}

	private class BrowseDirsAction extends BrowseAction {
		@Override
		protected String defineName() {
			return "Directories";
		}

		@Override
		protected File[] obtainFiles(Component c, String property) throws UserCancelledException {
			// Only one directory can be picked at a time, so it is wrapped in a one-element array.
			File dir = FileChooserFactory.showBasicOpenDirectoryChooser(_wizard._dm, c, property, null);
			return new File[]{dir};
		}
	}
}
