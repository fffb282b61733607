/*
 * Runs a downloaded-content import on a background blocker thread, copying the chosen entries of
 * an unpacked GlavBall into the open campaign. work drives the sequence: an optional rules
 * disclaimer and backup, then encrypted RES images, then plain rule files, then creature, map and
 * handout packages, then a RES rescan and an optional delete of the downloaded container. Each
 * step picks its entries from contentKeys by key prefix through filterKeys and reports on the
 * shared blocker view through updateProgress. Library consoles are refreshed later on the Swing
 * event thread through invokeLater, and an exception in any step ends the run with one error
 * dialog.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.MessageWithCheckboxWRPFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.calsatro.res.server.ResWiring;
import com.calsatro.util.CryptPacket;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

final class ImportDownloadedContentLogic extends BlockerControl {
	private final DM dm;
	private final GlavBall ball;
	/**
	 * Keys of the entries chosen for import; each import step takes its own subset of them by
	 * prefix.
	 */
	private final Set<String> contentKeys;
	/**
	 * May be null; when set, this file is deleted after the import steps and the gump is
	 * refreshed.
	 */
	private final File containerFile;
	/**
	 * Supplies the parent for the rules disclaimer dialog and is refreshed once the container file
	 * is deleted.
	 */
	private final DownloadedContentGump gump;

	ImportDownloadedContentLogic(DM dm, GlavBall ball, Set<String> contentKeys, final File containerFile, DownloadedContentGump gump) {
		// Uses the application-wide blocker view, the same view the library extraction calls
		// receive later.
		super(ImportDownloadedContentLogic.class.getName(), "Importing...", dm.accessAppBlockerView(), false);
		this.dm = dm;
		this.ball = ball;
		this.contentKeys = contentKeys;
		this.containerFile = containerFile;
		this.gump = gump;

		setBlockDelay(0);

		// Called last so every field is assigned before work can run.
		startThread();
	}

	@Override
	protected void work() {
		final BlockerView view = getBlockerView();
		try {
			boolean importedSomething = false;

			// Rule files replace the campaign's rules, so the user must accept the disclaimer
			// before anything is written; cancelling returns with nothing imported.
			boolean hasManuallySpecified = hasManuallySpecified();
			if (hasManuallySpecified) {
				BackupControl licenseControl = new BackupControl();
				MGOKCancelReadyPanel panel = MessageWithCheckboxWRPFactory.buildOKCancel(licenseControl);
				panel.buildDialog(gump.blocker()).setVisible(true);
				LoggingManager.debug(ImportDownloadedContentLogic.class, "Done with rules backup dlg");
				if (panel.isCancelled())
					return;
				if (licenseControl.checkboxSelected)     // backup if True
					backupRules();
			}

			// Image resources go first, each encrypted into the campaign RES folder; their results
			// never set importedSomething, so an image-only import does not open the library
			// frame.
			importRes("CTR", view);
			importRes("ITEM", view);
			importRes("FLR", view);

			// Runs after the optional backup, so the zip holds the rules as they were before being
			// overwritten.
			importManualRules();

			// Only creature, map and handout imports count toward importedSomething, which decides
			// whether the library frame is brought forward at the end.
			if (importCreatures()) importedSomething = true;
			if (importMaps()) importedSomething = true;
			if (importHandouts()) importedSomething = true;

			view.updateMessage("Refreshing...");
			try {
				// The rescan lets the resource store pick up the files written above; if it fails,
				// the failure is logged and the import still completes.
				this.dm.accessRES().scanAllForChanges();
			} catch (IOException ex) {
				LoggingManager.severe(Console_MapLibrary.class, "Failed to refresh res", ex);
			}
			this.dm.recognizeResourceRefresh();

			// MinPause keeps the delete message on screen for at least 1000 ms.
			if (null != containerFile) {
				MinPause pauseForDeleteMessage = new MinPause(1000);
				view.updateMessage("Deleting container file...");
				deleteContainerFile();
				pauseForDeleteMessage.conclude();
			}

			view.updateMessage("Import complete.");
			SwingSafe.providePause(1250);

			dm.triggerHint("marketplace_successful_import", dm.accessFrame());

			if (importedSomething)
				showMainFrame();
		} catch (OutOfMemoryError e) {
			D20LF.Dlg.showError(dm.accessFrame(), new D20LF.OOM(e));
		} catch (Exception e) {
			D20LF.Dlg.showError(dm.accessFrame(), "Failure during import.", e);
		}
	}

	/**
	 * Brings the library frame forward on the Swing event thread, because work runs on the
	 * blocker's thread.
	 */
	private void showMainFrame() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dm.accessMenu().accessLibrary().accessFrame().demandSelf();
			}
		});
	}

	/**
	 * Deletes the downloaded container and refreshes the gump; a failure is shown in a dialog but
	 * does not stop the import from completing. Its own 750 ms minimum pause runs inside the 1000
	 * ms one set up in work.
	 */
	private void deleteContainerFile() {
		MinPause minPause = new MinPause(750);
		dm.accessAppBlockerView().updateMessage("Deleting packaging file...");
		try {
			FileLibrary.deleteOrThrow(containerFile);
			gump.refresh();
		} catch (Exception e) {
			D20LF.Dlg.showError(dm.accessFrame(), "Failed to delete: " + containerFile.getAbsolutePath(), e);
		}
		minPause.conclude();
	}


	/**
	 * Builds the blocker message from a 1-based index: while currentIndex is at most the list size
	 * it reads as in progress, and calling with size + 1 after the loop gives the finished
	 * wording. For three creature keys, index 2 gives "Importing 2/3 Creatures..." and index 4
	 * gives "Imported 3 Creatures."; a single key gives "Map" without the plural s.
	 */
	private void updateProgress(Collection<?> options, int currentIndex, String word) {
		StringBuilder sb = new StringBuilder("Import");
		int size = options.size();
		boolean inProgress = currentIndex <= size;
		if (inProgress) sb.append("ing ").append(currentIndex).append('/');
		else sb.append("ed ");
		sb.append(size).append(' ').append(word);
		if (size != 1)
			sb.append('s');
		sb.append(inProgress ? "..." : ".");
		getBlockerView().updateMessage(sb.toString());
	}

	/**
	 * @return True if entities were imported.
	 */
	private boolean importRes(final String prefix, BlockerView view) throws Exception {
		// The empty case returns before the campaign folder or the DLC key is read.
		List<String> keys = filterKeys(prefix);
		if (keys.isEmpty())
			return false;

		long startedAt = System.currentTimeMillis();

		File resDir = dm.accessCampaignConcrete().getRES();
		// The DLC key is the password each RES file is encrypted with.
		String pw = dm.getDLCKey();

		String typeTitle = ImportableContent.formatRES(prefix);

		int index = 1;
		for (String resKey : keys) {
			updateProgress(keys, index++, typeTitle);

			// Each entry is read fully into memory, so a very large entry can raise the
			// OutOfMemoryError handled in work.
			byte[] buffer = ball.unpackToMemory(resKey);

			// The stored name is the key plus the encrypted-file extension, and it must stay
			// inside the RES folder.
			File resFile = resolveInside(resDir, resKey + CryptUtil.addExtension());

			FileLibrary.ensurePathExists(resFile);
			CryptUtil.encrypt(buffer, resFile, pw);
		}

		// index is now size + 1, which switches updateProgress to the finished wording.
		updateProgress(keys, index, typeTitle);

		pauseForMinimum(startedAt);

		return true;
	}

	/**
	 * Holds the blocker until at least 1500 ms have passed since msStarted, so a fast step still
	 * shows its last message.
	 */
	private static void pauseForMinimum(long msStarted) {
		SwingLibrary.provideMinimumPause(msStarted, 1500);
	}

	/**
	 * Resolves name under baseDir and compares canonical paths, so a key that leads outside the
	 * folder through .. or links is refused. The trailing separator matters: for base /c/RES a
	 * target /c/RES2/a would otherwise pass startsWith, and a name like ../x resolves to /c/x and
	 * throws IOException.
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix))
			throw new IOException("Entry is outside of " + basePath + ": " + name);
		return target;
	}

	/**
	 * @return True if any content key starts with 'ManuallySpecified'
	 */
	private boolean hasManuallySpecified() {
		List manuallyList = filterKeys("ManuallySpecified");
		return !manuallyList.isEmpty();
	}

	/**
	 * Writes the 'ManuallySpecified' rule files unencrypted into the campaign's RES folder.
	 */
	private void importManualRules() throws Exception {
		List manuallyList = filterKeys("ManuallySpecified");
		if (manuallyList.isEmpty())
			return;

		long startedAt = System.currentTimeMillis();

		String typeTitle = ImportableContent.formatRules("ManuallySpecified");

		File campaignRES = dm.accessCampaignConcrete().getRES();

		int index = 1;
		for (Object oName : manuallyList) {
			updateProgress(manuallyList, index++, typeTitle);
			String resKey = (String) oName;
			byte[] buffer = ball.unpackToMemory(resKey);
			// The key is used as the relative path, so entries keep their ManuallySpecified folder
			// and land in the folder that backupRules zips.
			File target = resolveInside(campaignRES, resKey);
			FileLibrary.ensurePathExists(target);
			FileLibrary.writeDataToFile(buffer, target);
		}
		updateProgress(manuallyList, index, typeTitle);

		pauseForMinimum(startedAt);
	}

	/**
	 * Backup Rules (if selected) to a Zip
	 */
	private void backupRules() throws Exception {
		// Keeps the backup message up for at least 1500 ms.
		MinPause minPause = new MinPause(1500);
		LoggingManager.debug(ImportDownloadedContentLogic.class, "Backing up Rules...");
		getBlockerView().updateMessage("Backing up Rules...");

		File campaignRES = dm.accessCampaignConcrete().getRES();

		SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
		// The name carries a yyMMddHHmmss timestamp, so backups made in different seconds get
		// distinct files in the RES root.
		String backupTarget = campaignRES + File.separator + "RulesBackup_" + fmt.format(new Date(System.currentTimeMillis())) + ".zip";

		File zippedRulesFile = new File(backupTarget);
		// Only the ManuallySpecified folder under RES is archived, which is where
		// importManualRules writes.
		File rulesDir = new File(campaignRES, "ManuallySpecified");

		FileLibrary.ZipUtil.addDirectoryToArchive(zippedRulesFile, rulesDir, true);

		minPause.conclude();
	}

	/**
	 * @return True if creatures were imported.
	 */
	private boolean importCreatures() throws Exception {
		// Only .d20_ctr entries are imported; other keys with the creature prefix are logged and
		// skipped but still counted in the progress.
		List<String> keys = filterKeys("creature");
		if (keys.isEmpty())
			return false;

		long startedAt = System.currentTimeMillis();

		CryptPacket packet = dm.getCryptPacket();
		String typeTitle = ImportableContent.formatLibrary("creature");

		int index = 1;
		for (String resKey : keys) {
			updateProgress(keys, index++, typeTitle);

			if (resKey.endsWith(".d20_ctr")) {
				try {
					byte[] buffer = ball.unpackToMemory(resKey);
					// Each creature entry is itself a nested GlavBall package.
					GlavBall ctrBall = new GlavBall(buffer);

					// Category entities inside the package are imported into RES first, and the
					// returned wiring is passed on to creature extraction.
					ResWiring wrp = dm.accessRES().importCategoryEntities(ctrBall, packet, true);

					Console_CreatureLibrary.extractCreaturesFromBall(dm, dm.accessAppBlockerView(), ctrBall, wrp, true);
				} catch (Exception e) {
					// Wrapping with the key lets the dialog in work name the entry; this stops the
					// remaining creatures and every later step.
					throw new Exception("Failed to import: " + resKey, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + resKey);
			}
		}
		updateProgress(keys, index, typeTitle);

		pauseForMinimum(startedAt);

		// The refresh runs on the event thread and only when the console's view is valid.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_CreatureLibrary library = dm.accessMenu().accessLibrary().accessConsole(Console_CreatureLibrary.class);
				if (library.isViewValid())
					library.refresh();
			}
		});
		return true;
	}

	/**
	 * @return True if maps were imported.
	 */
	private boolean importMaps() throws Exception {
		// Same flow as importCreatures for .d20_map packages, except that the final refresh goes
		// through Console_MapLibrary.peek without a validity check.
		List<String> mapPaths = filterKeys("maps");
		if (mapPaths.isEmpty())
			return false;

		long startedAt = System.currentTimeMillis();

		String typeTitle = ImportableContent.formatLibrary("maps");

		int index = 1;
		CryptPacket packet = dm.getCryptPacket();
		for (String resKey : mapPaths) {
			updateProgress(mapPaths, index++, typeTitle);
			if (resKey.endsWith(".d20_map")) {
				try {
					byte[] buffer = ball.unpackToMemory(resKey);
					GlavBall mapBall = new GlavBall(buffer);

					ResWiring wrp = dm.accessRES().importCategoryEntities(mapBall, packet, true);

					Console_MapLibrary.extractMapsFromBall(dm, dm.accessAppBlockerView(), mapBall, wrp, true);
				} catch (Exception e) {
					throw new Exception("Failed to import: " + resKey, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + resKey);
			}
		}
		updateProgress(mapPaths, index, typeTitle);

		pauseForMinimum(startedAt);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_MapLibrary.peek(dm).refresh();
			}
		});

		return true;
	}

	/**
	 * @return True if handouts were imported.
	 */
	private boolean importHandouts() throws Exception {
		List<String> hPaths = filterKeys("handout");
		if (hPaths.isEmpty())
			return false;

		long startedAt = System.currentTimeMillis();

		String typeTitle = ImportableContent.formatLibrary("handout");

		int index = 1;

		for (String resKey : hPaths) {
			updateProgress(hPaths, index++, typeTitle);
			if (resKey.endsWith(".d20_handout")) {
				try {
					byte[] buffer = ball.unpackToMemory(resKey);
					GlavBall handoutBall = new GlavBall(buffer);

					// Handout packages go straight to extraction, with no importCategoryEntities
					// step or wiring.
					Console_HandoutLibrary.extractHandoutsFromBall(dm, dm.accessAppBlockerView(), handoutBall, true);
				} catch (Exception e) {
					throw new Exception("Failed to import: " + resKey, e);
				}
			} else {
				LoggingManager.warn(ImportDownloadedContentLogic.class, "Unexpected entry: " + resKey);
			}
		}
		updateProgress(hPaths, index, typeTitle);

		pauseForMinimum(startedAt);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Console_HandoutLibrary library = dm.accessMenu().accessLibrary().accessConsole(Console_HandoutLibrary.class);
				if (library.isViewValid())
					library.refresh();
			}
		});

		return true;
	}

	/**
	 * A plain startsWith match in the set's iteration order; a key only has to begin with the
	 * prefix to be included.
	 */
	private List<String> filterKeys(String typePrefix) {
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : contentKeys) {
			if (key.startsWith(typePrefix)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Supplies the text and checkbox of the rules disclaimer and records the checkbox decision for
	 * work to read after the dialog closes.
	 */
	private static class BackupControl
			implements MessageWithCheckboxWRPFactory.Control {

		/**
		 * Holds the last decision reported through recognizeSelected.
		 */
		private boolean checkboxSelected = false;

		@Override
		public String getTitle() {
			return "Import Rules Disclaimer";
		}

		@Override
		public String getMessage() {
			return "You are about to import new Rules in to your Campaign." +
					" You must restart d20Pro for the changes to be applied." +
					" Any Players must disconnect and then wait to reconnect once you have restarted the Campaign." +
					" It is recommended that you back up your Campaign first before importing new Rules.\n\n" + // Add extra line-break for text formatting.
					"Click OK to replace the selected Rules for this Campaign.\n\n" + // Add extra line-break for text formatting.
					"Then restart d20Pro once the import is complete.";
		}
		@Override
		public Dimension getMessageSize() {
			// Fixed size of the message area.
			return new Dimension(400, 180);
		}

		@Override
		public String getCheckboxText() {
			return "Backup Campaign Rules";
		}

		@Override
		public boolean isCheckboxSelected() {
			return true; // Backup is on by default.
		}

		@Override
		public void recognizeSelected(boolean yesNo) {
			LoggingManager.debug(ImportDownloadedContentLogic.class, "Recognizing decision: " + yesNo);
			this.checkboxSelected = yesNo;
		}

		@Override
		public boolean isModal() {
			// Modal, so setVisible in work blocks until the user answers, and work can read
			// isCancelled and the checkbox right after.
			return true;
		}
	}
}
