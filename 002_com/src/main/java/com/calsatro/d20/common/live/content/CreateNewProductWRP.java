/*
 * A modal dialog that takes a product specifier and a local content folder, checks both, and then,
 * on a blocker worker thread, registers the product with the creator services, packs and uploads
 * the folder, and asks the server to validate the upload. The Create button, and Enter in either
 * text field, start CommitLogic. CommitLogic validates the specifier with getSpecifier and the
 * folder with validateFolder, requests an upload key using fresh metadata, and calls uploadFolder,
 * which reports packing and upload progress on the shared blocker. Callers read isCanceled and
 * getCreatedSpecifier once the window is gone.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPHeader;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class CreateNewProductWRP extends MGWindowReadyPanel {
	private final MyProductsArea productsArea;
	private final DLCCreatorServices services;
	private final JTextField specifierField;
	private final JTextField folderField;
	private final BlockerView blocker;
	private String createdSpecifier;
	/**
	 * Starts true, so closing the window any other way reads as canceled; only the end of a
	 * CommitLogic run sets it false.
	 */
	private boolean canceled = true;

	CreateNewProductWRP(final DLCCreatorServices svc, final String suggestedSpecifier, final MyProductsArea paneWrpArea) {
		this.services = svc;
		this.productsArea = paneWrpArea;

		this.createdSpecifier = null;

		final int COLS = 16;

		this.specifierField = D20LF.T.field(suggestedSpecifier, COLS, 50);
		this.specifierField.setToolTipText("A unique identifier for this Content.  Use / to create a folder structure");
		this.folderField = D20LF.T.field("", COLS);
		this.folderField.setToolTipText("The path to the folder with the files and directories to be packaged for this Content");

		final JComponent JC_Main = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		JC_Main.add(D20LF.Pnl.labeled(new String[] { "Specifier", "Content Folder" }, new JComponent[] { this.specifierField, buildFolderRow() }));

		class CommitAction extends AbstractAction {
			protected CommitAction() {
				super("Create");
			}

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The CommitLogic constructor calls startThread itself, so creating it is enough
				// to begin work and no reference is kept.
				new CommitLogic();
			}
		};
		final CommitAction COMMIT = new CommitAction();

		JC_Main.add(PanelFactory.newFloatingPanelH(LAF.Button.common(COMMIT)), BorderLayout.SOUTH);
		JC_Main.setBorder(D20LF.Brdr.padded(40, 8, 40, 8));

		// JTextField fires its action listeners on Enter, so Enter in either field runs the same
		// commit as the Create button.
		this.specifierField.addActionListener(COMMIT);
		this.folderField.addActionListener(COMMIT);

		// CommitLogic uses this blocker for its busy banner, the cancel button and as the parent
		// of its dialogs.
		this.blocker = MarketLAF.Area.blocker(JC_Main);

		setLayout(new BorderLayout());
		add(this.blocker, BorderLayout.CENTER);
		setModal(true);
	}

	boolean isCanceled() {
		return this.canceled;
	}

	private JComponent buildFolderRow() {
		final JComponent row = LAF.Area.clear(2, 0);

		row.add(this.folderField, BorderLayout.CENTER);
		row.add(LAF.Button.common(new PathAction()), BorderLayout.EAST);

		return row;
	}

	String getCreatedSpecifier() {
		return this.createdSpecifier;
	}

	@Override
	public String getTitle() {
		return "Create New Product";
	}

	/**
	 * Backslashes become slashes, and slashes are removed only for the character check, so " a\b "
	 * yields "a/b". A '\0' from hasIllegalFileCharacter means no offending character was found;
	 * any other character is named in the error.
	 */
	private String getSpecifier() throws UserVisibleException {
		final String SPEC = this.specifierField.getText().trim().replace("\\", "/");
		final char VIOLATION = FileLibrary.hasIllegalFileCharacter(SPEC.replace("/", ""));
		if (VIOLATION == '\0')
			return SPEC;
		else
			throw new UserVisibleException("Specifier not allowed to have the character '" + VIOLATION + "'");
	}

	/**
	 * Only separators are changed; callers trim before or after.
	 */
	static String resolveFilePath(String raw) {
		return raw.replace("\\", "/");
	}

	private String getFolderPath() {
		return resolveFilePath(this.folderField.getText().trim());
	}

	/**
	 * These are the only top-level directory names validateFolder accepts, matched exactly and
	 * case-sensitively.
	 */
	private static final String[] CATEGORIES = { "CTR", "FLR", "ITEM", "creature", "maps", "handout", "ManuallySpecified" };

	/**
	 * The folder must have at least one entry. Every top-level entry must be a directory named in
	 * CATEGORIES, and each such directory must list at least one entry. The first violation in
	 * list order throws. For example, a folder holding "maps/a.png" and "notes.txt" fails on
	 * notes.txt.
	 */
	static void validateFolder(final File parentFolder) throws UserVisibleException {
		final List<File> subFiles = FileLibrary.getDirectoryContent(parentFolder, false, null);
		// Plain files and subdirectories are combined so that loose top-level files are caught by
		// the loop below.
		subFiles.addAll(FileLibrary.getDirectorySubdirectories(parentFolder));
		if (subFiles.isEmpty())
			throw new UserVisibleException("Content Folder must not be empty.\n\nPlease choose a parent directory that contains at least one file in at least one of the following Category subdirectories:\n" + ObjectLibrary.formatArray(CATEGORIES, "\n"));

		final Set<String> VALID_CATS = new HashSet<String>();
		for (String cat : CATEGORIES)
			VALID_CATS.add(cat);

		for (File subFile : subFiles) {
			if (subFile.isDirectory()) {
				final String CATEGORY = subFile.getName();
				if (VALID_CATS.contains(CATEGORY)) {
					final List<File> catFiles = FileLibrary.getDirectoryContent(subFile, true, null);
					if (catFiles.isEmpty())
						throw new UserVisibleException("Category '" + CATEGORY + "' is not allowed to be empty.");
				} else
					throw new UserVisibleException("'" + CATEGORY + "' is not a valid Category.\n\nPlease remove it or rename to one of:\n" + ObjectLibrary.formatArray(CATEGORIES, "\n") + '.');
			} else
				throw new UserVisibleException("Only valid directories are allowed at the top level of the Content Folder. Please remove: " + subFile.getAbsolutePath() + '.');
		}
	}

	/**
	 * Packs packDirectory into a temp file and PUTs it to the key's URL with its MD5 in a
	 * Content-MD5 header. It returns the packed file on a successful status so the caller can hash
	 * it again, and throws CommunicationException otherwise. The same stopper is passed to packing
	 * and to the request, so one cancel covers both phases.
	 */
	static File uploadFolder(final DLCContentUploadKey uploadKey, final ProductMetaData metaData, final File packDirectory, final BlockerView blocker, final Stoppable stopper) throws Exception {

		final String uploadURL = uploadKey.getUploadURL();

		final File packedFile = File.createTempFile("dlc2up", "mg");
		// The file is deleted only at JVM exit, not here, because CommitLogic still reads it for
		// the SHA-256 check.
		packedFile.deleteOnExit();

		class ListenerPack extends ProgressAdapter {
			@Override
			public void updateProgress(float progress) {
				blocker.setBanner(ContentMarketplaceWRP.progressMessage("Packing", progress));
			}
		}
		GlavBall.packDirToFile(packDirectory, packedFile, stopper, new ListenerPack());

		final String upMD5 = FileLibrary.md5File(packedFile);

		final HTTPRequest uploadMessage = HTTPRequest.newPutRequest(uploadURL, packedFile, Collections.singletonList(new HTTPHeader("Content-MD5", upMD5)));
		class ListenerUpload extends ProgressAdapter {
			@Override
			public void updateProgress(float progress) {
				blocker.setBanner(ContentMarketplaceWRP.progressMessage("Uploading", progress));
			}
		}
		uploadMessage.setProgressListener(new ListenerUpload());
		// 1000 * 60 * 60 * 8 = 28,800,000 ms, eight hours, which fits in an int.
		uploadMessage.setTimeoutMillis(1000 * 60 * 60 * 8);
		uploadMessage.setStopper(stopper);

		LoggingManager.info(CreateNewProductWRP.class, "Uploading product for fileSpec: " + metaData.getFileSpecifier() + ", to URL: " + uploadURL);

		if (uploadMessage.invoke().hasSuccessfulCode())
			return packedFile;
		else
			throw new CommunicationException("Failed uploading product for fileSpec: " + metaData.getFileSpecifier() + ", to URL: " + uploadURL);
	}

	private class CommitLogic extends BlockerControl {
		private CommitLogic() {
			super(CommitLogic.class.getName(), "Creating...", CreateNewProductWRP.this.blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			// Made before any validation; pause.conclude() is reached only on the path that closes
			// the window.
			final MinPause pause = new MinPause(2000);

			// Cleared on every attempt so a failed retry never exposes an earlier result.
			CreateNewProductWRP.this.createdSpecifier = null;

			try {
				// Validate Specifier
				final String SPEC = getSpecifier();
				if (SPEC.isEmpty()) {
					CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.specifierField);
					throw new UserVisibleException("Please choose a File Specifier");
				}

				// Validate Content Folder
				final String FILE_PATH = getFolderPath().trim();
				if (FILE_PATH.isEmpty()) {
					CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
					throw new UserVisibleException("Please choose a Content Folder");
				}
				final File PARENT_DIRECTORY = new File(FILE_PATH);
				// The file test comes before the directory test so a file path and a missing path
				// get different messages.
				if (PARENT_DIRECTORY.isFile()) {
					CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
					throw new UserVisibleException("Please choose a folder not a file");
				}
				if (!PARENT_DIRECTORY.isDirectory()) {
					CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
					throw new UserVisibleException("Could not find folder: " + PARENT_DIRECTORY.getAbsolutePath());
				}
				try {
					validateFolder(PARENT_DIRECTORY);
				} catch (UserVisibleException uve) {
					// Folder errors focus the field directly, then rethrow so the outer catch
					// shows the message.
					CreateNewProductWRP.this.folderField.requestFocus();
					throw uve;
				}

				// Create Metadata
				final ProductMetaData metaData = new ProductMetaData(SPEC, "Unnamed", "Uncategorized", 0, "", "Anonymous", "", "", CreateNewProductWRP.this.productsArea._company.getId(), D20.VERSION);

				// Procure UploadKey
				final DLCContentUploadKey uploadKey = CreateNewProductWRP.this.services.requestDLCFileUpload(metaData, false);

				// Upload
				final Stoppable uploadStopper = new Stoppable();
				// This cancel button fires the stopper handed to uploadFolder, and the finally
				// below removes it however the upload ends.
				CreateNewProductWRP.this.blocker.setCancelButton(LAF.Button.stopperCancel(uploadStopper));
				File packedFile;
				try {
					packedFile = uploadFolder(uploadKey, metaData, PARENT_DIRECTORY, CreateNewProductWRP.this.blocker, uploadStopper);
				} catch (Stoppable.DeathSignaledException dse) {
					D20LF.Dlg.showInfo(CreateNewProductWRP.this.blocker, "Upload canceled, though the Product may have been created.");
					packedFile = null;
				} catch (Exception e) {
					packedFile = null;
					D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failure during upload", e);
				} finally {
					CreateNewProductWRP.this.blocker.removeCancelButton();
				}

				// Validate Upload
				if (null != packedFile)
					try {
						// The SHA-256 of the same packed bytes is sent with the specifier. A
						// failure here is only shown; creation still completes.
						final String packed256 = FileLibrary.sha256File(packedFile);
						CreateNewProductWRP.this.services.validateDLCFileUpload(SPEC, packed256);
					} catch (Exception e) {
						D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failed to validate uploaded file", e);
					}

				pause.conclude();

				// This also runs after a failed or canceled upload; the value equals SPEC.
				CreateNewProductWRP.this.createdSpecifier = metaData.getFileSpecifier();
				CreateNewProductWRP.this.canceled = false;
				disposeWindow();

			} catch (ProductExistsException pee) {
				// The window stays open so the user can pick another specifier.
				D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "There is already Content using this Specifier.  Please edit it instead.");
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, uve);
			} catch (Exception e) {
				D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failed to create Content", e);
			}
		}
	}

	/**
	 * Fills the folder field with the absolute path of the chosen directory; cancelling the
	 * chooser leaves the field unchanged.
	 */
	private class PathAction extends AbstractAction {
		PathAction() {
			super("Path");
			putValue(SHORT_DESCRIPTION, "Opens a file chooser to browse to the Content Folder");
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				final File chosen = FileChooserFactory.showBasicOpenDirectoryChooser(CreateNewProductWRP.this.blocker, null);
				CreateNewProductWRP.this.folderField.setText(chosen.getAbsolutePath());
			} catch (UserCancelledException uce) {
				// User-canceled 
			}
		}
	};
}
