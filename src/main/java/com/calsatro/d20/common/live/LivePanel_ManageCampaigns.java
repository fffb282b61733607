/*
 * Lets the judge pick, create, delete and activate campaigns, each one a subfolder of the campaign
 * folder that defineCampaignFolder resolves. initialize loads those subfolders as
 * CampaignBootstrap_DM objects along with the remembered active campaign. On the Swing thread it
 * then fills the table, newest activity first, and reselects the remembered campaign. Activating
 * writes the selection to campaignMemory.dat inside the campaign folder and returns to the judge
 * panel, and loadActiveCampaign reads that same file back. Deleting and activating run as
 * BlockerControl work, and every table refresh goes through updateTable.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

final class LivePanel_ManageCampaigns extends LivePanel_Abstract {

	/**
	 * Panel shown again by backToJudge after cancel or after a successful activation.
	 */
	private final LivePanel_LaunchJudge judge;

	/**
	 * Assigned in buildContent after the selection and mouse listeners are registered; they only
	 * dereference it when events fire, by which time it is set.
	 */
	private LivePanelOKCancelConstruct okCancelPanel;

	private MultiSortTable campaignTable;

	private CampaignTableModel campaignTableModel;

	private JButton deleteButton;

	/**
	 * Default pattern and locale of SimpleDateFormat; used only by formatLastActive for the Last
	 * Active column.
	 */
	private final SimpleDateFormat dateFormat;

	LivePanel_ManageCampaigns(LivePanel_LaunchJudge parent) {
		this.judge = parent;

		this.dateFormat = new SimpleDateFormat();
	}

	@Override
	protected JComponent buildContent() {
		campaignTable = LAF.Table.common();
		campaignTableModel = new CampaignTableModel();
		campaignTable.setModel(campaignTableModel);
		campaignTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		campaignTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a selection gesture are skipped so the buttons update
				// once per final selection.
				if (e.getValueIsAdjusting())
					return;

				// OK (activate) and Delete are enabled only while a row is selected;
				// getSelectedModelRow reports -1 when none is.
				boolean isActive = campaignTable.getSelectedModelRow() != -1;
				okCancelPanel.setEnabledOK(isActive);

				deleteButton.setEnabled(isActive);
			}
		});
		campaignTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// A double click on a row acts as pressing OK, which runs ActivateCampaignAction.
				if (e.getClickCount() == 2)
					okCancelPanel.pressOK();
			}
		});
		campaignTable.addKeyListener(new KeyPressedAdapter() {

			@Override
			public void pressedDelete() {
				// Routed through the button so the Delete key gets the same confirmation dialog as
				// a click.
				deleteButton.doClick();
			}
		});

		// Adjust column widths
		TableColumnModel columns = campaignTable.getColumnModel();
		// Column 0 is Campaign Name, per declareColumns.
		columns.getColumn(0).setPreferredWidth(190);

		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		content.add(buildButtonPanel(), BorderLayout.NORTH);
		content.add(LAF.Area.sPane(campaignTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

		okCancelPanel = new LivePanelOKCancelConstruct(
				"Manage Campaigns",
				content,
				new ActivateCampaignAction(),
				new CancelAction(),
				new LivePanelOKCancelConstruct.MaxRealEstateControl());

		// Starts disabled because the table has no selection yet; the selection listener turns it
		// on.
		okCancelPanel.setEnabledOK(false);

		return okCancelPanel;
	}

	private JComponent buildButtonPanel() {
		JComponent buttonPanel = buildContent_South();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
		buttonPanel.add(LAF.Button.common(new CreateCampaignAction()));
		buttonPanel.add(deleteButton = LAF.Button.common(new DeleteCampaignAction()));
		return buttonPanel;
	}

	/**
	 * Returns judge/campaigns unless judge/campaign.override is a file with at least one line. In
	 * that case the first line names a base folder and its campaigns subfolder is used, e.g. a
	 * line D:\games becomes D:/games/campaigns. Any failure while reading the override or
	 * preparing its folder is logged as a warning and falls back to the default.
	 */
	static File defineCampaignFolder() {
		File campaignFolder = null;
		try {
			File controlFolder = new File("judge/campaign.override");
			if (controlFolder.isFile()) {
				String[] lines = FileLibrary.readLinesFromFile(controlFolder, '#');
				if (lines.length > 0) {
					// Backslashes become forward slashes so a path written with backslashes is
					// still split into folder names.
					String overrideName = lines[0].replace('\\', '/');
					File overrideFolder = new File(overrideName, "campaigns");
					LoggingManager.info(LivePanel_ManageCampaigns.class, "Campaign folder override: " + overrideFolder.getAbsolutePath());
					File touch = new File(overrideFolder, "touch");
					// The override is adopted only after this path preparation succeeds; an
					// exception here leaves campaignFolder null and the default is used.
					FileLibrary.ensurePathExists(touch);
					campaignFolder = overrideFolder;
				}
			}
		} catch (Exception e) {
			LoggingManager.warn(LivePanel_ManageCampaigns.class, "Exception considering campaign override", e);
		}
		if (null == campaignFolder) {
			// failed to find override, use default
			campaignFolder = new File("judge/campaigns");
		}
		return campaignFolder;
	}

	/**
	 * The memory lives inside whichever campaign folder is in effect, so changing the override
	 * also changes which memory file is read and written.
	 */
	private static File campaignMemoryFile() {
		File folder = defineCampaignFolder();
		return new File(folder, "campaignMemory.dat");
	}

	/**
	 * Each subdirectory of the campaign folder becomes one bootstrap, with no other filtering. The
	 * folder path is ensured first so a fresh install yields an empty list rather than an error.
	 * Any failure is wrapped as a UserVisibleException for display.
	 */
	private List<CampaignBootstrap_DM> loadCampaignBootstraps() throws UserVisibleException {
		try {
			List<CampaignBootstrap_DM> bootstraps = new ArrayList<>();
			File campaignFolder = defineCampaignFolder();
			FileLibrary.ensurePathExists(new File(campaignFolder, "touch"));
			List<File> children = FileLibrary.getDirectorySubdirectories(campaignFolder);
			for (File child : children) {
				CampaignBootstrap_DM bootstrap = new CampaignBootstrap_DM(child);
				bootstraps.add(bootstrap);
			}
			return bootstraps;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to find Campaigns", e);
		}
	}

	/**
	 * OK action of the panel: activates whatever row is currently selected.
	 */
	private class ActivateCampaignAction extends AbstractAction {
		private ActivateCampaignAction() {
			super();
			putValue(Action.SHORT_DESCRIPTION,
					"Activates the selected Campaign. If this button is disabled please select a Campaign, creating one if needed.");
		}

		public void actionPerformed(ActionEvent e) {
			new ActivateCampaignLogic();
		}
	}

	private class CreateCampaignAction extends AbstractAction {
		private CreateCampaignAction() {
			super("Create Campaign...");
			putValue(Action.SHORT_DESCRIPTION, "Creates a brand new Campaign.");
		}

		public void actionPerformed(ActionEvent e) {
			// The dialog performs the creation, and on cancel nothing changes. Otherwise the table
			// is reloaded from disk so the new folder appears. The new campaign is selected and
			// then activated at once, which returns to the judge panel.
			CreateCampaignWRP createCampaignWRP = new CreateCampaignWRP();
			createCampaignWRP.showDialog(accessContent());

			if (createCampaignWRP.isCancelled())
				return;

			try {
				List<CampaignBootstrap_DM> catalog = loadCampaignBootstraps();
				updateTable(catalog);

				CampaignBootstrap_DM createdCampaign = createCampaignWRP.peekCampaign();
				selectCampaign(createdCampaign);

				new ActivateCampaignLogic();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}

		}
	}

	private class DeleteCampaignAction extends AbstractAction {
		DeleteCampaignAction() {
			super("Delete");

			// Stays disabled until the selection listener sees a selected row.
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Throws "Please select a Campaign" when nothing is selected, which is shown as an
				// error dialog below.
				CampaignBootstrap_DM selectedCampaign = selectedCampaign();
				String message = "You are about to permanently delete the Campaign:\n"
						+ selectedCampaign + "\n\nThis action CANNOT be undone. Are you sure?";
				if (D20LF.Dlg.showConfirmation(accessContent(), message)) {
					new DeleteCampaignLogic(selectedCampaign);
				}
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}
		}

		private class DeleteCampaignLogic extends BlockerControl {
			private final CampaignBootstrap_DM campaign;

			DeleteCampaignLogic(CampaignBootstrap_DM targetCampaign) {
				super(DeleteCampaignLogic.class, "Deleting Campaign...",
						accessWRP().accessBlockable());

				this.campaign = targetCampaign;

				setBlockDelay(0);
				startThread();
			}

			@Override
			protected void work() {
				try {
					File root = this.campaign.getRoot();
					MinPause pause = MinPause.quick();
					LoggingManager.info(LivePanel_ManageCampaigns.class, "Deleting Campaign: " + root.getAbsolutePath());
					// Removes the campaign's whole root folder tree from disk; nothing is kept,
					// matching the "CANNOT be undone" warning.
					FileLibrary.deleteEntireTree(root);
					pause.conclude();
					// The catalog is reloaded here in work(), while the model change itself is
					// posted to the Swing event thread with invokeLater.
					final List<CampaignBootstrap_DM> catalog = loadCampaignBootstraps();
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							try {
								updateTable(catalog);
							} catch (UserVisibleException uve) {
								D20LF.Dlg.showError(accessContent(), uve);
							}
						}
					});

				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(accessContent(), uve);
				} catch (Exception e) {
					D20LF.Dlg.showError(accessContent(), "A problem was encountered while deleting the Campaign", e);
				}
			}
		}
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super();
			putValue(Action.SHORT_DESCRIPTION, "Cancel");
		}

		public void actionPerformed(ActionEvent e) {
			backToJudge();
		}
	}

	/**
	 * Rows come from the list assigned here, which updateTable clears and refills in place rather
	 * than replacing.
	 */
	private class CampaignTableModel extends AbstractTableModelBackedByList<CampaignTableModelRow> {
		CampaignTableModel() {
			assignList(new ArrayList<CampaignTableModelRow>());
		}


		public Object resolveValue(CampaignTableModelRow row, int column) {
			return switch (column) {
				case 0 -> row.campaign.accessCampaignName();
				// Column 1 is Last Active; any other column index yields "?".
				case 1 -> formatLastActive(row);
				default -> "?";
			};
		}

		@Override
		public String[] declareColumns() {
			return new String[]{
					"Campaign Name",
					"Last Active",
			};
		}
	}

	/**
	 * Pairs a campaign with its last activity time, read once when the row is built.
	 */
	private static class CampaignTableModelRow {
		private final CampaignBootstrap_DM campaign;
		private final long lastActive;

		CampaignTableModelRow(CampaignBootstrap_DM catalog) {
			this.campaign = catalog;

			// -1 means the game-state file is missing or the lookup failed; formatLastActive shows
			// it as Inactive, and the comparator places it after any real timestamp.
			long lastActive = -1;
			try {
				File gameState = this.campaign.getGameState();
				if (gameState.isFile()) {
					lastActive = gameState.lastModified();
				}
			} catch (Exception e) {
				LoggingManager.warn(CampaignTableModelRow.class, "Failed to determine last modified", e);
			}
			this.lastActive = lastActive;
		}
	}

	/**
	 * Sorts by lastActive descending, then by campaign name ascending. Example: a at 100 and b at
	 * 200 give diff 100, so 1 is returned and a sorts after b. Equal times fall through to the
	 * name comparison.
	 */
	private static class CampaignTableModelRowComparator implements Comparator<CampaignTableModelRow> {
		public int compare(CampaignTableModelRow a, CampaignTableModelRow b) {
			// We WANT the NEWEST on TOP!

			long diff = b.lastActive - a.lastActive;
			if (diff > 0)
				return 1;
			else if (diff < 0)
				return -1;

			return a.campaign.accessCampaignName().compareTo(b.campaign.accessCampaignName());
		}
	}

	@Override
	protected void initialize() {
		// Loaded before the catalog; a null result (memory file missing or invalid) only means no
		// row is preselected.
		final CampaignBootstrap_DM activeCampaign = loadActiveCampaign();
		try {
			final List<CampaignBootstrap_DM> catalog = loadCampaignBootstraps();
			// Only the table fill and selection are handed to SwingSafe.runWait; the disk reads
			// above happen on the calling thread.
			SwingSafe.runWait(new SafeRunnable("LivePanel_ManageCampaigns.initialize") {
				@Override
				protected void safeRun() {
					try {
						updateTable(catalog);

						if (null != activeCampaign)
							selectCampaign(activeCampaign);
					} catch (UserVisibleException uve) {
						D20LF.Dlg.showError(accessContent(), "Failed to update table", uve);
					}
				}
			});
		} catch (UserVisibleException uve) {
			// If the catalog cannot be read, the panel is left at once for the judge panel.
			D20LF.Dlg.showError(accessContent(), uve);
			backToJudge();
		}
	}

	/**
	 * Each row reads its game-state modification time when built, so every refresh re-reads each
	 * campaign's file. The sorted rows then replace the model's contents, and the data-changed
	 * event redraws the table.
	 */
	private void updateTable(List<CampaignBootstrap_DM> catalog) throws UserVisibleException {
		List<CampaignTableModelRow> remodeledList = new ArrayList<CampaignTableModelRow>(catalog.size());
		for (CampaignBootstrap_DM bootstrap : catalog) {
			CampaignTableModelRow row = new CampaignTableModelRow(bootstrap);
			remodeledList.add(row);
		}
		Collections.sort(remodeledList, new CampaignTableModelRowComparator());

		List<CampaignTableModelRow> list = campaignTableModel.accessList();
		list.clear();
		list.addAll(remodeledList);
		campaignTableModel.fireTableDataChanged();
	}

	/**
	 * Returns null when the memory file is absent, cannot be parsed, or names a folder that is no
	 * longer a directory; the latter two are logged as warnings. The remembered value is a folder
	 * name resolved against the current campaign folder.
	 */
	static CampaignBootstrap_DM loadActiveCampaign() {
		CampaignBootstrap_DM bootstrap = null;
		try {
			File memoryF = campaignMemoryFile();
			if (!memoryF.isFile()) {
				LoggingManager.info(LivePanel_ManageCampaigns.class, "Memory file not present: " + memoryF.getAbsolutePath());
				return null;
			}

			// The file holds an XML-serialised CampaignManagementMemory, as written by
			// ActivateCampaignLogic.
			CampaignManagementMemory mem = (CampaignManagementMemory) XML.fromXML(memoryF);

			File campaignFolder = defineCampaignFolder();

			File targetFolder = new File(campaignFolder, mem.getActive());
			if (!targetFolder.isDirectory()) {
				throw new IOException("Remembered active Campaign is not valid: " + targetFolder.getAbsolutePath());
			}

			bootstrap = new CampaignBootstrap_DM(targetFolder);
		} catch (Exception e) {
			LoggingManager.warn(LivePanel_ManageCampaigns.class, "Failed to load determine campaign", e);
		}
		return bootstrap;
	}

	/**
	 * Uses the model row index so it can index the model's list directly.
	 */
	private CampaignBootstrap_DM selectedCampaign() throws UserVisibleException {
		int index = campaignTable.getSelectedModelRow();
		if (-1 == index) {
			throw new UserVisibleException("Please select a Campaign");
		}
		CampaignTableModelRow row = campaignTableModel.accessRow(index);
		return row.campaign;
	}

	/**
	 * Scans from the last row to the first and selects the first match by equals; if nothing
	 * matches, the selection is left unchanged.
	 */
	private void selectCampaign(CampaignBootstrap_DM catalogToSelect) {
		List<CampaignTableModelRow> list = campaignTableModel.accessList();
		for (int i = list.size(); i-- > 0; ) {
			CampaignTableModelRow row = list.get(i);
			if (row.campaign.equals(catalogToSelect)) {
				campaignTable.setSelectedModelRow(i);
				break;
			}
		}
	}

	private class ActivateCampaignLogic extends BlockerControl {

		/**
		 * Created by the OK action and after a campaign is created; the thread starts in the
		 * constructor, so each instance runs once.
		 */
		ActivateCampaignLogic() {
			super(ActivateCampaignLogic.class, "Activating Campaign...", accessWRP().accessBlockable());
			startThread();
		}

		@Override
		protected void work() {
			try {
				CampaignBootstrap_DM selectedCampaign = selectedCampaign();
				// Writing the memory before leaving lets loadActiveCampaign find this campaign
				// next time. If writing fails, the error is shown and the panel stays open.
				XML.toXML(new CampaignManagementMemory(selectedCampaign), campaignMemoryFile());
				backToJudge();
			} catch (Exception e) {
				D20LF.Dlg.showError(accessContent(), "Unable to activate Campaign", e);
			}
		}
	}

	private String formatLastActive(CampaignTableModelRow row) {
		long lastActive = row.lastActive;
		if (lastActive == -1)
			return "Inactive";
		else
			return this.dateFormat.format(new Date(lastActive));
	}

	/**
	 * Swaps the frame back to the judge panel given to the constructor.
	 */
	private void backToJudge() {
		accessWRP().assignPanel(judge);
	}
}
