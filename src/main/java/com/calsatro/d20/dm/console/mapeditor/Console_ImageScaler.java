/*
 * Places and manages auto-scaling tile images on the current map. A category chooser over the
 * "FLR" listing sets selectedTileID, the floor tile that new images are built from. A table lists
 * the map's AutoScalingImage bundle in reverse order; selecting a row makes it selectedASI,
 * enables the action buttons and assigns the scaler instrument to the map console view. The raise,
 * sink, fill, show and delete buttons each act on selectedASI, then mark the map buffer dirty and
 * repaint. The constructor hands this console to a MapInstrument_ImageScaler registered with dm,
 * and the public query methods expose the chosen tile, DPI and selected image.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.EntitySelectionListener;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Draw;
import com.calsatro.d20.dm.console.MapPropertiesWRP;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.d20.laf.ComponentProvider;
import com.calsatro.lf.table.DefaultTableButtonMouseAdapter;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public class Console_ImageScaler extends Console_Abstract_Draw implements RecognizesResourceRefresh, MapDependent {
	private final DM dm;

	private CategoryEntityChooserView entityChooser;

	/**
	 * Image currently selected in the table or passed to selectFromMapToTable; null disables every
	 * action button.
	 */
	private AutoScalingImage selectedASI;
	/**
	 * -1 means no tile is chosen; hasSelection tests for it, and deactivate and
	 * reactToInstrumentCancel reset it.
	 */
	private short selectedTileID = -1;

	private final MapInstrument_ImageScaler instrument;
	/**
	 * Buttons that setActionsEnabled switches together; filled in buildButtonPanel.
	 */
	private final ArrayList<JComponent> actionComponents;

	private ScaledImageTableModel tableModel;
	private MultiSortTable table;
	private JComponent tablePanel;

	private JCheckBox autoscaleCheck;
	private JComboBox dpiCombo;

	/**
	 * True only while recognizeMapChanged reloads the table, so selection events caused by the
	 * reload do not reassign the instrument.
	 */
	private boolean suppressInstrumentAssign = false;

	public Console_ImageScaler(DM dm) {
		this.dm = dm;
		this.instrument = new MapInstrument_ImageScaler(dm, this);
		this.dm.pokeScaleInstrument(this.instrument);

		this.selectedASI = null;
		this.actionComponents = new ArrayList<JComponent>();
	}

	public String getName() {
		return this.instrument.getName();
	}

	@Override
	protected JComponent buildContent_Initial() {
		JComponent layout = LAF.Area.clear();
		layout.add(buildChooserPanel(), BorderLayout.CENTER);
		layout.add(buildAutoscalePanel(), BorderLayout.SOUTH);

		// entityChooser stays null when the listing failed to load, so the tile ID is only seeded
		// from a real chooser.
		if (null != this.entityChooser) setSelectedTileID(this.entityChooser.getSelectedID());

		JSplitPane split = LAF.Area.split(true, layout, buildTablePanel());
		split.setDividerLocation(150);

		// Runs after buildTablePanel (called inside the split above) because it reads tableModel;
		// it clears selectedASI and disables the buttons.
		selectFromMapToTable(null);

		return MapPropertiesWRP.attachEditButton(this.dm, new ComponentProvider.MVC(this), split);
	}

	/**
	 * Returns null when autoscaling is off. The combo is editable, so a non-numeric entry such as
	 * "abc" throws, resets the combo to index 1 ("100") and returns 100.
	 */
	public Integer peekDPI() {
		if (!this.autoscaleCheck.isSelected()) return null;
		int dpi = 0;
		try {
			dpi = Integer.parseInt(this.dpiCombo.getSelectedItem().toString());
		} catch (NumberFormatException nfe) {
			dpiCombo.setSelectedIndex(1);
			dpi = 100;
		}
		return new Integer(dpi);
	}

	private JComponent buildAutoscalePanel() {
		String msg = "Image DPI";

		this.autoscaleCheck = LAF.Check.common("Autoscale");
		this.autoscaleCheck.setSelected(true);

		// Index 1, "100", is the default; editing allows values outside these three.
		this.dpiCombo = D20LF.Spcl.combo(new Object[] { "50", "100", "150" });
		this.dpiCombo.setSelectedIndex(1);
		this.dpiCombo.setEditable(true);

		PanelFactory.fixWidth(this.dpiCombo, 50);

		JComponent holder = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 4, 2));
		holder.add(this.autoscaleCheck);
		holder.add(this.dpiCombo);
		holder.add(LAF.Label.common(msg));

		return holder;
	}

	private JComponent buildTablePanel() {
		this.tableModel = new ScaledImageTableModel(this.dm);
		this.table = LAF.Table.common();
		this.table.setRowHeight(24);
		this.table.setModel(this.tableModel);

		TableColumnModel tcm = this.table.getColumnModel();
		// Counts down from the last column to 0: columns 0, 2 and 5 are capped at 20 px, column 1
		// is left free, and every other column is capped at 32 px.
		int max = ScaledImageTableModel.C.ALL.length;
		while (max-- > 0) {
			if (max == 0 || max == 2 || max == 5) tcm.getColumn(max).setMaxWidth(20);
			else if (max != 1) tcm.getColumn(max).setMaxWidth(32);
		}
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.table.addKeyListener(new TableKeyRouter());

		// Loaded before the selection listener is added, so the initial fill triggers no
		// TableToMapSelector work.
		refreshTable();

		this.table.getSelectionModel().addListSelectionListener(new TableToMapSelector());
		new DefaultTableButtonMouseAdapter(this.table);

		this.tablePanel = LAF.Area.clear();
		this.tablePanel.add(LAF.Area.sPane(this.table), BorderLayout.CENTER);
		this.tablePanel.add(buildButtonPanel(), BorderLayout.SOUTH);
		return this.tablePanel;
	}

	/**
	 * Empties the model before reloading; MoverAction calls this and then selects the moved row
	 * itself.
	 */
	public void rebootTable() {
		this.tableModel.assignList(Collections.emptyList());
		refreshTable();
	}

	/**
	 * Rows are the bundle reversed, so the bundle's last image is row 0; with no current map the
	 * table is empty.
	 */
	public void refreshTable() {
		DMMapModel details = this.dm.accessMaps().accessCurrentMap();
		List<AutoScalingImage> list = null;
		if (null != details) {
			AutoScalingImageBundle bundle = details.accessBundle_AutoScalingImage();
			list = new ArrayList<AutoScalingImage>(bundle.accessBundle());
			Collections.reverse(list);
		} else list = new ArrayList<AutoScalingImage>();

		// Read before assignList replaces the rows, so the old selection can be carried over by
		// model index.
		int[] sel = this.table.getSelectedModelRows();

		this.tableModel.assignList(list);

		// Drops selected indices past the new row count: with 3 rows, a selected row 4 is
		// discarded while row 1 stays selected.
		int max = list.size();
		List<Integer> legalList = new ArrayList<Integer>(sel.length);
		for (int index : sel)
			if (index < max) legalList.add(index);
		max = legalList.size();
		sel = new int[max];
		for (int i = 0; i < max; i++) sel[i] = legalList.get(i).intValue();

		this.table.setSelectedModelRows(sel);
	}

	private Collection loadListing() throws IOException {
		return this.dm.accessRES().getListing("FLR");
	}

	private JComponent buildChooserPanel() {
		try {
			// On an IOException the panel shows a placeholder label instead, and entityChooser
			// remains null.
			Collection listing = loadListing();
			this.entityChooser = new CategoryEntityChooserView(this.dm, "FLR", listing);
			this.entityChooser.addEntitySelectionListener(new EntitySelectionListener() {
				public void entitySelected(short id) {
					// Choosing a new tile clears the current image selection and disables the
					// buttons before the tile ID is stored.
					Console_ImageScaler.this.selectFromMapToTable(null);
					Console_ImageScaler.this.setSelectedTileID(id);
				}
			});
			return this.entityChooser;
		} catch (IOException e) {
			LoggingManager.warn(Console_ImageScaler.class, "Failed to get entity listing", e);
			return D20LF.L.labelCommon("N/A - see log");
		}
	}

	private JComponent buildButtonPanel() {
		JButton raise = LAF.Button.common(new RaiseAction());
		JButton showAll = LAF.Button.common(new ShowAction());
		JButton sink = LAF.Button.common(new SinkAction());
		JButton fillMap = LAF.Button.common(new FillMapAction());
		this.actionComponents.add(raise);
		this.actionComponents.add(showAll);

		this.actionComponents.add(sink);
		this.actionComponents.add(fillMap);

		JPanel sinks = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		sinks.add(sink);
		sinks.add(raise);
		sinks.add(fillMap);
		sinks.add(showAll);
		sinks.add(Box.createHorizontalStrut(4));

		JButton delete = LAF.Button.common(new DeleteTileAction());
		this.actionComponents.add(delete);
		JPanel dels = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		dels.add(delete);

		JPanel holder = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		holder.add(sinks, BorderLayout.CENTER);
		holder.add(dels, BorderLayout.EAST);

		// The buttons start disabled because nothing is selected yet.
		setActionsEnabled(false);

		return holder;
	}

	private void setActionsEnabled(boolean enabled) {
		for (JComponent comp : this.actionComponents)
			comp.setEnabled(enabled);
	}

	public AutoScalingImage accessSelectedASI() {
		return this.selectedASI;
	}

	/**
	 * Matches the target by identity against the filtered rows and selects that row; when no row
	 * matches, including for null, the table selection is left as it was.
	 */
	public void selectFromMapToTable(AutoScalingImage target) {
		this.dm.accessMapConsoleView().assignInstrument(this.instrument);

		this.selectedASI = target;

		updateEnabledState(target);

		List<AutoScalingImage> asis = this.tableModel.accessFilteredList();
		int max = asis.size();
		while (max-- > 0) {
			if (target == asis.get(max)) {
				this.table.setSelectedModelRow(max);
				return;
			}
		}
	}

	private void updateEnabledState(AutoScalingImage target) {
		if (target == null) setActionsEnabled(false);
		else setActionsEnabled(true);
	}

	public boolean hasSelection() {
		return -1 != this.selectedTileID;
	}

	/**
	 * Takes the lowest free "Layer n" among names in the table's filtered list, starting at 1:
	 * with "Layer 1" and "Layer 3" present, the new name is "Layer 2". The new image starts as a
	 * 2x2 footprint at the origin.
	 */
	public AutoScalingImage buildNewASIFromSelectedImage(Point origin) {
		if (!hasSelection()) throw new UnsupportedOperationException("No selection");
		int suffix = 1;
		String name = "Layer " + suffix;

		Set<String> used = new HashSet<String>();
		for (AutoScalingImage asi : this.tableModel.accessFilteredList())
			used.add(asi.getName());

		while (used.contains(name)) {
			suffix++;
			name = "Layer " + suffix;
		}

		return new AutoScalingImage(this.selectedTileID, new Rectangle(origin.x, origin.y, 2, 2), name, false, false);
	}

	public Image peekSelectedTile() {
		// Like buildNewASIFromSelectedImage, this requires a tile to be chosen first.
		if (!hasSelection()) throw new UnsupportedOperationException("No selection");
		return this.dm.accessImageProvider().getFloorImage(this.selectedTileID);
	}

	private void setSelectedTileID(short id) {
		this.selectedTileID = id;
	}

	public void activate() {
		this.dm.accessMapConsoleView().assignInstrument(this.instrument);
	}

	public void deactivate() {
		this.dm.accessMapConsoleView().dismissCurrentInstrument(this.instrument);
		// After this, hasSelection stays false until the chooser fires a new selection.
		this.selectedTileID = -1;
	}

	public void reactToInstrumentCancel() {
		// Clearing the table fires TableToMapSelector with no row, which nulls selectedASI and
		// disables the buttons.
		this.table.clearSelection();
		this.selectedTileID = -1;
	}

	public void deleteASI(AutoScalingImage asi) {
		GenericMapView mapView = this.dm.accessMapView();
		AutoScalingImageBundle bundle = mapView.accessMap().accessBundle_AutoScalingImage();
		bundle.deleteASI(asi);

		// The deleted image's row is still the table selection here, because a null target matches
		// no row.
		selectFromMapToTable(null);

		int sel = this.table.getSelectedModelRow();
		refreshTable();
		// Keeps the same index, or steps back one if the deleted row was last: with 3 rows,
		// deleting row 2 leaves 2 rows and selects row 1; deleting the only row leaves -1 and
		// selects nothing.
		if (sel >= this.tableModel.accessFilteredList().size()) sel--;
		if (sel >= 0) this.table.setSelectedModelRow(sel);

		mapView.makeBufferDirty();
		mapView.repaint();
	}

	/**
	 * Does nothing until the chooser exists; otherwise reloads the "FLR" listing into it.
	 */
	public void recognizeResourceRefresh() {
		if (null == this.entityChooser) return;
		try {
			Collection entities = loadListing();
			this.entityChooser.assignEntities(entities);
		} catch (IOException e) {
			LoggingManager.warn(Console_TilePainter.class, "Unable to buildEntities", e);
		}
	}

	public void reap() {
	}

	public void recognizeMapChanged(GenericMapView mapView) {
		if (null != this.tableModel) {
			this.suppressInstrumentAssign = true;
			// The finally block resets the flag even if the refresh throws, so later table
			// selections assign the instrument again.
			try {
				refreshTable();
			} finally {
				this.suppressInstrumentAssign = false;
			}
		}
	}

	private class DeleteTileAction extends AbstractAction {
		private DeleteTileAction() {
			super("Delete");
		}

		public void actionPerformed(ActionEvent evt) {
			if (null != Console_ImageScaler.this.selectedASI) {
				D20PreferencesModel_DM prefs = Console_ImageScaler.this.dm.accessPreferences();
				// A confirmation dialog appears only when the "confirmTileDelete" preference is
				// true.
				boolean skipConfirmation = !prefs.accessBoolean("confirmTileDelete");
				if (skipConfirmation || D20LF.Dlg.showConfirmation(Console_ImageScaler.this.tablePanel, "Delete Tile: " + Console_ImageScaler.this.selectedASI.getName() + "?")) Console_ImageScaler.this.deleteASI(Console_ImageScaler.this.selectedASI);
			}
		}
	}

	private class RaiseAction extends MoverAction {
		private RaiseAction() {
			super("+ Raise", "Cause selected Tile Image to move up");
		}

		protected int apply(AutoScalingImageBundle bundle) {
			// A successful raise gives a row delta of -1, so the selection moves up one row after
			// the reload; a false result gives 0.
			return bundle.raise(Console_ImageScaler.this.selectedASI) ? -1 : 0;
		}
	}

	private class SinkAction extends MoverAction {
		private SinkAction() {
			super("- Sink", "Cause selected Tile Image to move down");
		}

		protected int apply(AutoScalingImageBundle bundle) {
			// A successful sink gives a row delta of +1; a false result gives 0.
			return bundle.sink(Console_ImageScaler.this.selectedASI) ? 1 : 0;
		}
	}

	private class ShowAction extends AbstractAction {
		private ShowAction() {
			super("Show");
			putValue("ShortDescription", "Clears any cells painted on top of the Tile Image");
		}

		public void actionPerformed(ActionEvent evt) {
			// Zeroes every floor cell inside the footprint, with both ends inclusive and the floor
			// indexed [y][x]: a footprint of (2,3,4,2) clears x 2..5 and y 3..4.
			Rectangle r = Console_ImageScaler.this.selectedASI.getFootprint();
			int startX = r.x;
			int endX = r.x + r.width - 1;
			int startY = r.y;
			int endY = r.y + r.height - 1;

			GenericMapView mapView = Console_ImageScaler.this.dm.accessMapView();
			short[][] data = mapView.accessMap().peekFloor();

			for (int y = startY; y <= endY; y++)
				for (int x = startX; x <= endX; x++)
					data[y][x] = 0;

			mapView.makeBufferDirty();
			mapView.repaint();
		}
	}

	private class FillMapAction extends AbstractAction {
		private FillMapAction() {
			super("Fill");
			putValue("ShortDescription", "Fill the open Map with the selected Tile");
		}

		public void actionPerformed(ActionEvent evt) {
			Dimension dim = Console_ImageScaler.this.dm.accessMapView().accessMap().getSize();
			// Stretches the image over the whole map size and locks it; refreshTable then shows
			// the changed values.
			Console_ImageScaler.this.selectedASI.setFootprint(new Rectangle(0, 0, dim.width, dim.height));
			Console_ImageScaler.this.selectedASI.setLocked(true);
			GenericMapView mapView = Console_ImageScaler.this.dm.accessMapView();
			mapView.makeBufferDirty();
			mapView.repaint();

			Console_ImageScaler.this.refreshTable();
		}
	}

	/**
	 * apply changes the bundle and returns the row offset of the moved image. The row is read
	 * before rebootTable and reselected at sel+delta, so raising row 3 selects row 2.
	 */
	private abstract class MoverAction extends AbstractAction {
		private MoverAction(String titleMsg, String tipMsg) {
			super(titleMsg);
			putValue("ShortDescription", tipMsg);
		}

		protected abstract int apply(AutoScalingImageBundle bundle);

		public final void actionPerformed(ActionEvent evt) {
			GenericMapView mapView = Console_ImageScaler.this.dm.accessMapView();
			AutoScalingImageBundle bundle = mapView.accessMap().accessBundle_AutoScalingImage();
			int delta = apply(bundle);
			int sel = Console_ImageScaler.this.table.getSelectedModelRow();
			Console_ImageScaler.this.rebootTable();
			Console_ImageScaler.this.table.setSelectedModelRow(sel + delta);
			mapView.makeBufferDirty();
			mapView.repaint();
		}
	}

	private class TableToMapSelector implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Ignores events that are still adjusting and acts once on the final selection.
			if (!e.getValueIsAdjusting()) {
				int sel = Console_ImageScaler.this.table.getSelectedModelRow();
				if (sel >= 0) {
					Console_ImageScaler.this.selectedASI = Console_ImageScaler.this.tableModel.accessRow(sel);
					Console_ImageScaler.this.updateEnabledState(Console_ImageScaler.this.selectedASI);
					// The instrument is assigned only outside a map-change reload.
					if (!Console_ImageScaler.this.suppressInstrumentAssign) Console_ImageScaler.this.dm.accessMapConsoleView().assignInstrument(Console_ImageScaler.this.instrument);
				} else {
					Console_ImageScaler.this.selectedASI = null;
					Console_ImageScaler.this.setActionsEnabled(false);
				}

				// Repaints the instrument layer whether a row was selected or cleared.
				Console_ImageScaler.this.dm.accessMapView().repaint_Instrument();
			}
		}
	}

	/**
	 * Registered on the table but handles no keys.
	 */
	private class TableKeyRouter extends KeyAdapter {
		private TableKeyRouter() {
		}

		public void keyPressed(KeyEvent evt) {
		}
	}
}
