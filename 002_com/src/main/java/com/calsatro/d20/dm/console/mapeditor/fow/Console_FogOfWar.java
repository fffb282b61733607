/*
 * Builds the judge's Fog of War console: a tabbed mode area next to a filterable, multi-select
 * table of the current map's fog polygons, with check boxes for snapping, hiding the mask and
 * hiding negative space. The constructor creates the fog instrument, gives it to the DM and
 * listens to its polygon selection. The table listens back, and the shared selectionCascade flag
 * stops an update from either side echoing to the other. refreshTable reloads rows from the
 * current map: it clears the selection when the map object changes and otherwise keeps sort order
 * and selection. The "easyFOW" preference chooses between an easy-mode panel and the full split
 * pane.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.dm.console.creature.FilterWriter;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.fow.EasyMode;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.map.instrument.fow.ModeBase;
import com.calsatro.d20.dm.map.instrument.fow.PolySelection;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.DefaultTableButtonMouseAdapter;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Console_FogOfWar extends Console_Abstract_Game implements MapDependent {
	private final DM dm;
	
	/**
	 * Package-visible so ModeArea can read the instrument's modes and current mode directly.
	 */
	final MapInstrument_FogOfWar _instrument;

	private FogOfWarTableModel tableModel;
	private MultiSortTable table;

	private JComponent tablePane;
	private final D20FilterMVC filter;
	
	private final FilterWriter filterWriter;

	// Shared guard so table and instrument selection updates don't echo back and forth
	private boolean selectionCascade = false;

	/**
	 * True only while refreshTable loads rows. TableToMapSelector still pushes the selection then,
	 * but does not reactivate the instrument or take focus.
	 */
	private boolean refreshing = false;
	/**
	 * The map the table last showed, compared by identity so that switching maps drops the old
	 * selection instead of trying to keep it.
	 */
	private DMMapModel lastMap = null;

	private JSplitPane splitPane;

	public Console_FogOfWar(DM dm) {
		this.dm = dm;

		_instrument = new MapInstrument_FogOfWar(dm, this);
		dm.pokeFowInstrument(_instrument);
		_instrument.accessSelection().addChangeListener(new InstrumentListener());

		// The same class object is passed to both the filter builder and the writer, pairing the
		// two.
		@SuppressWarnings("rawtypes") final Class consoleClass = Console_FogOfWar.class;
		filter = FilterWriter.buildFilter(dm, consoleClass);
		filterWriter = new FilterWriter(dm, consoleClass, filter, "FoW");

		registerHotKey();
	}

	public MapInstrument_FogOfWar getInstrument() {
		return this._instrument;
	}

	private void registerHotKey() {
		// The hot key flips mask display on the map view. The check box is labelled "Hide", so it
		// is set to the inverse of the returned shown state.
		dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_FOW) {
			@Override
			protected void trigger() {
				final DMMapView view = dm.accessMapViewNative();
				final boolean toggledTo = view.toggleShowMask();
				// visibleCheck stays null until buildTablePane has run, and the hot key can fire
				// before the console is ever shown.
				if (null != visibleCheck) {
					visibleCheck.setSelected(!toggledTo);
				}
			}
			
		});
	}

	@Override
	public String getName() {
		return "Fog of War";
	}

	private JCheckBox snapCheck;
	private JCheckBox visibleCheck;
	private JCheckBox negativeCheck;
	
	private JComponent contentPanel;
	
	private ModeArea modeArea;

	@Override
	protected JComponent buildContent_Initial() {
		modeArea = new ModeArea(this);
		
		splitPane = LAF.Area.split(true, modeArea, buildTablePane());
		// Initial divider position of 150 pixels between the mode tabs and the table pane.
		splitPane.setDividerLocation(150);
		
		contentPanel = PanelFactory.newClearPanel();
		establishContent();
		
		return contentPanel;
	}


	/**
	 * Fills contentPanel according to the "easyFOW" preference. Easy mode wraps the mode area's
	 * map controls and adds a button that turns the preference off, saves it and calls this method
	 * again to show the split pane. Both branches reuse the existing modeArea and splitPane, so
	 * their state survives the switch.
	 */
	public void establishContent() {
		contentPanel.removeAll();
		
		if(dm.accessPreferences().accessBoolean("easyFOW")) {
			JComponent clear = LAF.Area.clear();
			clear.setBorder(D20LF.Brdr.padded(4));
			clear.add(EasyMode.wrap(modeArea.peekMapControlArea()));
			
			@SuppressWarnings("serial")
			class LeaveEasyAction extends AbstractAction {
				LeaveEasyAction(){
					super("Enable Advanced Fog of War");
				}
				@Override
				public void actionPerformed(ActionEvent e) {
					((D20PreferencesModel_DM)dm.accessPreferences()).assignBoolean(
							"easyFOW", false);
					dm.savePreferences();
					
					establishContent();
				}
			}
			LeaveEasyAction leaveAction = new LeaveEasyAction();
			clear.add(LAF.Button.common(leaveAction), BorderLayout.SOUTH);
			contentPanel.add(clear);
		}
		else
			contentPanel.add(splitPane);
		
		// The children are swapped while the panel may already be on screen, so layout and paint
		// must be redone by hand.
		contentPanel.validate();
		contentPanel.repaint();
	}


	private JComponent buildTablePane() {
		this.tableModel = new FogOfWarTableModel(dm);

		this.table = LAF.Table.common();
		this.table.setRowHeight(24);
		this.table.setModel(this.tableModel);
		{
			TableColumnModel tcm = this.table.getColumnModel();
			// Counts down over every column index. Only the visibility and lock icon columns are
			// capped at 20 pixels; the name and group columns keep their default widths.
			for (int i = FogOfWarTableModel.C.ALL.length; i-- > 0;) {
				switch (i) {
				case FogOfWarTableModel.C.VIZ:
				case FogOfWarTableModel.C.LOCK:
					tcm.getColumn(i).setMaxWidth(20);
					break;
				}
			}
		}

		this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		this.table.addKeyListener(new Typer());
		
		// negativeCheck must be set before refreshTable, which ends with syncNegativeCheck and
		// reads it.
		JCheckBox backfill = LAF.Check.common(new ToggleNegativeAction());
		this.negativeCheck = backfill;
		
		// The first fill runs before the selection listener is attached, so loading rows pushes
		// nothing to the instrument.
		refreshTable();

		this.table.getSelectionModel().addListSelectionListener(new TableToMapSelector());

		// The adapter is created only for its effect on the table; no reference is kept. It allows
		// at most one click.
		new DefaultTableButtonMouseAdapter(this.table) {
			@Override
			protected int defineMaxClicks() {
				return 1;
			}
		};

		JCheckBox snapCheck = LAF.Check.common(new ToggleSnapAction());
		snapCheck.setSelected(this._instrument.peekSnapping());
		this.snapCheck = snapCheck;

		JCheckBox visibleCheck = LAF.Check.common(new ToggleVisibleAction());
		{
			final DMMapView view = dm.accessMapViewNative();
			final boolean showMask = view.isMaskShown();
			// Inverted because the box reads "Hide Fog of War" while the view reports whether the
			// mask is shown.
			visibleCheck.setSelected(!showMask);
		}
		this.visibleCheck = visibleCheck;

		JComponent southSplit = LAF.Area.clear(new GridLayout(1,2,2,0));
		southSplit.add(snapCheck);
		southSplit.add(visibleCheck);

		JComponent secondSplit = LAF.Area.clear(new BorderLayout(0,1));
		secondSplit.setBorder(D20LF.Brdr.padded(0,2,0,2));
		secondSplit.add(southSplit, BorderLayout.NORTH);
		secondSplit.add(backfill, BorderLayout.SOUTH);
		syncNegativeCheck();

		JComponent topAndMiddle = LAF.Area.clear();
		topAndMiddle.add(this.filter.buildView(), BorderLayout.NORTH);
		topAndMiddle.add(LAF.Area.sPane(this.table), BorderLayout.CENTER);
		topAndMiddle.add(secondSplit, BorderLayout.SOUTH);

		tablePane = topAndMiddle;
		this.filter.addChangeListener(new FilterWatcher());

		return tablePane;
	}
	
	private void syncNegativeCheck() {
		final DMMapView view = this.dm.accessMapViewNative();
		final DMMapModel map = (DMMapModel) view.accessMap();
		// With no map loaded the box shows unchecked, and map is never dereferenced.
		final boolean hide = view.hasMap() ? map.isHideNegativeSpace() : false;
		this.negativeCheck.setSelected(hide);
	}

	public void pokeSnapping(boolean snapping) {
		snapCheck.setSelected(snapping);
	}

	@Override
	public void refresh() {
		refreshTable();
	}

	/**
	 * With no filter, returns the input list itself. Otherwise it keeps polygons whose name or
	 * group contains the filter, ignoring case. For example, filter "door" keeps "North Door" and
	 * anything in group "Doors".
	 */
	private List<Polygon> filterPolygons(List<Polygon> polys) {
		if (!this.filter.hasFilter()) {
			return polys;
		}

		String filter = this.filter.getFilter().toUpperCase();
		List<Polygon> filtered = new LinkedList<>();
		for (Polygon poly : polys) {
			if (matches(filter, poly)) {
				filtered.add(poly);
			}
		}

		return filtered;
	}

	private static boolean matches(String filter, Polygon poly) {
		return poly.getName().toUpperCase().contains(filter) || poly.getGroup().toUpperCase().contains(filter);
	}

	/**
	 * Does nothing until the table exists. The filtered polygons are copied into a new ArrayList
	 * for the model; with no current map the table gets an empty list.
	 */
	public void refreshTable() {
		if (null == this.table) {
			return;
		}

		final DMMapModel map = this.dm.accessMaps().accessCurrentMap();
		
		final List<Polygon> items;
		if( null != map )
			items = new ArrayList<>(filterPolygons(map.getFOWPolygons()));
		else
			items = Collections.emptyList();

		// refreshing is reset in finally so that a failure while loading rows cannot leave the
		// table selector stuck skipping instrument activation.
		this.refreshing = true;
		try {
			// A different map, including a change to or from null, clears the instrument selection
			// and replaces every row. The same map keeps the user's sort order and selected rows.
			if (this.lastMap != map) {
				this.lastMap = map;
				this._instrument.clearSelection();
				this.tableModel.assignList(items);
			} else {
				new LAF.Table.OrderAndSelectionRetainer(this.table, this.tableModel).conclude(items);
			}
		} finally {
			this.refreshing = false;
		}
		this.filterWriter.restart();
		
		syncNegativeCheck();
	}

	void assignInstrument() {
		this._instrument.assignSelf();
	}

	@Override
	public void activate() {
		// Installs or removes the fog instrument on the map console, then dirties the map buffer
		// and repaints so the map redraws for the new state.
		this.dm.accessMapConsoleView().assignInstrument(this._instrument);
		refreshMapView();
	}

	@Override
	public void deactivate() {
		this.dm.accessMapConsoleView().dismissCurrentInstrument(this._instrument);
		refreshMapView();
	}

	private void refreshMapView() {
		final GenericMapView view = this.dm.accessMapView();
		view.makeBufferDirty();
		view.repaint();
	}

	public void reactToInstrumentCancel() {
		this.table.clearSelection();
	}

	@Override
	public void reap() {
	}

	/**
	 * Approves at once when "confirmPolygonDelete" is off. The message names the polygon for one,
	 * or gives the count otherwise; three selected gives "Delete 3 Polygons?".
	 */
	public boolean confirmDelete(Component source, List<Polygon> selection) {
		if( !this.dm.accessPreferences().accessBoolean("confirmPolygonDelete") )
			return true;
		
		int size = selection.size();
		String msg = (size == 1) ? ("Delete Polygon: " + selection.get(0).getName()) : ("Delete " + size + " Polygons");
		
		return D20LF.Dlg.showConfirmation(source, msg+'?');
	}

	/**
	 * The table model and mode area exist only after the content is built, hence the null checks.
	 */
	public void recognizeMapChanged(GenericMapView source) {
		if(null != this.tableModel)
			refreshTable();
		
		if(null != modeArea)
			modeArea.recognizeMapChanged(source);
	}

	/**
	 * Selects the tab matching the mode without feeding the change back to the instrument.
	 */
	public void setMode(ModeBase mode) {
		this.modeArea.setMode(mode);
	}



	private class Typer extends KeyPressedAdapter {
		@Override
		public void pressedDelete() {
			// The Delete key in the table deletes through the instrument, which holds the
			// selection.
			Console_FogOfWar.this._instrument.deleteSelectedPolygons();
		}
	}

	private class FilterWatcher implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Failures are logged rather than thrown back into the filter's change notification.
			try {
				refreshTable();
			} catch (Exception exception) {
				LoggingManager.severe(FilterWatcher.class, "Failed to refreshTable", exception);
			}
		}
	}

	@SuppressWarnings("serial")
	private class ToggleSnapAction extends AbstractAction {
		private ToggleSnapAction() {
			super("Snap to Grid");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Makes the fog instrument current on the map before flipping its snapping flag.
			assignInstrument();
			_instrument.pokeSnapping(!_instrument.peekSnapping());
		}
	}
	
	@SuppressWarnings("serial")
	private class ToggleVisibleAction extends AbstractAction {
		private ToggleVisibleAction(){
			super("Hide Fog of War");
			putValue(SHORT_DESCRIPTION, "Don't paint Fog of War locally when not in Fog of War mode. This does NOT affect what the Players will see "+LAF.getAccText(JudgeHotKeys.Map.TOGGLE_FOW));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			final DMMapView view = dm.accessMapViewNative();
			// The returned state is not needed here: the user's click has already toggled the box.
			view.toggleShowMask();
		}
	}
	
	@SuppressWarnings("serial")
	private class ToggleNegativeAction extends AbstractAction {
		ToggleNegativeAction(){
			super("Hide Negative Space");
			
			HTMLTooltip htm = new HTMLTooltip();
			htm.append("Conceal from the Players any part of the Map not covered by FoW Regions.").br();
			htm.append("This is useful to auto-hide the negative space on the Map.").br();
			htm.append("Introduce at least one Region to activate.");
			putValue(SHORT_DESCRIPTION, htm.conclude());
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			final DMMapView view = dm.accessMapViewNative();
			if(view.hasMap()) {
				final DMMapModel map = (DMMapModel) view.accessMap();
				// Reads the box after the click has toggled it. Without a map only the box
				// changes, and the next syncNegativeCheck sets it back to unchecked.
				map.setHideNegativeSpace(negativeCheck.isSelected());
				// Only the floor mask buffer depends on this setting, so only it is dirtied.
				view.makeBufferDirty_FloorMaskOnly();
				view.repaint();
			}
		}
	}

	private class InstrumentListener implements PolySelection.Listener {
		@Override
		public void updated(List<Polygon> selection) {
			// The update came from this console pushing the table selection to the instrument, so
			// the table already matches.
			if (selectionCascade) {
				LoggingManager.debug(Console_FogOfWar.class, "Ignoring update from Instrument due to cascade.");
				return;
			}

			LoggingManager.debug(Console_FogOfWar.class, "Responding to update from Instrument.");

			selectionCascade = true;
			try {
				// A set gives a constant-time membership test for each row scanned.
				final int[] rows = indicesOf(new HashSet<>(selection));
				LoggingManager.debug(Console_FogOfWar.class, "Selecting " + rows.length + " in table.");

				if (rows.length > 0) {
					Arrays.sort(rows);

					table.setSelectedModelRows(rows);
					table.scrollSelectionToVisible();
				} else {
					table.clearSelection();
				}
			} finally {
				selectionCascade = false;
			}
		}

		/**
		 * Scans the filtered rows in order and records the index of each selected polygon, so the
		 * result is ascending. Polygons filtered out of the table are simply absent. Example:
		 * three selected, two of them at rows 4 and 7 of ten, gives an array of length 3 trimmed
		 * to {4, 7}.
		 */
		private int[] indicesOf(Set<Polygon> selected) {
			final List<Polygon> list = tableModel.accessFilteredList();

			final int listSize = list.size();
			int selectedSize = selected.size();
			int resultSize = Math.min(selectedSize, listSize);
			final int[] rows = new int[resultSize];
			int i = 0;
			for (int row = 0; row < listSize; row++) {
				if (i >= resultSize) {
					LoggingManager.severe(Console_FogOfWar.class, "Preventing overflow, i: " + i);
					break;
				}

				if (selected.contains(list.get(row))) {
					rows[i++] = row;
				}
			}

			return Arrays.copyOf(rows, i);
		}
	}

	private class TableToMapSelector implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while the user drags, and changes made by
			// InstrumentListener.
			if (e.getValueIsAdjusting() || selectionCascade) {
				return;
			}

			LoggingManager.debug(Console_FogOfWar.class, "Responding to selection in table");

			// Model rows rather than view rows, because the table can be sorted.
			final int[] modelRows = table.getSelectedModelRows();

			// An empty table selection is not pushed to the instrument; only the repaint below
			// runs.
			if (modelRows.length > 0) {
				LinkedList<Polygon> regions = new LinkedList<>();
				for (int i = 0; i < modelRows.length; i++) {
					regions.add(tableModel.accessRow(modelRows[i]));
				}

				// The flag covers pokeSelectedPolygons so that the instrument's own update
				// callback is ignored.
				selectionCascade = true;
				_instrument.pokeSelectedPolygons(regions);
				selectionCascade = false;

				if (!refreshing) {
					assignInstrument();
					table.requestFocus();
				}
			}

			// Repaints the instrument layer on every handled change, including a cleared
			// selection.
			dm.accessMapView().repaint_Instrument();
		}
	}
}
