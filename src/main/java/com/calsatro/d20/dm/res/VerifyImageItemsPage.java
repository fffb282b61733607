/*
 * Final page of an image-import wizard, showing what will be imported as a tree. The given folders
 * are chained into a nested path. The listed files and the full contents of any directories are
 * placed under the deepest folder, and the label reports how many plain files were found. Building
 * the tree also produces that count, so buildContent does all the work, and processNext keeps the
 * wizard on this page.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;

import org.apache.log4j.Logger;

final class VerifyImageItemsPage extends AbstractWizardPage {
	private static final Logger LOG = Logger.getLogger(VerifyImageItemsPage.class);

	private final List<ResFolder> resFolders;

	private final List<File> files;

	/**
	 * Incremented by addEntry for every plain file, including those nested in subdirectories,
	 * while buildContent runs.
	 */
	private int fileCount;

	VerifyImageItemsPage(final List<ResFolder> folders, final List<File> files) {
		this.resFolders = folders;
		this.files = files;
		this.fileCount = 0;
	}

	public boolean isFinisher() {
		return true;
	}

	public void showPage() {
	}

	public WizardPage processNext() throws UserVisibleException {
		return this;
	}

	@Override
	protected JComponent buildContent() {
		LAF.Tree.IconOverrideTreeNode[] folders = new LAF.Tree.IconOverrideTreeNode[resFolders.size()];

		Iterator<ResFolder> it = resFolders.iterator();
		// resFolders must not be empty, because it.next() throws NoSuchElementException on an
		// empty list.
		FolderTreeNode root = new FolderTreeNode(it.next());
		folders[0] = root;

		FolderTreeNode last = root; // deepest folder, which receives the files

		int slot = 1;
		// Each folder becomes the child of the previous one, so the list [A, B, C] gives A > B >
		// C, and last ends at C.
		while (it.hasNext()) {
			final FolderTreeNode next = new FolderTreeNode(it.next());
			folders[slot++] = next;
			last.add(next);
			last = next;
		}

		for (File file : files)
			addEntry(file, last);

		final JTree tree = LAF.Tree.iconOverrider(root);

		LAF.Tree.expandAll(tree);

		final JComponent content = LAF.Area.clear(0, 2);
		// fileCount is complete only after the loop above has added all entries, so the label must
		// be built after the tree.
		content.add(LAF.Label.common(Integer.toString(fileCount) + " file(s) are ready to import:"), BorderLayout.NORTH);
		content.add(LAF.Tree.sPane(tree));

		return content;
	}

	private FolderTreeNode addDirectory(File dir, FolderTreeNode addTo) {
		// Returns addTo, so the caller can fill a new node and attach it in one expression.
		List<File> collection = ImportResImagesWizard.getDirectoryContent(dir);

		LOG.trace("Exploring dir:\n" + ObjectLibrary.formatList(collection, "\n"));

		for (File file : collection) {
			addEntry(file, addTo);
		}

		return addTo;
	}

	private void addEntry(File file, FolderTreeNode addTo) {
		final String name = file.getName();
		if (file.isDirectory()) {
			// A subdirectory becomes a new folder node that is filled recursively before it is
			// attached, so the tree is as deep as the directory structure.
			final FolderTreeNode next = new FolderTreeNode(new ResFolder(name, true));
			addTo.add(addDirectory(file, next));
		} else {
			// Only files are counted: a directory holding two files and a subdirectory with one
			// file adds 3.
			fileCount++;
			final FileTreeNode leaf = new FileTreeNode(name);
			addTo.add(leaf);
		}
	}

	@Override
	protected boolean doesContentFloat() {
		return false;
	}
}
