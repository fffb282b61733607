/*
 * Builds the DM's Fog of War console: a mode area beside a filterable table of the current map's
 * FoW polygons, with checkboxes for snapping, mask visibility and hiding negative space. Table
 * selection and the instrument's polygon selection mirror each other through two listeners. The
 * updatingSelection flag stops each side from echoing changes back to the other. refreshTable
 * reloads rows from the current map: a new map replaces the list and clears the selection, while
 * the same map keeps row order and selection. buildContent_Initial must run before
 * establishContent, and the easyFOW preference picks between the simple layout and the split pane.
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
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

    final MapInstrument_FogOfWar _instrument;

    private FogOfWarTableModel tableModel;
    private MultiSortTable table;

    private JComponent content;

    private final D20FilterMVC filter;
    private final FilterWriter filterWriter;
    private JCheckBox snapBox, knotSnapBox, visibleBox;

    private ModeArea modeArea;

    public Console_FogOfWar(DM dm) {
        this.dm = dm;

        // The instrument gets this console as a back reference, and its selection changes arrive
        // through InstrumentListener.
        this._instrument = new MapInstrument_FogOfWar(dm, this);
        dm.pokeFowInstrument(this._instrument);
        this._instrument.accessSelection().addChangeListener(new InstrumentListener());

        Class<Console_FogOfWar> type = Console_FogOfWar.class;
        // The filter and its writer are keyed by this console's class; the writer is restarted
        // after every table refresh.
        this.filter = FilterWriter.buildFilter(dm, type);
        this.filterWriter = new FilterWriter(dm, type, this.filter, "FoW");

        registerToggleTrigger();
    }

    public MapInstrument_FogOfWar getInstrument() {
        return this._instrument;
    }

    private void registerToggleTrigger() {
        this.dm.registerKeyTrigger(new AbstractKeyTrigger(JudgeHotKeys.Map.TOGGLE_FOW) {
            protected void trigger() {
                // toggleShowMask returns the new mask state. The checkbox is labelled "Hide", so
                // it is set to the opposite. It is null until buildTable runs, hence the check.
                boolean on = dm.accessMapViewNative().toggleShowMask();
                if (null != visibleBox)
                    visibleBox.setSelected(!on);
            }
        });
    }

    public String getName() {
        return "Fog of War";
    }

    /**
     * Builds the mode area and the split pane with its divider at 150 pixels, then creates the
     * panel that establishContent fills.
     */
    protected JComponent buildContent_Initial() {
        this.modeArea = new ModeArea(this);

        this.split = LAF.Area.split(true, this.modeArea, buildTable());
        this.split.setDividerLocation(150);

        panel = PanelFactory.newClearPanel();

        this.establishContent();

        return panel;
    }

    /**
     * Empties the panel and refills it from the easyFOW preference. The validate and repaint calls
     * make a swapped child lay out and show at once. It is called again when the user leaves easy
     * mode.
     */
    public void establishContent() {
        this.panel.removeAll();

        if (this.dm.accessPreferences().accessBoolean("easyFOW"))
            prepareEasyMode();
        else {
            this.panel.add(this.split);
        }

        this.panel.validate();
        this.panel.repaint();
    }

    /**
     * Easy mode shows only the mode area's map control area, plus a button that turns the
     * preference off, saves it and rebuilds the panel with the split pane.
     */
    private void prepareEasyMode() {
        JComponent easyMode = LAF.Area.clear();
        easyMode.setBorder(D20LF.Brdr.padded(4));

        easyMode.add(EasyMode.wrap(this.modeArea.peekMapControlArea()));

        class LeaveEasyAction extends AbstractAction {
            LeaveEasyAction() {
                super("Enable Advanced Fog of War");
            }

            public void actionPerformed(ActionEvent evt) {
                D20PreferencesModel_DM model = dm.accessPreferences();
                model.assignBoolean("easyFOW", false);
                dm.savePreferences();

                establishContent();
            }
        }

        easyMode.add(LAF.Button.alternate(new LeaveEasyAction()), BorderLayout.SOUTH);

        this.panel.add(easyMode);
    }

    private JCheckBox negBox;
    /**
     * True while one side of the table and instrument sync is pushing to the other; both listeners
     * check it so a change is not bounced back.
     */
    private boolean updatingSelection = false;
    private JComponent panel;

    private JComponent buildTable() {
        this.tableModel = new FogOfWarTableModel(dm);

        this.table = LAF.Table.common();
        this.table.setRowHeight(24);
        this.table.setModel(this.tableModel);

        TableColumnModel colModel = this.table.getColumnModel();
        // Walks the columns from last to first. The VIZ and LOCK columns are capped at 20 pixels wide.
        for (int index = FogOfWarTableModel.C.ALL.length; --index >= 0; ) {
            switch (index) {
                case FogOfWarTableModel.C.VIZ:
                case FogOfWarTableModel.C.LOCK:
                    colModel.getColumn(index).setMaxWidth(20);
                    break;
                default:
                    break;
            }
        }
        this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        KeyListener keyListener = new Typer();
        this.table.addKeyListener(keyListener);

        {
            // negBox must exist before the refreshTable call below, because refreshTable ends in
            // syncNegativeCheckbox, which sets it.
            negBox = LAF.Check.common(new ToggleNegativeAction());
        }

        // currentMap starts null, so if a map is loaded, this first call takes the replace-list
        // branch of refreshTable.
        refreshTable();

        this.table.getSelectionModel().addListSelectionListener(new TableToMapSelector());
        // Clickable button cells in the table are handled by this adapter, with its click count
        // overridden to 1.
        new DefaultTableButtonMouseAdapter(this.table) {
            protected int defineMaxClicks() {
                return 1;
            }
        };

        // Each checkbox starts from the instrument's or map view's current state. visibleBox is
        // inverted because it means "Hide".
        this.snapBox = LAF.Check.common(new ToggleSnapAction());
        {
            this.snapBox.setSelected(this._instrument.peekSnapping());
        }
        this.knotSnapBox = LAF.Check.common(new ToggleKnotSnapAction());
        {
            this.knotSnapBox.setSelected(this._instrument.peekKnotSnapping());
        }
        this.visibleBox = LAF.Check.common(new ToggleVisibleAction());
        {
            DMMapView mapView = this.dm.accessMapViewNative();
            this.visibleBox.setSelected(!mapView.isMaskShown());
        }
        // GridLayout fills row by row, giving snap and hide on the top row and knot snap and
        // negative space below, with 2 pixel gaps.
        JComponent controlArea = LAF.Area.clear(new GridLayout(2, 2, 2, 2));

        controlArea.add(this.snapBox);
        controlArea.add(this.visibleBox);
        controlArea.add(this.knotSnapBox);
        controlArea.add(this.negBox);
        syncNegativeCheckbox();

        this.content = LAF.Area.clear();
        this.content.add(this.filter.buildView(), BorderLayout.NORTH);
        this.content.add(LAF.Area.sPane(this.table), BorderLayout.CENTER);
        this.content.add(controlArea, BorderLayout.SOUTH);

        // Every filter change reloads the table through FilterWatcher.
        this.filter.addChangeListener(new FilterWatcher());

        return this.content;
    }

    private class ToggleVisibleAction extends AbstractAction {
        private ToggleVisibleAction() {
            super("Hide Fog of War");
            putValue(SHORT_DESCRIPTION, "Don't paint Fog of War locally when not in Fog of War mode. This does NOT affect what the Players will see " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_FOW));
        }

        public void actionPerformed(ActionEvent evt) {
            DMMapView mapView = dm.accessMapViewNative();
            mapView.toggleShowMask();
        }
    }

    /**
     * The box is unticked when no map is loaded; otherwise it mirrors the map's
     * hide-negative-space flag.
     */
    private void syncNegativeCheckbox() {
        DMMapView mapView = this.dm.accessMapViewNative();
        DMMapModel map = (DMMapModel) mapView.accessMap();
        boolean hasMap = mapView.hasMap();
        negBox.setSelected(hasMap ? map.isHideNegativeSpace() : false);
    }

    /**
     * setSelected does not fire the checkbox's action, so this updates only the box and leaves the
     * instrument's snapping as it is.
     */
    public void pokeSnapping(boolean on) {
        this.snapBox.setSelected(on);
    }


    public void refresh() {
        refreshTable();
    }

    /**
     * Case-insensitive substring match on polygon name or group. For example, filter "cave" keeps
     * a polygon named "Cave Mouth" or grouped "CAVES". With no filter the input list itself is
     * returned.
     */
    private List<Polygon> filterPolygons(List<Polygon> polys) {
        if (!this.filter.hasFilter())
            return polys;

        final String filterText = this.filter.getFilter().toUpperCase();

        List<Polygon> ret = new LinkedList<Polygon>();
        for (Polygon p : polys)
            if (matches(filterText, p))
                ret.add(p);

        return ret;
    }

    private static boolean matches(final String filterText, final Polygon p) {
        return p.getName().toUpperCase().contains(filterText) || p.getGroup().toUpperCase().contains(filterText);
    }

    /**
     * Set for the duration of a table reload, so TableToMapSelector does not activate the
     * instrument or grab focus in response.
     */
    private boolean refreshingTable = false;
    private DMMapModel currentMap = null;

    /**
     * Does nothing until buildTable has created the table. Rows are copied into a new list, and no
     * map gives an empty list. A change of map, including the first load or a switch to no map,
     * clears the instrument's selection and replaces the rows. The same map goes through
     * OrderAndSelectionRetainer so sort order and selection survive. The finally block resets
     * refreshingTable even if the reload throws.
     */
    public void refreshTable() {
        if (null == this.table)
            return;

        DMMapModel map = this.dm.accessMaps().accessCurrentMap();

        List<Polygon> fowPolys;
        if (null != map)
            fowPolys = new ArrayList<Polygon>(filterPolygons(map.getFOWPolygons()));
        else
            fowPolys = Collections.emptyList();

        this.refreshingTable = true;
        try {
            if (this.currentMap != map) {
                this.currentMap = map;

                this._instrument.clearSelection();
                this.tableModel.assignList(fowPolys);
            } else {
                LAF.Table.OrderAndSelectionRetainer effigy = new LAF.Table.OrderAndSelectionRetainer(table, tableModel);
                effigy.conclude(fowPolys);
            }
        } finally {
            this.refreshingTable = false;
        }

        this.filterWriter.restart();

        syncNegativeCheckbox();
    }

    void assignInstrument() {
        this._instrument.assignSelf();
    }

    /**
     * Installs or removes the FoW instrument on the map console, then dirties and repaints the map
     * so its drawing appears or disappears.
     */
    public void activate() {
        this.dm.accessMapConsoleView().assignInstrument(this._instrument);
        repaintMap();
    }

    public void deactivate() {
        this.dm.accessMapConsoleView().dismissCurrentInstrument(this._instrument);
        repaintMap();
    }

    private void repaintMap() {
        GenericMapView mapView = this.dm.accessMapView();
        mapView.makeBufferDirty();
        mapView.repaint();
    }

    /**
     * Table-to-instrument direction. Events that are still adjusting, and events caused by
     * InstrumentListener, are ignored. Selected view rows are turned into model rows and their
     * polygons sent to the instrument with the flag set, so the instrument's echo returns early.
     * Outside a refresh, it also makes the FoW instrument active and refocuses the table so the
     * Delete key reaches Typer. An empty selection sends nothing but still repaints the instrument
     * layer.
     */
    private class TableToMapSelector implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent evt) {
            if (!evt.getValueIsAdjusting()) {
                if (!updatingSelection) {
                    LoggingManager.debug(Console_FogOfWar.class, "Responding to selection in table");
                    final int[] modelIndices = table.getSelectedModelRows();
                    final int count = modelIndices.length;
                    if (count > 0) {
                        List<Polygon> selected = new LinkedList<Polygon>();
                        for (int i = 0; i < count; i++) {
                            selected.add(tableModel.accessRow(modelIndices[i]));
                        }
                        updatingSelection = true;
                        _instrument.pokeSelectedPolygons(selected);
                        updatingSelection = false;

                        if (!refreshingTable) {
                            assignInstrument();
                            table.requestFocus();
                        }
                    }
                    dm.accessMapView().repaint_Instrument();
                }
            }
        }
    }

    /**
     * Instrument-to-table direction. The selection is turned into sorted model indexes and
     * selected in the table, and an empty result clears the table's selection. The finally block
     * always lowers the flag.
     */
    private class InstrumentListener implements PolySelection.Listener {

        public void updated(List<Polygon> selection) {
            if (updatingSelection) {
                LoggingManager.debug(Console_FogOfWar.class, "Ignoring update from Instrument due to cascade.");
                return;
            }
            LoggingManager.debug(Console_FogOfWar.class, "Responding to update from Instrument.");
            updatingSelection = true;
            try {
                Set<Polygon> selectedPolys = new HashSet<Polygon>(selection);
                int indices[] = indicesOf(selectedPolys);
                LoggingManager.debug(Console_FogOfWar.class, "Selecting " + indices.length + " in table.");
                if (indices.length > 0) {
                    Arrays.sort(indices);
                    table.setSelectedModelRows(indices);
                    table.scrollSelectionToVisible();
                } else {
                    table.clearSelection();
                }
            } finally {
                updatingSelection = false;
            }
        }

        /**
         * Returns model indices into the filtered list, in table order. The array holds only the
         * rows found, at most min(selected, rows). For example, 2 selected among 10 rows gives an
         * array of 2 when both are listed.
         * Filling stops once the array is full.
         */
        private int[] indicesOf(Set<Polygon> polygons) {
            int[] ret;
            List<Polygon> tablePolys = tableModel.accessFilteredList();
            int polysSize = tablePolys.size();
            int selPolysSize = polygons.size();
            int returnSize = Math.min(selPolysSize, polysSize);
            ret = new int[returnSize];
            int i = 0;
            for (int index = 0; index < polysSize; index++) {
                if (i >= returnSize) {
                    LoggingManager.debug(Console_FogOfWar.class, "Preventing overflow, i: " + i);
                    break;
                }
                Polygon poly = tablePolys.get(index);
                if (polygons.contains(poly)) {
                    ret[i++] = index;
                }
            }
            // Trims unused slots: 3 selected polygons with one hidden by the filter, among 10
            // rows, gives returnSize 3 and i of 2, so a 2-element array.
            return Arrays.copyOf(ret, i);
        }
    }

    public void reactToInstrumentCancel() {
        this.table.clearSelection();
    }

    /**
     * The Delete key deletes the instrument's selected polygons.
     */
    private class Typer extends KeyPressedAdapter {
        public void pressedDelete() {
            _instrument.deleteSelectedPolygons();
        }
    }

    public void reap() {
    }

    /**
     * Asks only when the confirmPolygonDelete preference is on; otherwise it answers true. One
     * polygon is named in the prompt; any other count is shown as a number, for example "Delete 3
     * Polygons?".
     */
    public boolean confirmDelete(Component focus, List<Polygon> polygons) {
        boolean deleteConfirmed;
        if (dm.accessPreferences().accessBoolean("confirmPolygonDelete")) {
            final int deleteCount = polygons.size();
            final String confirmPrompt;
            if (deleteCount == 1)
                confirmPrompt = "Delete Polygon: " + polygons.get(0).getName();
            else
                confirmPrompt = "Delete " + deleteCount + " Polygons";

            deleteConfirmed = D20LF.Dlg.showConfirmation(focus, confirmPrompt + '?');
        } else {
            deleteConfirmed = true;
        }
        return deleteConfirmed;
    }

    /**
     * Reload failures are logged here and go no further.
     */
    private class FilterWatcher implements ChangeListener {

        public void stateChanged(ChangeEvent evt) {
            try {
                refreshTable();
            } catch (Exception e) {
                LoggingManager.severe(FilterWatcher.class, "Failed to refreshTable", e);
            }
        }

    }

    private class ToggleSnapAction extends AbstractAction {
        private ToggleSnapAction() {
            super("Snap to Grid");
        }

        /**
         * Activates the FoW instrument first, then inverts the instrument's own snapping flag
         * rather than reading the checkbox.
         */
        public void actionPerformed(ActionEvent arg0) {
            assignInstrument();
            _instrument.pokeSnapping(!_instrument.peekSnapping());
        }
    }

    private class ToggleKnotSnapAction extends AbstractAction {

        private ToggleKnotSnapAction() {
            super("Snap to Knot");
            putValue(Action.SHORT_DESCRIPTION, "Snap to a nearby Knot");
        }

        public void actionPerformed(ActionEvent arg0) {
            assignInstrument();
            _instrument.pokeKnotSnapping(!_instrument.peekKnotSnapping());
        }
    }

    private class ToggleNegativeAction extends AbstractAction {

        ToggleNegativeAction() {
            super("Hide Negative Space");
            putValue(Action.SHORT_DESCRIPTION, new HTMLTooltip().
                    append("Conceal from the Players any part of the Map not covered by FoW Regions.").br().
                    append("This is useful to auto-hide the negative space on the Map.").br().
                    append("Introduce at least one Region to activate.").conclude());
        }

        /**
         * The checkbox already shows its new state when this runs. Turning it on first shows a
         * cost warning. Only the floor mask buffer is dirtied before the repaint. Without a map
         * nothing is applied, and the box keeps its tick until the next syncNegativeCheckbox.
         */
        public void actionPerformed(ActionEvent evt) {
            DMMapView mapView = dm.accessMapViewNative();
            if (mapView.hasMap()) {
                boolean hideNeg = negBox.isSelected();
                if (hideNeg) {
                    final String infoMsg = "Warning: in some cases calculating the negative space can be expensive. " +
                            "If you notice unusual delays when pushing updates to the Players " +
                            "try turning off this option to see if that helps.\n\n" +
                            "An easy way to test is to run a local Player and connect over 127.0.0.1 to see if there is a delay. " +
                            "If there is, try drawing out the negative space with actual Regions, making use of the " +
                            "Snap to Nearby Knot feature in Draw FoW.";

                    D20LF.Dlg.showInfo((Component) evt.getSource(), infoMsg);
                }

                DMMapModel map = (DMMapModel) mapView.accessMap();
                map.setHideNegativeSpace(hideNeg);
                mapView.makeBufferDirty_FloorMaskOnly();
                mapView.repaint();
            }
        }

    }

    /**
     * Each part is refreshed only if it has been built, since map changes can arrive before
     * buildContent_Initial.
     */
    public void recognizeMapChanged(GenericMapView mapView) {
        if (null != this.tableModel)
            refreshTable();

        if (null != this.modeArea)
            this.modeArea.recognizeMapChanged(mapView);
    }

    /**
     * modeArea is null until buildContent_Initial runs.
     */
    public void setMode(ModeBase mode) {
        this.modeArea.setMode(mode);
    }

    /**
     * Built in buildContent_Initial; establishContent shows it only when easy mode is off.
     */
    private JSplitPane split;
}
