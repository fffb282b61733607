/*
 * Shows the stored handouts of a DM in a sortable, filterable table and provides actions to
 * create, import, export, broadcast, delete and tune them. The DM supplies the rows through
 * retrieveAllRows. The table model resolves each cell from a StoredHandoutReference and caches
 * that row's two button values. Imports come from the Import dialog or from files dropped on the
 * table area, and both go through importFiles, which unpacks handout entries from each archive on
 * a background task and then refreshes the table. The selection-based actions share one guard
 * against an empty selection, and renames and deletions rebroadcast the list of references held by
 * the table model.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.console.creature.Console_AbstractLibrary;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.table.AbstractTableButtonMouseAdapter;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableClick;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.table.TableColumnModel;

public class Console_HandoutLibrary extends Console_AbstractLibrary<StoredHandoutReference> {
	/**
	 * Passed as the first string argument to the multi-open file dialog, together with the native
	 * filter's extension.
	 */
	private static final String className = Console_HandoutLibrary.class.getName();

	private static final String DELETE_NAME = "Delete";

	public Console_HandoutLibrary(DM impl) {
		super(impl);
	}


	@Override
	public String getName() {
		return "Handout Library";
	}

	/**
	 * Model column indexes. COLUMN_NAMES is indexed by these values, so users (0) and view (1) are
	 * unlabeled button columns, name is 2, module is 3, and the lock icon is the unlabeled column
	 * 4. Changing an index means reordering the array to match.
	 */
	private static class Cols {
		public static final int COL_NAME = 2,
				COL_MODULE = 3,
				COL_USERS = 0,
				COL_ENCRYPTED = 4,
				COL_VIEW = 1;
		private static final String[] COLUMN_NAMES = new String[]{
				"", "", "Name", "Module", ""};
	}

	@Override
	protected MultiSortTable buildContent_Table() {
		MultiSortTable table = D20LF.Tbl.common();

		table.setModel(new HandoutTableModel());
		table.setRowHeight(24);

		// The adapter is constructed only for its effect on the table. Both of its click hooks are
		// empty, so this class adds no row-level click behavior.
		new Mouser(table);

		TableColumnModel columnModel = table.getColumnModel();
		// The two button columns and the lock icon column are capped to narrow widths, which
		// leaves the remaining width to name and module.
		columnModel.getColumn(Cols.COL_USERS).setMaxWidth(24);
		columnModel.getColumn(Cols.COL_VIEW).setMaxWidth(24);
		columnModel.getColumn(Cols.COL_ENCRYPTED).setMaxWidth(16);

		return table;
	}

	private class Mouser extends AbstractTableButtonMouseAdapter {

		private Mouser(MultiSortTable table) {
			super(table);
		}

		@Override
		protected void processNormalClick(TableClick click) {
		}

		@Override
		protected void processRightClick(TableClick click) {
		}
	}

	@Override
	protected void handleTableArea(JComponent area) {
		// Dropped files take the same import path as the Import action. The list is copied into an
		// array because importFiles takes an array.
		new FileDropper(area) {
			@Override
			protected void handleDrop(List<File> fileList) throws Exception {
				File[] fileArray = new File[fileList.size()];
				fileArray = fileList.toArray(fileArray);
				importFiles(fileArray);
			}
		};
	}

	@Override
	protected Action[] buildConsoleActions() {
		// The actions are kept in this order, and the null slots sit between the create, import,
		// export and push group, the delete action, and the tune action.
		Action[] actions = {
				new CreateAction(),
				new ImportAction(),
				new ExportSelectedAction(),
				new BroadcastHandoutsAction(),
				null,
				new DeleteSelectedAction(),
				null,
				new TuneAction()};
		return actions;
	}

	private class CreateAction extends AbstractAction {
		private CreateAction() {
			super("Create");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			BlockerView blocker = accessBlockable();
			new CreateHandoutWRP(accessDM(), blocker)
					.showDialog(blocker);
		}
	}

	private class ImportAction extends AbstractAction {
		private ImportAction() {
			putValue(NAME, "Import");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				DM dm = accessDM();
				FileFilterForExtension filter = new NativeFileFilter();
				// If the dialog throws UserCancelledException, it is caught and ignored, so
				// cancelling the import does nothing.
				File[] files = D20LF.Dlg.showFileMultiOpen(dm, accessBlockable(), className, filter.getExtension(), "Import", filter);
				importFiles(files);
			} catch (UserCancelledException uce) {
			}
		}
	}

	/**
	 * A null or empty array returns before the filter and sorting are reset or any task is
	 * started.
	 */
	private void importFiles(final File[] files) {
		if (null == files || files.length <= 0)
			return;

		this.resetFilterAndSorting();

		// The task starts its own thread in its constructor, so constructing it at the end of this
		// method is the whole launch.
		class ImportTask extends BlockerControl {

			ImportTask() {
				super(ImportTask.class, "Importing...", accessBlockable());
				startThread();
			}

			@Override
			protected void work() {
				List<StoredHandoutReference> importedStuff = new ArrayList<>();

				DM dm = accessDM();
				BlockerView blocker = accessBlockable();
				// Each file is opened as its own archive. If a file fails, an error dialog is
				// shown and the loop moves on to the next file. An OutOfMemoryError gets its own
				// dialog instead of ending the task.
				for (File file : files) {
					blocker.updateMessage("Importing " + file.getName() + "...");

					GlavBall ball = null;
					try {
						ball = new GlavBall(file, 1);

						// Passing false marks every handout imported this way as not encrypted.
						List<StoredHandoutReference> importedHandouts = extractHandoutsFromBall(dm, accessBlockable(), ball, false);
						importedStuff.addAll(importedHandouts);
					} catch (OutOfMemoryError oom) {
						MarketplaceContentLibrary.showOutOfMemoryOnImport(accessBlockable(), oom);
					} catch (Exception e) {
						D20LF.Dlg.showError(accessBlockable(), "Failed to import", e);
					} finally {
						// The archive is closed whether or not extraction succeeded. A failure
						// while closing is only logged.
						if (null != ball)
							try {
								ball.close();
							} catch (Exception e) {
								LoggingManager.warn(Console_HandoutLibrary.class, "Failed to close glavball", e);
							}
					}
				}

				// The table is refreshed once, after all files are processed, so it shows the
				// handouts from every file that imported.
				updateTable();
			}
		}

		new ImportTask();
	}

	/**
	 * Reads only the keys that start with "handout" and end with ".d20_handout". Each one is
	 * parsed from XML into a HandoutTemplate, flagged with isEncrypted, wrapped in a reference,
	 * added to the DM and collected. For example, keys ["handout1.d20_handout", "thumb.png"] yield
	 * one handout. An archive with no keys at all throws. An archive with keys but no matching
	 * entries returns an empty list. A bad entry is logged and shown under errorParent, and the
	 * remaining entries still import.
	 */
	public static ArrayList<StoredHandoutReference> extractHandoutsFromBall(
			DM dm, JComponent errorParent, GlavBall ball, boolean isEncrypted)
			throws UserVisibleException {
		ArrayList<StoredHandoutReference> newHandouts = new ArrayList<>();

		List<String> keys = ball.getFileKeys();
		if (keys.isEmpty())
			throw new UserVisibleException("This file does not appear to be a valid .d20_handout file.");

		for (String key : keys) {
			if (key.startsWith("handout") && key.endsWith(".d20_handout")) {
				try {
					byte[] data = ball.unpackToMemory(key);
					HandoutTemplate handoutTemplate = (HandoutTemplate) XML.fromXML(data);
					handoutTemplate.setEncrypted(isEncrypted);

					StoredHandoutReference reference = new StoredHandoutReference(handoutTemplate);
					dm.addStoredHandout(reference);
					newHandouts.add(reference);
				} catch (Exception e) {
					String message = "Failed to import Handout";
					LoggingManager.severe(Console_HandoutLibrary.class, message, e);
					D20LF.Dlg.showError(errorParent, message);
				}
			}
		}

		return newHandouts;
	}

	/**
	 * The extension must be non-null because equalsIgnoreCase is called on it. "PDF" and "pdf"
	 * both give PDF. Anything else is checked with D20LF.isImageExtension, and an extension that
	 * matches neither yields UNKNOWN with a warning.
	 */
	public static HandoutTemplate.DataType getHandoutType(String extension) {
		if (extension.equalsIgnoreCase("pdf")) {
			LoggingManager.info(Console_HandoutLibrary.class, "Detected PDF handout file");
			return HandoutTemplate.DataType.PDF;
		}
		if (D20LF.isImageExtension(extension)) {
			LoggingManager.info(Console_HandoutLibrary.class, "Detected IMG handout file");
			return HandoutTemplate.DataType.IMG;
		}
		LoggingManager.warn(Console_HandoutLibrary.class, "Detected UNKNOWN handout file");
		return HandoutTemplate.DataType.UNKNOWN;
	}

	/**
	 * Filter for the native handout archive, used by both import and export.
	 */
	private static final class NativeFileFilter extends FileFilterForExtension {
		private NativeFileFilter() {
			super("d20_handout", "Native d20Pro format");
		}
	}

	private class ExportSelectedAction extends AbstractSelectedAction {

		private ExportSelectedAction() {
			putValue(NAME, "Export");
		}

		/**
		 * If any selected row is encrypted, the whole export is refused before the task is
		 * created. Rows are checked from the last selected index down, so for a selection {2, 5},
		 * row 5 is checked first.
		 */
		protected void recognizeSelected(final int[] selected) {
			AbstractTableModelBackedByList peekTableModel = accessTableModel();

			for (int i = selected.length; i > 0; ) {
				int rowCurrent = selected[--i];
				StoredHandoutReference rowData = (StoredHandoutReference) peekTableModel.accessRow(rowCurrent);
				if (rowData.isEncrypted()) {
					D20LF.Dlg.showError(accessBlockable(), "Locked Handouts may not be exported.  Please deselect any Handouts that are protected and try again.");
					return;
				}
			}

			class ExportTask extends ExportSelectedTask<HandoutTemplate, StoredHandoutReference> {

				ExportTask() {
					// The label "Handout", extension "d20_handout" and entry prefix "handout" are
					// the same strings that extractHandoutsFromBall tests keys against.
					super(accessDM(), accessBlockable(),
							selected, "Handout", "d20_handout", "handout");
				}

				@Override
				protected String deriveName(HandoutTemplate t) {
					return t.getName();
				}

				@Override
				protected AbstractTableModelBackedByList peekTableModel() {
					return accessTableModel();
				}

				@Override
				protected boolean hasExportables() {
					return false;
				}

				@Override
				protected void populateExportables(
						List<HandoutTemplate> exportables,
						ResExportables forFile
				) {
					throw new UnsupportedOperationException("N/A");
				}

				@Override
				protected FileFilterForExtension peekFilter() {
					return new NativeFileFilter();
				}
			}

			new ExportTask();
		}
	}

	/**
	 * Sends the references currently in the table model's backing list over the DM's channels.
	 */
	public void updateHandoutsList() {
		ArrayList<StoredHandoutReference> handouts = collectHandoutReferences();

		accessDM().accessChannels().sendHandouts(handouts);

		LoggingManager.info(Console_HandoutLibrary.class, "Broadcasting handouts list.");
	}

	private ArrayList<StoredHandoutReference> collectHandoutReferences() {
		ArrayList<StoredHandoutReference> arrayList = new ArrayList<>();

		// The row count is read once from the backing list, and rows are fetched by index in list
		// order.
		int rowCount = this.accessTableModel().accessList().size();
		for (int rowCounter = 0; rowCounter < rowCount; rowCounter++) {
			StoredHandoutReference reference = (StoredHandoutReference) this.accessTableModel().accessRow(rowCounter);
			arrayList.add(reference);
		}
		return arrayList;
	}

	@Override
	protected List<StoredHandoutReference> retrieveAllRows() throws UserVisibleException {
		return accessDM().accessStoredHandouts();
	}

	@Override
	protected boolean isFilterSurvivor(String filter, StoredHandoutReference reference) {
		// Both the name and the module are upper-cased before the contains test, so the filter
		// must already be upper-case to match. A null module skips only the second test. For
		// example, the filter "MAP" keeps a handout named "Old map", because "OLD MAP" contains
		// it.
		if (reference.getName().toUpperCase().contains(filter))
			return true;
		String module = reference.getModule();
		if (null != module && module.toUpperCase().contains(filter))
			return true;
		return false;
	}

	@Override
	protected Set declareFilterCategories() {
		Set<String> categories = new HashSet<>();
		for (StoredHandoutReference reference : accessRows())
			categories.add(reference.getModule());
		return categories;
	}

	@Override
	public void reap() {
	}

	private class DeleteSelectedAction extends AbstractSelectedAction implements Deleter {
		private DeleteSelectedAction() {
			super();
			putValue(NAME, DELETE_NAME);
		}

		@Override
		protected void recognizeSelected(final int[] selectedRows) {
			if (selectedRows.length > 1) {
				if (D20LF.Dlg.showConfirmation(accessBlockable(), "Delete " + selectedRows.length + " handouts?"))
					new DeleteSelectedHandoutsTask(selectedRows);
			} else {
				AbstractTableModelBackedByList tableModel = accessTableModel();
				StoredHandoutReference sh = (StoredHandoutReference) tableModel.accessRow(selectedRows[0]);
				if (D20LF.Dlg.showConfirmation(
						accessBlockable(),
						"Delete " + sh.getName() + " handout?"))
					new DeleteSelectedHandoutsTask(selectedRows);
			}
		}
	}

	private abstract class AbstractSelectedAction extends AbstractAction {

		@Override
		public final void actionPerformed(ActionEvent ae) {
			int[] selectedRows = accessTable().getSelectedModelRows();
			if (selectedRows.length > 0)
				recognizeSelected(selectedRows);
			else
				D20LF.Dlg.showError(accessBlockable(), "Select one or more handouts in the table and try again");
		}

		protected abstract void recognizeSelected(int[] selectedRows);
	}

	private class BroadcastHandoutsAction extends AbstractAction {
		private BroadcastHandoutsAction() {
			super("Push");

			HTMLTooltip tooltip = new HTMLTooltip();
			tooltip.append("Broadcast all shared Handouts to those who should receive them.");
			tooltip.br().append("This is useful when the Judge is restarting a session or");
			tooltip.br().append("any time Players have closed their handouts");
			this.putValue(Action.SHORT_DESCRIPTION, tooltip.conclude());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			updateHandoutsList();
		}
	}

	private class HandoutTableModel extends AbstractTableModelBackedByList {

		/**
		 * Caches the button cell values of each row
		 */
		private final Map<StoredHandoutReference, RowWrapper> rowWrappers = new HashMap<>();

		@Override
		public String[] declareColumns() {
			return Cols.COLUMN_NAMES;
		}

		@Override
		public Object resolveValue(Object modelValue, int column) {
			StoredHandoutReference ref = (StoredHandoutReference) modelValue;

			// The wrapper is created on the first resolve of any column for a reference and is
			// then reused from the map. This keeps the same button values for that reference
			// across later calls.
			RowWrapper wrapperState = rowWrappers.get(ref);
			if (null == wrapperState) {
				wrapperState = new RowWrapper(ref);
				rowWrappers.put(ref, wrapperState);
			}

			switch (column) {
				case Cols.COL_NAME:
					return ref.getName();
				case Cols.COL_ENCRYPTED:
					// Encrypted handouts show the locked icon and all others show the unlocked
					// icon.
					return ref.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
				case Cols.COL_MODULE:
					String module = ref.getModule();
					// A null module is shown as an empty string.
					return module != null ? module : "";
				case Cols.COL_USERS:
					return wrapperState.usersValue;
				case Cols.COL_VIEW:
					return wrapperState.viewValue;
				default:
					return "";
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only name and module are editable, and edits to them arrive through setValueAt.
			return column == Cols.COL_MODULE
					|| column == Cols.COL_NAME;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// The row index is turned into a reference here, before the task starts, so the
			// background edit works on that reference rather than on a row index.
			StoredHandoutReference ref = (StoredHandoutReference) this.accessRow(row);
			new SetValueTask(ref, aValue, column);
		}

		private class SetValueTask extends BlockerControl {
			private final StoredHandoutReference ref;
			private final Object aValue;
			private final int column;

			private SetValueTask(StoredHandoutReference ref, Object aValue, int column) {
				super("SetValueTask", "Updating...", accessBlockable(), false);
				this.ref = ref;
				this.aValue = aValue;
				this.column = column;
				startThread();
			}

			@Override
			protected void work() {
				try {
					// If accessObject throws, the catch reports the failure before either the
					// reference or its template has been changed.
					ref.accessObject();
					// The value is trimmed, and the same string is written to both the reference
					// and its template before commit(true).
					String sanitized = aValue.toString().trim();
					if (column == Cols.COL_MODULE) {
						ref.setModule(sanitized);
						ref.accessObject().setModule(sanitized);
						ref.commit(true);
						assignCategoriesAndRefereshTable();
					} else if (column == Cols.COL_NAME) {
						ref.setName(sanitized);
						ref.accessObject().setName(sanitized);
						ref.commit(true);
						assignCategoriesAndRefereshTable();
						// A rename also rebroadcasts the list. If a gump for this handout is open
						// on the tabletop, its identifier is renamed and its frame tabs are
						// updated.
						updateHandoutsList();
						HandoutIdentifier id = new HandoutIdentifier(ref);
						TabletopGump gump = accessDM().accessTabletop().retrieveGump(new HandoutGump.Fido(id));
						if (null != gump) {
							HandoutGump hg = (HandoutGump) gump;
							hg.getId().setName(sanitized);

							gump.accessFrame().updateTabs();
						}
					}
				} catch (Exception e) {
					String message = "Failed to update handout";
					LoggingManager.warn(SetValueTask.class, message, e);
					D20LF.Dlg.showError(accessBlockable(), message);
				}
			}
		}

		/**
		 * Holds the users and view button values for one reference. The nested actions read the
		 * reference captured here.
		 */
		private class RowWrapper {

			private final StoredHandoutReference reference;
			private final ButtonizedTableValue usersValue;
			private final ButtonizedTableValue viewValue;

			private RowWrapper(StoredHandoutReference reference) {
				this.reference = reference;

				this.usersValue = new ButtonizedTableValue(LAF.Button.png("users", new UsersHandoutAction()));
				this.viewValue = new ButtonizedTableValue(LAF.Button.png("viewHandout", new ViewHandoutAction()));
			}

			private class ViewHandoutAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent e) {
					DM dm = accessDM();
					HandoutIdentifier id = new HandoutIdentifier(reference);

					TabletopAndGumpView view = dm.accessTabletop();
					// An open gump found by the handout's identifier is reused, and otherwise a
					// new HandoutGump is created. Either one is passed to demandGump.
					TabletopGump gump = view.retrieveGump(new HandoutGump.Fido(id));
					if (null == gump)
						view.demandGump(new HandoutGump(dm, id));
					else
						view.demandGump(gump);
				}
			}

			private class UsersHandoutAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent e) {
					DM dm = accessDM();
					// The share dialog is built with this console and the row's reference and is
					// shown over the DM frame.
					new HandoutLibraryShareView(Console_HandoutLibrary.this, reference)
							.showDialog(dm.accessFrame());
				}
			}
		}
	}

	private class DeleteSelectedHandoutsTask extends BlockerControl {
		private final int[] selectedRows;

		private DeleteSelectedHandoutsTask(int[] selectedRows) {
			super("DeleteSelectedHandoutsTask", "Deleting...", accessBlockable(), false);
			this.selectedRows = selectedRows;
			this.startThread();
		}

		@Override
		protected void work() {
			AbstractTableModelBackedByList tableModel = accessTableModel();
			// Rows are processed from the highest index down, so if a deletion shortens the list,
			// the lower indexes still point at their own rows.
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				final int selected = selectedRows[i];
				StoredHandoutReference sh = (StoredHandoutReference) tableModel.accessRow(selected);

				try {
					// Any open gump for the handout is closed through the event thread before the
					// stored handout is deleted.
					deleteHandout(sh);
					sh.delete();
					updateTable();
					// updateTable posts the table refresh to the event thread; the list, read from
					// the table, is sent after it.
					D20LF.swingSafe(new SafeRunnable("Console_HandoutLibrary.updateHandoutsList") {
						@Override
						public void safeRun() {
							updateHandoutsList();
						}
					}, false);
					LoggingManager.info(DeleteSelectedHandoutsTask.class, "Delete handout.");
				} catch (Exception e) {
					// A failure on one handout is logged and shown by name, and the loop continues
					// with the remaining rows.
					String message = "Failed to delete handout: " + sh.getName();
					LoggingManager.warn(DeleteSelectedHandoutsTask.class, message, e);
					D20LF.Dlg.showError(accessBlockable(), message);
				}
			}
		}

		/**
		 * Closes the tabletop gump for this reference if one is open. The lookup and close run
		 * inside the SafeRunnable passed to swingSafe.
		 */
		private void deleteHandout(final StoredHandoutReference reference) {
			class CloseHandoutGump extends SafeRunnable {
				private CloseHandoutGump() {
					super("Console_HandoutLibrary.deleteDMHandout");
				}

				@Override
				public void safeRun() {
					HandoutIdentifier id = new HandoutIdentifier(reference);

					TabletopAndGumpView view = accessDM().accessTabletop();
					TabletopGump gump = view.retrieveGump(new HandoutGump.Fido(id));
					if (null != gump)
						gump.accessFrame(view).closeGroupedGump(gump);
				}
			}

			D20LF.swingSafe(new CloseHandoutGump(), true);
		}
	}

	/**
	 * Copies the selected references from the table's backing list by model index and passes them
	 * to the tune dialog. This action also serves as the dialog's callback and supplies the
	 * console's blocker.
	 */
	private class TuneAction extends AbstractSelectedAction implements TuneHandoutWRP.Callback {
		TuneAction() {
			putValue(NAME, "Tune...");
			putValue(SHORT_DESCRIPTION, "Various operations like downsampling image handout resolution");
		}

		@Override
		protected void recognizeSelected(int[] selectedRows) {
			List<StoredHandoutReference> rows = new ArrayList<>(selectedRows.length);
			List<StoredHandoutReference> all = accessTableModel().accessList();
			for (int i = 0; i < selectedRows.length; i++)
				rows.add(all.get(selectedRows[i]));

			DM dm = accessDM();
			new TuneHandoutWRP(dm, rows, this)
					.showDialog(accessBlockable());
		}

		@Override
		public BlockerView provideBlocker() {
			return accessBlockable();
		}
	}
}
