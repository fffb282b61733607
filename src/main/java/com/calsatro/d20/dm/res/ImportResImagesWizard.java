/*
 * Wizard that imports image files and directories into one category folder of the campaign RES
 * directory. Its first page collects the items and the target folder, then hands back a
 * ResImagesToImport package through pokeCommitPackage. Committing passes this wizard to that
 * package's importImages, and peekDestination reads from the same package, so both need that
 * page's Next step to have run first.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ImportResImagesWizard extends AbstractImagesWizard {
	private static final Logger LOG = Logger.getLogger(ImportResImagesWizard.class);

	/**
	 * Folder names to preselect below the root in the destination tree; empty by default.
	 */
	final List<String> _initialPath;

	private ResImagesToImport _commitPackage;

	public ImportResImagesWizard(DM dm, String category) {
		this(dm, category, new LinkedList<String>());
	}

	public ImportResImagesWizard(DM dm, String category, List<String> initialPath) {
		super(dm, category);

		_initialPath = initialPath;

		establishContent();
	}

	void pokeCommitPackage(ResImagesToImport commitPackage) {
		_commitPackage = commitPackage;
	}

	/**
	 * The category name becomes a subfolder of the campaign's RES directory.
	 */
	File defineDestination() {
		return new File(_dm.accessCampaignConcrete().getRES().getAbsolutePath(), _category);
	}

	@Override
	protected WizardPage buildFirstPage() {
		return new ChooseImageItemsPage(this);
	}

	@Override
	protected String commitMsg() {
		return "Importing images...";
	}

	@Override
	protected void commitWizard() throws UserVisibleException, UserCancelledException {
		_commitPackage.importImages(this);
	}

	@Override
	public String getTitle() {
		return "Import " + ImageProvider.Categories.describe(_category) + " Images";
	}

	/**
	 * Lists the files in baseDirectory that pass the RES extension filter, followed by its
	 * subdirectories.
	 */
	static List<File> getDirectoryContent(File baseDirectory) {
		List<File> localDirectories = new ArrayList<File>(FileLibrary.getDirectoryContent(baseDirectory, false,
				new ValidRESExtensionFilenameFilter()));
		localDirectories.addAll(FileLibrary.getDirectorySubdirectories(baseDirectory));

		return localDirectories;
	}

	public String peekDestination() {
		return _commitPackage.peekDestination();
	}
}
