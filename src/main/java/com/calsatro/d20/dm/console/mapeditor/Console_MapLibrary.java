/*
 * Keeps a library of stored maps in a filterable, sortable table and lets the user create, import,
 * export, delete, rename, open and switch maps from it. Button actions run on the event thread,
 * and each slow job runs in a BlockerControl subclass that starts its own thread from its
 * constructor. An import, whether from a dropped file or the Import dialog, goes through
 * importFiles, then ImportMapsTask, then extractMapsFromBall and importMap, which adds each map to
 * the stored maps. It then refreshes the table and can open the new maps through ShowMapTask and
 * showMap. The table model caches one edit button per map, and recognizeTableRefreshing empties
 * that cache so the buttons are rebuilt with the current open state.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JPGRepair;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.console.ImageToolsAction;
import com.calsatro.d20.dm.console.creature.Console_AbstractLibrary;
import com.calsatro.d20.dm.console.mapwizard.MapWizardWRP;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.D20PortableExport_Creatures;
import com.calsatro.d20.dm.portable.D20PortableExport_Items;
import com.calsatro.d20.dm.portable.D20PortableExport_Maps;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.DefaultTableButtonMouseAdapter;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.res.server.ResExportables;
import com.calsatro.res.server.ResWiring;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class Console_MapLibrary extends Console_AbstractLibrary<StoredMapReference> {
	private static final Logger LOGGER = Logger.getLogger(Console_MapLibrary.class);
	private static final String CLASS_NAME = "Console_MapLibrary";

	/**
	 * Single model for the library table; its button cache lives as long as this console and is
	 * emptied on every table refresh.
	 */
	private final MapTableModel tableModel = new MapTableModel();

	public Console_MapLibrary(DM dm) {
		super(dm);
	}

	@Override
	protected MultiSortTable buildContent_Table() {
		final MultiSortTable table = D20LF.Tbl.common();
		table.setModel(this.tableModel);
		table.setRowHeight(24);
		// The adapter is built and not stored, so anything it does to the table must happen in its
		// constructor; the override limits it to one click.
		new DefaultTableButtonMouseAdapter(table) {
			@Override
			protected int defineMaxClicks() {
				return 1;
			}
		};
		final TableColumnModel columnModel = table.getColumnModel();
		// The button column is capped at the 24-pixel row height, so the edit button cell stays
		// square.
		columnModel.getColumn(Cols.COL_BUTTON).setMaxWidth(24);
		columnModel.getColumn(Cols.COL_LOCK).setMaxWidth(16);
		return table;
	}

	@Override
	protected void handleTableArea(JComponent componentContainingTable) {
		// Dropped files take the same path as files picked with the Import action.
		new FileDropper(componentContainingTable) {
			@Override
			protected void handleDrop(List<File> files) throws Exception {
				importFiles(files.toArray(new File[files.size()]));
			}
		};
	}

	@Override
	protected Action[] buildConsoleActions() {
		return new Action[] {
				new CreateMapAction(), new ImageToolsAction(accessDM(), "FLR"), new ImportMapAction(), new ExportSelectedAction(),
				null, new DeleteSelectedAction() };
	}

	@Override
	public String getName() {
		return "Map Library";
	}

	@Override
	protected void recognizeTableRefreshing() {
		// Drops every cached edit button so buttonFor rebuilds them; otherwise a button would keep
		// showing a map as open or current after that changed.
		this.tableModel.buttonCache.clear();
	}

	public static void showMap(final DM gm, final StoredMapReference storedMapReference, BlockerView blockerView) {
		// Must run off the event thread, because loading the map object can be slow; only the
		// steps that touch the live game run inside the Swing runnable.
		D20LF.throwIfEventThread();
		try {
			final DMMapModel mapModel = storedMapReference.accessObject(true);
			mapModel.handleLegacyFogOfWar(gm, blockerView);
			D20LF.swingSafe(new SafeRunnable("showMap:" + storedMapReference.getMapName()) {
				@Override
				protected void safeRun() {
					// The reference ID set here is what DemandMapAction later compares against
					// accessIDAsShort to tell whether this map is the current one.
					mapModel.assignUIN();
					mapModel.setReferenceID(storedMapReference.accessIDAsShort());
					gm.accessMaps().addMapToGame(mapModel);
					mapModel.sanityCheck(gm, blockerView);
					// Refreshes the library console so its edit buttons switch to the open or
					// current style for the map just added.
					peek(gm).refresh();
				}
			}, false);
		} catch (Exception e) {
			String msg = "Failed to access Map.";
			// An XMLException is logged and reported as an incompatible file; any other failure is
			// wrapped in a UserVisibleException for the dialog.
			if (e instanceof XMLException) {
				LoggingManager.severe(Console_MapLibrary.class, msg, e);
				msg += "  This file is not compatible with this version of d20Pro.";
				D20LF.Dlg.showError(blockerView, msg);
			} else
				D20LF.Dlg.showError(blockerView, new UserVisibleException(msg, e));
		}
	}

	/**
	 * Builds three exportables from the same map list: the creatures on the maps, the items on the
	 * maps and the maps themselves, each stored under its own category.
	 */
	public static void populateExportablesForMap(List<DMMapModel> maps, ResExportables exportables) {

		D20PortableExport_Creatures creatures = new D20PortableExport_Creatures();
		creatures.addMapCreatures(maps);

		D20PortableExport_Items items = new D20PortableExport_Items();
		items.addMapItems(maps);

		D20PortableExport_Maps exporter = new D20PortableExport_Maps(maps);

		exportables.put(creatures.getCategory(), creatures);
		exportables.put(items.getCategory(), items);
		exportables.put(exporter.getCategory(), exporter);
	}

	private void importFiles(File[] files) {
		// Clears any filter and sort before the import task starts; the task's constructor starts
		// its thread, so nothing more is needed here.
		resetFilterAndSorting();
		new ImportMapsTask(files);
	}

	/**
	 * @return A list of imported StoredMapReferences
	 */
	public static ArrayList<StoredMapReference> extractMapsFromBall(DM dm, JComponent blockable, GlavBall ball, ResWiring wiring,
			boolean isEncrypted) throws UserVisibleException {
		// Maps that fail to import are reported in a dialog and skipped, so the returned list
		// holds only the references that were actually added.
		ArrayList<StoredMapReference> ret = new ArrayList<StoredMapReference>();

		List<String> keys = ball.getFileKeys();
		// A ball with no file keys at all is rejected outright, with a hint to use Create for
		// plain image files.
		if (keys.isEmpty())
			throw new UserVisibleException(
					"This file does not appear to be a valid .d20_map file.  If you are starting with an image file, please click Create instead.");

		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// Only keys that start with "maps" and end with ".d20_map" are imported, so other
			// entries are ignored: for keys "maps/a.d20_map", "images/x.png" and "maps/b.d20_map"
			// there are two import attempts.
			if (key.startsWith("maps") && key.endsWith(".d20_map")) {
				try {
					final StoredMapReference storedMapReference = importMap(dm, ball, key, wiring, isEncrypted);
					ret.add(storedMapReference);
				} catch (Exception e) {
					D20LF.Dlg.showError(blockable, new UserVisibleException("Failed to import Map", e));
				}
			}
		}

		return ret;
	}

	private static StoredMapReference importMap(DM dm, GlavBall ball, String fileKey, ResWiring wiring, boolean isEncrypted)
			throws Exception {
		// The unpacked XML must deserialize to a DMMapModel; any other type fails the cast and
		// becomes that map's import error.
		final DMMapModel mapObject = (DMMapModel) XML.fromXML(ball.unpackToMemory(fileKey));
		// The flags are ORed, so an import can lock a map but never unlock one: a caller passing
		// false for a model that is already encrypted still gives true.
		mapObject.setEncrypted(isEncrypted || mapObject.isEncrypted());

		// The map is rewired before its reference is built and stored, so the stored reference
		// points at the resources of this import.
		mapObject.rewire(wiring);

		final StoredMapReference storedRef = new StoredMapReference(mapObject);
		dm.addStoredMap(storedRef);
		return storedRef;
	}

	@Override
	public void reap() {
	}

	@Override
	protected List<StoredMapReference> retrieveAllRows() throws UserVisibleException {
		// Rows come straight from the stored maps list, so everything that edits that list shows
		// up on the next table update.
		return accessDM().accessStoredMaps();
	}

	@Override
	protected boolean isFilterSurvivor(String patternUpperCase, StoredMapReference row) {
		// Case-insensitive substring match on the name or the module name; the pattern has to be
		// upper case already, because only the row values are upper-cased here. For example,
		// "CAVE" matches the map "Crystal Caves".
		if (row.getMapName().toUpperCase().contains(patternUpperCase))
			return true;
		if (row.getMapModuleName().toUpperCase().contains(patternUpperCase))
			return true;

		return false;
	}

	@Override
	protected Set<String> declareFilterCategories() {
		// Categories are the distinct module names of the current rows; the HashSet merges
		// duplicates and gives no order.
		final Set<String> categories = new HashSet<String>();
		final List rows = accessRows();
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			StoredMapReference row = (StoredMapReference) iter.next();
			categories.add(row.getMapModuleName());
		}
		return categories;
	}

	private class MapTableModel extends AbstractTableModelBackedByList {
		/**
		 * One button value per map reference, built lazily by buttonFor and thrown away on each
		 * table refresh.
		 */
		private final Map<StoredMapReference, ButtonizedTableValue> buttonCache = new HashMap<StoredMapReference, ButtonizedTableValue>();

		@Override
		public String[] declareColumns() {
			return Cols.COLUMNS;
		}

		private ButtonizedTableValue buttonFor(StoredMapReference row) {
			ButtonizedTableValue btv = this.buttonCache.get(row);
			if (null == btv) {
				DMManyMapView maps = accessDM().accessMaps();
				final boolean mapCurrent = maps.isMapCurrent(row);
				final boolean isOpen = maps.isMapOpen(row);

				final JButton edit;
				// Three button states: the current map and an open map both get DemandMapAction,
				// in different styles, and a map that is not open gets OpenMapAction, which loads
				// it from the library.
				if (mapCurrent)
					edit = LAF.Button.editActive(new DemandMapAction(row));
				else if (isOpen)
					edit = LAF.Button.editOpen(new DemandMapAction(row));
				else
					edit = LAF.Button.edit(new OpenMapAction(row));

				btv = new ButtonizedTableValue(edit);

				this.buttonCache.put(row, btv);
			}
			return btv;
		}

		/**
		 * Maps model columns to values through Cols: the lock column gives a locked or unlocked
		 * image, and any other column index gives an empty string.
		 */
		public Object resolveValue(Object row, int column) {
			final StoredMapReference repRow = (StoredMapReference) row;
			switch (column) {
			case Cols.COL_BUTTON:
				return buttonFor(repRow);
			case Cols.COL_NAME:
				return repRow.getMapName();
			case Cols.COL_MODULE:
				return repRow.getMapModuleName();
			case Cols.COL_LOCK:
				return repRow.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
			}
			return "";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the name and module cells can be edited; the button and lock columns are
			// display only.
			return columnIndex == Cols.COL_MODULE || columnIndex == Cols.COL_NAME;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int col) {
			final StoredMapReference ref = (StoredMapReference) accessRow(rowIndex);

			final DMManyMapView maps = accessDM().accessMaps();
			final boolean isOpen = maps.isMapOpen(ref);

			// Renaming an open map also saves it, so the user must confirm; declining leaves the
			// cell and the map unchanged.
			if (isOpen)
				if (!D20LF.Dlg.showConfirmation(accessBlockable(),
						"Updating the Name or Module of an open Map will also save the Map. Continue?"))
					return;

			// The change is applied on a background thread, because loading and committing the map
			// can be slow.
			new SetValueTask(ref, aValue, col, isOpen);
		}

		private String trimmedText(Object source) {
			// Surrounding whitespace is removed, so "  Keep " is saved as "Keep".
			return source.toString().trim();
		}

		private class SetValueTask extends BlockerControl {
			private final StoredMapReference ref;
			private final Object aValue;
			private final int col;
			private final boolean isOpen;

			private SetValueTask(StoredMapReference ref, Object aValue, int col, boolean isOpen) {
				super("SetValueTask", "Updating...", accessBlockable(), false);
				this.ref = ref;
				this.aValue = aValue;
				this.col = col;
				this.isOpen = isOpen;
				startThread();
			}

			private DMMapModel loadModel() throws Exception {
				// An open map is edited in its live in-game model, so the change reaches the game;
				// a closed map is loaded from storage.
				if (this.isOpen)
					return accessDM().accessMaps().accessMap(this.ref);
				else
					return this.ref.accessObject(true);
			}

			@Override
			protected void work() {
				try {
					final DMMapModel model = loadModel();
					// Both fields are always written, the edited one from the new value and the
					// other from the reference. Setting the module of map "Keep" to "Act 2" gives
					// name "Keep" and module "Act 2".
					if (this.col == Cols.COL_NAME) {
						model.setName(trimmedText(this.aValue));
						model.setModuleName(this.ref.getMapModuleName());
					} else if (this.col == Cols.COL_MODULE) {
						final String newModule = trimmedText(this.aValue);
						model.setName(this.ref.getMapName());
						model.setModuleName(newModule);
					}
					// Order matters: the reference takes the edited model, the map view is
					// updated, the reference is committed to storage, and only then are categories
					// and table rebuilt, since a module change can add or remove a category.
					this.ref.assignMap(model);
					accessDM().accessMaps().updateMap(this.ref);
					this.ref.commit(true);
					assignCategoriesAndRefereshTable();
				} catch (Exception e) {
					String msg = "Failed to update Map";
					LoggingManager.warn(SetValueTask.class, msg, e);
					D20LF.Dlg.showError(accessBlockable(), msg);
				}
			}
		}
	}

	/**
	 * The index constants must match positions in COLUMNS; the two empty headers belong to the
	 * button column and the lock column.
	 */
	private static class Cols {
		private static final int COL_BUTTON = 0;
		private static final int COL_NAME = 1;
		private static final int COL_MODULE = 2;
		private static final int COL_LOCK = 3;

		private static final String[] COLUMNS = { "", "Map Name", "Module", "" };
	}

	private class OpenMapAction extends AbstractAction {
		private final StoredMapReference viewable;

		private OpenMapAction(StoredMapReference viewable) {
			super();
			this.putValue(SHORT_DESCRIPTION, "Open: " + viewable.getMapName());
			this.viewable = viewable;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs in a ShowMapTask because showMap refuses to run on the event thread.
			new ShowMapTask(this.viewable);
		}
	}

	private class DemandMapAction extends AbstractAction {
		private final StoredMapReference viewable;

		DemandMapAction(StoredMapReference viewable) {
			super();

			this.putValue(Action.SHORT_DESCRIPTION, "Demand: " + viewable.getMapName());
			this.viewable = viewable;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final Short mapID = this.viewable.accessIDAsShort();
			DMManyMapView maps = accessDM().accessMaps();
			final DMMapModel currentMap = maps.accessCurrentMap();
			// Acts as a toggle: clicking the current map closes it, and clicking any other open
			// map asks the map view to bring it forward.
			if (null != currentMap && currentMap.getReferenceID().equals(mapID))
				maps.closeMap(mapID);
			else
				maps.demandMap(this.viewable);
		}
	}

	private class ShowMapTask extends BlockerControl {
		private final List<StoredMapReference> references;

		/**
		 * Shows each reference in list order on one background thread; showMap reports its own
		 * failures, so one bad map does not stop the ones after it.
		 */
		private ShowMapTask(List<StoredMapReference> references) {
			super("ShowMapTask", "Showing...", accessBlockable(), false);
			this.references = references;
			startThread();
		}

		private ShowMapTask(StoredMapReference reference) {
			this(Collections.singletonList(reference));
		}

		@Override
		protected void work() {
			final DM gm = accessDM();
			for (StoredMapReference ref : this.references) {
				showMap(gm, ref, accessBlockable());
			}
		}
	}

	private class CreateMapAction extends AbstractAction {
		private CreateMapAction() {
			super("Create");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final DM gm = accessDM();
			resetFilterAndSorting();
			new MapWizardWRP(gm).showFrame();
		}
	}

	public static Console_MapLibrary peek(DM gm) {
		// Finds the console instance registered in the library menu; the static showMap uses it to
		// refresh the table.
		return gm.accessMenu().accessLibrary().accessConsole(Console_MapLibrary.class);
	}

	private class ImportMapsTask extends BlockerControl {
		private final File[] files;
		/**
		 * Stays null until the user ticks the repeat box; from then on it holds that Yes or No
		 * answer for the rest of this task's files. With three files and Yes plus repeat chosen
		 * for the first, the other two open without asking.
		 */
		private Boolean repeatChoice;

		private ImportMapsTask(File[] files) {
			super(ImportMapsTask.class, "Importing...", accessBlockable());
			this.files = files;
			this.repeatChoice = null;
			startThread();
		}

		@Override
		protected void work() {
			BlockerView blockable = accessBlockable();

			for (File file : this.files) {
				blockable.updateMessage("Importing " + file.getName() + "...");

				// A legacy file is converted only if the user agrees; declining, or a failed
				// conversion, skips just that file, and success replaces it with the converted
				// file for the rest of the loop.
				if (isLegacy(file)) {
					if (!D20LF.Dlg.showConfirmation(getBlockerView(),
							"This file appears to be a legacy d20Pro Map.  Attempt to convert it?"))
						continue;
					else {
						blockable.updateMessage("Converting legacy Map...");
						try {
							file = convertZipToGlavBall(file);
						} catch (Exception e) {
							String msg = "Failed to convert legacy Map";
							LoggingManager.warn(ImportMapsTask.class, msg, e);
							D20LF.Dlg.showError(blockable, msg, e);
							continue;
						}
					}
				}

				final List<StoredMapReference> importedMaps = new ArrayList<StoredMapReference>();

				GlavBall ball = null;
				try {
					ball = new GlavBall(file, 1);

					final DM gm = accessDM();
					final CryptPacket defaultPacket = gm.getCryptPacket();

					blockable.updateMessage("Importing images...");

					// Resources are imported before the maps, so the returned wiring can be used
					// by JPGRepair and then by each map's rewire in extractMapsFromBall.
					final ResWiring wiring = accessDM().accessRES().importCategoryEntities(ball, defaultPacket, false);
					JPGRepair.repairImages(gm, wiring);

					blockable.updateMessage("Importing data...");

					// False is passed for encryption, so a map imported here is locked only if its
					// own model is already marked encrypted.
					final List<StoredMapReference> freshMaps = extractMapsFromBall(gm, blockable, ball, wiring, false);
					importedMaps.addAll(freshMaps);
				} catch (OutOfMemoryError oom) {
					MarketplaceContentLibrary.showOutOfMemoryOnImport(blockable, oom);
				} catch (Exception e) {
					D20LF.Dlg.showError(accessBlockable(), "Failed to import Map", e);
				} finally {
					// The ball is closed whether or not the import worked; a failure to close is
					// only logged.
					if (null != ball)
						try {
							ball.close();
						} catch (Exception e) {
							LoggingManager.warn(Console_MapLibrary.class, "Failed to close glavball", e);
						}
				}

				// The resource rescan and refresh run even after a failed import, so whatever did
				// get imported is still picked up.
				blockable.updateMessage("Refreshing...");
				final DM dm = accessDM();
				try {
					dm.accessRES().scanAllForChanges();
				} catch (IOException e) {
					LoggingManager.severe(Console_MapLibrary.class, "Failed to refresh res", e);
				}
				dm.recognizeResourceRefresh();

				// runWait blocks this background thread until the table update and the dialog are
				// done, so repeatChoice is set before the next file is handled.
				SwingSafe.runWait(new SafeRunnable("ImportMapsTask.apply") {
					@Override
					protected void safeRun() {
						updateTable();

						// No prompt appears when nothing was imported from this file.
						if (!importedMaps.isEmpty()) {

							final boolean automaticallyOpen;
							if (null == ImportMapsTask.this.repeatChoice) {
								MapImportCompleteWRP wrp = new MapImportCompleteWRP(importedMaps);
								wrp.showDialog(accessBlockable());
								automaticallyOpen = wrp.isYesPressed();
								if (wrp.repeatCheck.isSelected())
									ImportMapsTask.this.repeatChoice = automaticallyOpen;
							} else {
								automaticallyOpen = ImportMapsTask.this.repeatChoice;
							}

							if (automaticallyOpen)
								new ShowMapTask(importedMaps);
						}
					}
				});
			}
		}
	}

	private static class MapImportCompleteWRP extends D20LF.Dlg.ConfirmDialog {
		private JCheckBox repeatCheck;

		public MapImportCompleteWRP(List<StoredMapReference> importedMaps) {
			super(buildMessage(importedMaps));
		}

		@Override
		protected JComponent buildContent(String message) {
			this.repeatCheck = LAF.Check.dialog("Repeat for any remaining Maps");

			JComponent parent = LAF.Area.clear(new BorderLayout(0, 8));
			parent.add(super.buildContent(message));
			parent.add(this.repeatCheck, BorderLayout.SOUTH);
			return parent;
		}

		private static String buildMessage(List<StoredMapReference> importedMaps) {
			// Names a single map and counts several: one map "Keep" gives "Open 'Keep' now?", and
			// three maps give "Open 3 imported Maps now?".
			StringBuilder sb = new StringBuilder("Map import is complete.\n\nOpen ");
			int imported = importedMaps.size();
			if (imported == 1) {
				sb.append('\'').append(importedMaps.get(0).getMapName()).append('\'');
			} else {
				sb.append(Integer.toString(imported) + " imported Maps");
			}
			sb.append(" now?");
			return sb.toString();
		}

		@Override
		public String getTitle() {
			return "Map Import";
		}
	}

	private class ImportMapAction extends AbstractAction {
		private ImportMapAction() {
			super("Import");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				final DM dm = accessDM();

				FileFilterForExtension filter = new NativeFileFilter();

				// Cancelling throws UserCancelledException, which is caught and ignored, and a
				// null or empty result also does nothing.
				final File[] files = D20LF.Dlg.showFileMultiOpen(dm, accessBlockable(), CLASS_NAME,
						filter.getExtension(), "Import", filter);
				if (null != files && files.length > 0)
					importFiles(files);
			} catch (UserCancelledException uce) {
			}
		}
	}

	private static final class NativeFileFilter extends FileFilterForExtension {
		private NativeFileFilter() {
			// The extension is given without a dot.
			super(NATIVE_EXTENSION, "Native d20Pro format");
		}
	}

	private class ExportSelectedAction extends AbstractSelectedAction {
		private ExportSelectedAction() {
			super();
			this.putValue(NAME, "Export");
		}

		@Override
		protected void recognizeSelected(final int[] selected) {
			final AbstractTableModelBackedByList tableModel = accessTableModel();
			int selectedAreOpen = 0;
			int i;

			// Open maps are collected by name, so a selected map counts as open when any open map
			// has the same name.
			final Set<String> openMaps = new HashSet<String>();
			final DMManyMapView map = accessDM().accessMaps();
			for (DMMapModel m : map.accessOpenMaps())
				openMaps.add(m.getName());

			// Walks the selection from the end; one locked map among the selection cancels the
			// whole export with an error.
			for (i = selected.length; i-- > 0;) {
				StoredMapReference m = (StoredMapReference) tableModel.accessRow(selected[i]);
				if (m.isEncrypted()) {
					D20LF.Dlg.showError(accessBlockable(),
							"Locked Maps may not be exported.  Please deselect any Maps that are protected and try again.");
					return;
				}
				if (openMaps.contains(m.getMapName()))
					selectedAreOpen++;
			}

			if (selectedAreOpen > 0) {
				// Singular and plural are worded apart: a count of 1 gives "1 selected Map is",
				// and 2 gives "2 selected Maps are".
				final String msg = Integer.toString(selectedAreOpen) + " selected Map"
						+ (selectedAreOpen == 1 ? " is" : "s are") + " currently open. Maps that are open are independent from "
						+ "the original in the Library.";
				final String msgQ = msg + " You must close a Map and click OK to overwrite what is in the Library to export "
						+ "those changes. Do you wish to continue exporting without saving your latest changes?";
				if (!D20LF.Dlg.showConfirmation(accessBlockable(), msgQ))
					return;
			}

			new ExportSelectedMapsTask(selected);
		}
	}

	private class ExportSelectedMapsTask extends ExportSelectedTask<DMMapModel, StoredMapReference> {
		private ExportSelectedMapsTask(int[] selected) {
			// Hands the base export task the row indices, the label "Map", the native extension
			// and "maps"; populateExportables reuses the static helper, so the export contents are
			// defined in one place.
			super(accessDM(), accessBlockable(), selected, "Map", NATIVE_EXTENSION, "maps");
		}

		@Override
		protected String deriveName(DMMapModel exportable) {
			return exportable.getName();
		}

		@Override
		protected AbstractTableModelBackedByList peekTableModel() {
			return accessTableModel();
		}

		@Override
		protected void populateExportables(List<DMMapModel> maps, ResExportables exportables) {
			populateExportablesForMap(maps, exportables);
		}

		@Override
		protected FileFilterForExtension peekFilter() {
			return new NativeFileFilter();
		}

		@Override
		protected boolean hasExportables() {
			return true;
		}
	}

	private class DeleteSelectedAction extends AbstractSelectedAction implements Deleter {

		private DeleteSelectedAction() {
			super();
			this.putValue(NAME, "Delete");
		}

		@Override
		protected void recognizeSelected(int[] selected) {

			// Confirms once for the whole selection, showing the count when several maps are
			// selected and the map's name when only one is.
			if (selected.length > 1) {
				if (D20LF.Dlg.showConfirmation(accessBlockable(), "Delete " + selected.length + " Maps?"))
					new DeleteSelectedMapsTask(selected);
			} else {
				final StoredMapReference viewable = (StoredMapReference) accessTableModel().accessRow(selected[0]);
				if (D20LF.Dlg.showConfirmation(accessBlockable(), "Delete " + viewable.getMapName() + " Map?"))
					new DeleteSelectedMapsTask(selected);
			}
		}
	}

	private class DeleteSelectedMapsTask extends BlockerControl {
		private final int[] rows;

		private DeleteSelectedMapsTask(int[] rows) {
			super("DeleteSelectedMapsTask", "Deleting...", accessBlockable(), false);
			this.rows = rows;
			startThread();
		}

		@Override
		protected void work() {
			final AbstractTableModelBackedByList tableModel = accessTableModel();
			final DMManyMapView maps = accessDM().accessMaps();

			// Rows are model indices taken when the action fired; they are all read before the
			// single updateTable at the end, so deletions earlier in the loop do not move them.
			for (int i = 0; i < this.rows.length; i++) {
				final StoredMapReference viewable = (StoredMapReference) tableModel.accessRow(this.rows[i]);
				// An open map is skipped with a notice rather than deleted, and a failed delete is
				// logged and shown; in both cases the loop goes on to the next row.
				if (maps.isMapOpen(viewable)) {
					D20LF.Dlg.showInfo(accessBlockable(),
							viewable.getMapName() + " is open." + "\nPlease close this Map first and then delete it.");
					continue;
				}

				try {
					viewable.delete();
				} catch (Exception e) {
					final String msg = "Failed to delete Map: " + viewable.getMapName();
					LoggingManager.warn(DeleteSelectedMapsTask.class, msg, e);
					D20LF.Dlg.showError(accessBlockable(), msg);
				}
			}

			updateTable();
		}
	}

	private abstract class AbstractSelectedAction extends AbstractAction {

		@Override
		public final void actionPerformed(ActionEvent e) {
			// Uses model row indices, not view indices, so rows resolve correctly under sorting
			// and filtering.
			final int[] selectedRows = accessTable().getSelectedModelRows();
			final int max = defineMaxSelectable();

			// The selection must hold at least one row and at most defineMaxSelectable rows; the
			// "just 1" message appears only when that limit is 1.
			if (selectedRows.length < 1 || selectedRows.length > max) {
				if (1 == max)
					D20LF.Dlg.showError(accessBlockable(), "Select just 1 Map in the table and try again.");
				else
					D20LF.Dlg.showError(accessBlockable(), "Select one or more Maps in the table and try again.");
			} else {
				recognizeSelected(selectedRows);
			}
		}

		protected int defineMaxSelectable() {
			// No limit by default; neither action here overrides it, so for both only an empty
			// selection is refused.
			return Integer.MAX_VALUE;
		}

		protected abstract void recognizeSelected(int[] selectedModelRows);
	}

	/**
	 * The native map extension, used by the import filter and the export task.
	 */
	private static final String NATIVE_EXTENSION = "d20_map";
}
