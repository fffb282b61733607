/*
 * A game console that lists the current map's markers in a filterable table, with a description
 * area and a Focus button beneath it, and an editor modal shown inside a blocker. refreshList
 * copies the map's markers into the table model and can reselect a remembered marker by key. Table
 * selection then drives the description text, selectedMarker, whether Focus is enabled, and the
 * subclass hook. Button cells for visibility, lock, edit and delete are cached per marker, and a
 * toggle drops its cached cell so the next render builds one that shows the new state.
 * buildContent_Initial creates the table, model, filter and blocker, so it must run before
 * activate, demandMarker, createMarker or showMarkerModal.
 */
package com.calsatro.d20.common.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BlockerWithModalArea;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.MapMarker.MarkerKey;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.lf.table.AbstractTableButtonMouseAdapter;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableClick;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

public abstract class Console_MapMarker_Abstract<A extends AbstractApp> extends Console_Abstract_Game {
    /**
     * Supplies the map view, the marker binder, marker modification and map centring; it is fixed
     * at construction.
     */
    private final A app;
    private JTextArea descriptionArea;
    private JButton focusButton;

    /**
     * Built once through the subclass's buildInstrument during construction. It is attached to the
     * map console view on activate and dismissed on deactivate.
     */
    private final MapInstrument_MapMarker<?> instrument;

    private MultiSortTable table;
    private D20FilterMVC filter;
    private MapMarkerTableModel tableModel;

    /**
     * Key of a marker to reselect on the next refreshList that reaches the model; that refresh
     * discards it whether or not a row matched.
     */
    private MarkerKey selectionMemory;

    /**
     * The marker last reported by the selection listener, or null when no row is selected; Focus
     * and double-click act on this.
     */
    private MapMarker selectedMarker = null;

    /**
     * Per-marker button cells, so that repeated resolveValue calls for the same row return the
     * same component. Each toggle removes its own entry so that the next resolve builds a cell
     * with the new icon.
     */
    private final Map<MapMarker, ButtonizedTableValue> visibilityValues;
    private final Map<MapMarker, ButtonizedTableValue> lockValues;
    private static final Map<Color, Image> colorImageCache = new HashMap<>();

    /**
     * The root component returned by buildContent_Initial; marker editor modals are shown over it.
     */
    private BlockerWithModalArea blocker;

    private static final String NO_SELECTION_TEXT = "<Select a Marker to view its description>";
    /**
     * Seven columns, indexed by the Col constants; only Name and Type have header text, and the
     * others hold icons or buttons.
     */
    private static final String[] COLUMN_NAMES = {"", "", "", "Name", "Type", "", ""};

    /**
     * Width and height in pixels of the colour swatch that resolveColor draws.
     */
    private static final int ICON_SIZE = 15;
    private static final Point ORIGIN = new Point(0, 0);

    protected abstract String accessFixedType();

    public Console_MapMarker_Abstract(A app) {
        this.app = app;
        this.instrument = buildInstrument(app);
        this.selectionMemory = null;
        this.visibilityValues = new HashMap<>();
        this.lockValues = new HashMap<>();
    }

    public void reap() {

    }

    public MapInstrument_MapMarker<?> getInstrument() {
        return this.instrument;
    }

    protected abstract MapInstrument_MapMarker buildInstrument(A app);

    @Override
    public String getName() {
        return "Map Markers";
    }

    public final A accessApp() {
        return this.app;
    }

    /**
     * Asks the table for the model row under the pointer; a negative row means the pointer is over
     * no row, so null is returned.
     */
    protected final MapMarker accessMarker(MouseEvent e) {
        Point p = e.getPoint();
        int row = this.table.modelRowAtPoint(p);
        if (row >= 0) {
            return this.tableModel.accessRow(row);
        }
        return null;
    }

    private void refreshList(A app) {
        // The table has not been built yet, so there is nothing to fill, and the selection memory
        // is left untouched.
        if (null == this.tableModel) {
            return;
        }

        D20LF.throwIfNotEventThread();

        GenericMapModel map = app.accessMapView().accessMap();
        if (null != map) {
            Collection<MapMarker> markers = map.accessMarkers();
            // Copied into a new list so the model does not hold the map's own collection.
            ArrayList<MapMarker> list = new ArrayList<>(markers);
            this.tableModel.assignList(list);

            if (null != this.selectionMemory) {
                // Scans from the last index downward, treating each list index as the model row.
                // The first match found, which is the highest index, is selected and scrolled into
                // view, and the memory is cleared before returning.
                for (int markerIndex = list.size(); markerIndex-- > 0; ) {
                    MapMarker atM = list.get(markerIndex);
                    if (this.selectionMemory.matches(atM)) {
                        this.table.setSelectedModelRow(markerIndex);
                        this.table.scrollSelectionToVisible();
                        this.selectionMemory = null;
                        return;
                    }
                }
            }
        } else {
            // There is no map, so the table is emptied and the memory is dropped below.
            this.tableModel.assignList(Collections.emptyList());
        }
        // Reached when there is no map, no memory or no matching marker; the key is not kept for a
        // later refresh.
        this.selectionMemory = null;
    }

    void setSelectionMemory(MarkerKey key) {
        this.selectionMemory = key;
    }

    /**
     * Finds the map-marker console among the menu's "Game Tools" and refreshes its list. It
     * returns true even when there is no menu and nothing is refreshed.
     */
    public static boolean updateIfActiveConsole(AbstractApp app) {
        MainMenu menu = app.accessMenu();
        if (null != menu) {
            Console_MapMarker_Abstract current = menu.accessTools("Game Tools").accessConsole(Console_MapMarker_Abstract.class);
            current.refreshList(app);
        }

        return true;
    }

    /**
     * Walks the model rows in order and selects the first one whose marker matches the key and is
     * not already selected, then stops. If the only match is already selected, nothing changes.
     * Selecting a row fires the selection listener, which updates the description.
     */
    public void demandMarker(MapMarker match) {
        MarkerKey matchKey = match.buildKey();

        List<MapMarker> atList = this.tableModel.accessList();
        int size = atList.size();
        for (int atRow = 0; atRow < size; atRow++) {
            MapMarker atMarker = atList.get(atRow);
            if (matchKey.matches(atMarker) && this.table.getSelectedModelRow() != atRow) {
                this.table.setSelectedModelRow(atRow);
                this.table.scrollSelectionToVisible();
                break;
            }
        }
    }

    /**
     * Supplies the buttons laid out under the description. An override should call this method,
     * because updateSelection enables focusButton and needs it to exist.
     */
    protected ArrayList<JComponent> buildConsole() {
        this.focusButton = LAF.Button.common(new FocusOnMapMarkerAction());
        this.focusButton.setEnabled(false);

        ArrayList<JComponent> buttons = new ArrayList<>();
        buttons.add(focusButton);

        return buttons;
    }

    /**
     * Stacks the table pane above the description and buttons in a vertical split with the divider
     * at 225 px, fixes the width at 300 and wraps everything in the blocker.
     */
    protected JComponent buildContent_Initial() {
        this.descriptionArea = LAF.Text.area();
        this.descriptionArea.setText(NO_SELECTION_TEXT);
        this.descriptionArea.setEditable(false);

        JComponent buttons = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 0));
        for (JComponent button : buildConsole())
            buttons.add(button);
        buttons.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

        JComponent descLayout = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        descLayout.add(LAF.Area.sPaneVertical(this.descriptionArea));
        descLayout.add(buttons, BorderLayout.SOUTH);

        // buildTablePane runs only after descriptionArea and focusButton exist, because its
        // selection listener writes to both of them.
        JSplitPane aset = LAF.Area.split(true, buildTablePane(), descLayout);
        aset.setDividerLocation(225);

        PanelFactory.fixWidth(aset, 300);

        this.blocker = new BlockerWithModalArea(aset, 350, 10);
        return this.blocker;
    }

    private JComponent buildTablePane() {
        this.tableModel = new MapMarkerTableModel();
        this.table = D20LF.Tbl.common();
        this.table.setModel(this.tableModel);
        this.table.setFont(D20LF.F.common(16.0F));
        this.table.setRowHeight(20);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Skips events while the selection is still adjusting. A selected row shows the marker's
        // description, or a placeholder when the description is null, and records the marker. No
        // selection restores the prompt and clears the marker.
        class Selector implements ListSelectionListener {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    int r = Console_MapMarker_Abstract.this.table.getSelectedModelRow();
                    if (r >= 0) {
                        MapMarker marker = Console_MapMarker_Abstract.this.tableModel.accessRow(r);
                        String desc = marker.getDescription();
                        Console_MapMarker_Abstract.this.descriptionArea.setText(null != desc ? desc: "<This area is intentionally blank>");
                        Console_MapMarker_Abstract.this.updateSelection(marker);
                    } else {
                        Console_MapMarker_Abstract.this.descriptionArea.setText(NO_SELECTION_TEXT);
                        Console_MapMarker_Abstract.this.updateSelection(null);
                    }
                }
            }
        }
        this.table.getSelectionModel().addListSelectionListener(new Selector());
        configureColumns(this.table);

        // Built only for its effect on the table; the reference is not kept.
        new Mouser(this.table);

        this.filter = new D20FilterMVC();
        // Each filter change pushes the current filter text into the table model, which
        // re-evaluates acceptsFilter.
        this.filter.addChangeListener(new FilterWatcher());

        JComponent pane = PanelFactory.newClearPanel(new BorderLayout(0, 2));

        pane.add(this.filter.buildView(), BorderLayout.NORTH);
        pane.add(LAF.Area.sPane(this.table), BorderLayout.CENTER);

        // Subclass hook; it runs last, after the columns, mouse handling and filter are set up.
        modifyTable(this.table);

        return pane;
    }

    /**
     * The field is set before the hook is called, so a subclass calling getSelectedMarker inside
     * recognizeSelectionAdditional already sees the new marker.
     */
    private void updateSelection(MapMarker mapMarker) {
        this.selectedMarker = mapMarker;
        this.focusButton.setEnabled(null != mapMarker);
        recognizeSelectionAdditional(mapMarker);
    }

    protected final MapMarker getSelectedMarker() {
        return this.selectedMarker;
    }

    protected void recognizeSelectionAdditional(MapMarker selection) {

    }

    private class FilterWatcher implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            Console_MapMarker_Abstract.this.tableModel.recognizeFilter(Console_MapMarker_Abstract.this.filter.getFilter());
        }
    }

    private static final class Col {
        private static final int EDIT = 0;
        private static final int VISIBILITY = 1;
        private static final int COLOR = 2;
        private static final int NAME = 3;
        private static final int TYPE = 4;
        private static final int LOCK = 5;
        private static final int DELETE = 6;
    }

    private class MapMarkerTableModel extends AbstractTableModelBackedByFilteredList<MapMarker> {
        private final Map<MapMarker, RowWrapper> wrappers = new HashMap<>();

        @Override
        public String[] declareColumns() {
            return COLUMN_NAMES;
        }

        /**
         * Builds a new swatch image on every call. Luminance uses weights of 299, 587 and 114 per
         * thousand, so it ranges from 0 to 255. For yellow (255,255,0): 76245 + 149685 = 225930,
         * and 225930 / 1000 = 225, which is 128 or more, so the swatch gets a black backdrop. For
         * blue (0,0,255): 29070 / 1000 = 29, so the backdrop stays transparent.
         */
        public Image resolveColor(MapMarker row) {
            Color c = row.getColor();
            int luminocity = (c.getRed() * 299) + (c.getGreen() * 587) + (c.getBlue() * 114);
            luminocity /= 1000;

            BufferedImage bi = JAdvImageFactory.newImageARGB(ICON_SIZE, ICON_SIZE);
            Graphics2D bi2 = (Graphics2D) bi.getGraphics();

            // dark backdrop so bright markers stay visible
            if (luminocity >= 128) {
                bi2.setColor(Color.BLACK);
                bi2.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
            }

            row.paintImmediate(bi2, ORIGIN, 23, 0.33f, true, Console_MapMarker_Abstract.this.app.accessBinder_MapMarkers(), Console_MapMarker_Abstract.this.table);

            return bi;
        }

        @Override
        public Object resolveValue(MapMarker row, int column) {
            // Edit and delete buttons are created the first time a marker is resolved and then
            // reused; entries are never removed here.
            RowWrapper wrapper = this.wrappers.get(row);

            if (null == wrapper) {
                wrapper = new RowWrapper(row);
                this.wrappers.put(row, wrapper);
            }

            switch (column) {
                case Col.EDIT:
                    boolean owned = isMarkerOwned(row);
                    // Ownership is checked on every render. A marker that is not owned shows a
                    // placeholder icon instead of a button.
                    return owned ? wrapper.editButton : LAF.Icons.PLACEHOLDER;

                case Col.VISIBILITY:
                    return visibilityButton(row);

                case Col.COLOR:
                    return resolveColor(row);

                case Col.NAME:
                    return row.getName();

                case Col.TYPE:
                    return row.getType();

                case Col.LOCK:
                    return lockButton(row);

                case Col.DELETE:
                    return isMarkerOwned(row) ? wrapper.deleteButton : LAF.Icons.PLACEHOLDER;

                default:
                    // Reached only for a column index outside 0 to 6.
                    return "?";
            }
        }

        @Override
        protected boolean acceptsFilter(MapMarker row, String filterTxt) {
            // Matching ignores case and checks whether the text is contained in the name, the type
            // or a non-null description, while blank text accepts every row. For example, " orc "
            // becomes "ORC", which matches a marker named "Orc Camp".
            filterTxt = filterTxt.toUpperCase().trim();

            if (filterTxt.isEmpty()) {
                return true;
            }

            if (row.getName().toUpperCase().contains(filterTxt)) {
                return true;
            }

            if (row.getType().toUpperCase().contains(filterTxt)) {
                return true;
            }

            String desc = row.getDescription();
            if (null != desc) {
                if (desc.toUpperCase().contains(filterTxt)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean retainPreviouslySortedOrder() {
            return false;
        }

        /**
         * Returns the cached cell when there is one. Clicking the button toggles the marker, marks
         * the map buffer dirty and refreshes the map view so that the marker redraws, calls
         * commit, and then evicts the cell so the next resolve shows vizShown or vizHidden to
         * match.
         */
        private ButtonizedTableValue visibilityButton(final MapMarker row) {
            ButtonizedTableValue pooled = Console_MapMarker_Abstract.this.visibilityValues.get(row);
            if (null != pooled) {
                return pooled;
            }

            class ToggleAction extends AbstractAction {
                @Override
                public void actionPerformed(ActionEvent e) {
                    row.toggleVisibility();
                    GenericMapView view = Console_MapMarker_Abstract.this.app.accessMapView();
                    view.makeBufferDirty();
                    view.refresh();
                    Console_MapMarker_Abstract.this.commit(row);
                    Console_MapMarker_Abstract.this.visibilityValues.remove(row);
                }
            }

            ButtonizedTableValue button;
            if (row.isVisible()) {
                button = new ButtonizedTableValue(LAF.Button.png("vizShown", new ToggleAction()));
            } else {
                button = new ButtonizedTableValue(LAF.Button.png("vizHidden", new ToggleAction()));
            }

            Console_MapMarker_Abstract.this.visibilityValues.put(row, button);
            return button;
        }

        /**
         * Works like visibilityButton but flips the lock flag. It does not touch the map view; it
         * calls commit and evicts the cached cell.
         */
        private ButtonizedTableValue lockButton(final MapMarker row) {
            ButtonizedTableValue pooled = Console_MapMarker_Abstract.this.lockValues.get(row);
            if (null != pooled) {
                return pooled;
            }

            class ToggleAction extends AbstractAction {
                @Override
                public void actionPerformed(ActionEvent e) {
                    row.setLocked(!row.isLocked());
                    Console_MapMarker_Abstract.this.commit(row);
                    Console_MapMarker_Abstract.this.lockValues.remove(row);
                }
            }

            ButtonizedTableValue button = LAF.Button.lock(row.isLocked(), new ToggleAction());
            Console_MapMarker_Abstract.this.lockValues.put(row, button);
            return button;
        }
    }

    /**
     * Holds one marker's edit and delete buttons. Each action checks ownership again when clicked,
     * so a button built while the marker was owned does nothing once it is no longer owned.
     */
    private class RowWrapper {
        private final MapMarker marker;
        private final ButtonizedTableValue editButton;
        private final ButtonizedTableValue deleteButton;

        private RowWrapper(MapMarker marker) {
            this.marker = marker;
            this.editButton = new ButtonizedTableValue(LAF.Button.edit(new EditMarkerAction()));
            this.deleteButton = new ButtonizedTableValue(LAF.Button.miniX(new DeleteMarkerAction()));
        }

        private class EditMarkerAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isMarkerOwned(RowWrapper.this.marker)) {
                    Console_MapMarker_Abstract.this.showMarkerModal(RowWrapper.this.marker, null);
                }
            }
        }

        private class DeleteMarkerAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isMarkerOwned(RowWrapper.this.marker)) try {
                    // Deletes the marker by passing null as the new value for its key. A
                    // UserVisibleException is shown as an error dialog over the console's view.
                    Console_MapMarker_Abstract.this.app.modifyMapMarker(RowWrapper.this.marker.buildKey(), null);
                } catch (UserVisibleException oops) {
                    D20LF.Dlg.showError(Console_MapMarker_Abstract.this.getView(), oops);
                }
            }
        }
    }

    private class Mouser extends AbstractTableButtonMouseAdapter {
        private Mouser(MultiSortTable table) {
            super(table);
        }

        @Override
        protected void processNormalClick(TableClick c) {
            // A double-click centres the map on selectedMarker, which the selection listener
            // maintains, rather than on the marker under the pointer.
            if (c.isDouble()) {
                Console_MapMarker_Abstract.this.app.demandMapMarkerOnMap(Console_MapMarker_Abstract.this.selectedMarker);
            }
        }

        @Override
        protected void processRightClick(TableClick c) {
        }
    }

    /**
     * Cancels sorting and clears the filter, then opens an empty editor placed at p.
     */
    public void createMarker(Point2D.Float p) {
        this.table.cancelSorting();
        this.filter.clearFilter();

        showMarkerModal(null, p);
    }

    /**
     * A null editing marker means a new marker will be created at createPoint. If a modal is
     * already open, the user must confirm before their changes are discarded, and declining keeps
     * the existing modal. Confirming hides the old modal and shows the new one from the hide
     * callback, so the new modal appears only after the old one is gone.
     */
    public void showMarkerModal(final MapMarker editing,
                                final Point2D.Float createPoint) {
        if (this.blocker.isBlocking()) {
            if (!D20LF.Dlg.showConfirmation(this.blocker,
                    "You already have a Marker open in the Console. Are you sure you want to discard any changes?")) {
                return;
            }

            this.blocker.hideModal(new Runnable() {
                @Override
                public void run() {
                    Console_MapMarker_Abstract.this.blocker.showModal(new MapMarkerEditorModal(Console_MapMarker_Abstract.this,
                            editing, accessFixedType(), createPoint));
                }
            });
            return;
        }
        this.blocker.showModal(new MapMarkerEditorModal(this, editing, accessFixedType(), createPoint));
    }

    /**
     * Hook called after a visibility or lock toggle; it does nothing here.
     */
    public void commit(MapMarker modded) {
    }

    public abstract boolean isMarkerOwned(MapMarker marker);

    /**
     * Caps the icon and button columns at 20 px and the delete column at 12 px, leaving the rest
     * of the width to Name and Type.
     */
    private static void configureColumns(MultiSortTable table) {
        TableColumnModel model = table.getColumnModel();
        int pixel = 20;
        model.getColumn(Col.EDIT).setMaxWidth(pixel);
        model.getColumn(Col.COLOR).setMaxWidth(pixel);
        model.getColumn(Col.VISIBILITY).setMaxWidth(pixel);
        model.getColumn(Col.LOCK).setMaxWidth(pixel);
        model.getColumn(Col.DELETE).setMaxWidth(12);
    }

    private class FocusOnMapMarkerAction extends AbstractAction {
        private FocusOnMapMarkerAction() {
            super("Focus");
            this.putValue(AbstractAction.SHORT_DESCRIPTION, "Recenter the Map above this Marker");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Acts on selectedMarker; the button is enabled only while a marker is selected.
            Console_MapMarker_Abstract.this.app.demandMapMarkerOnMap(Console_MapMarker_Abstract.this.selectedMarker);
        }
    }

    protected void modifyTable(MultiSortTable table) {}

    /**
     * Reloads the list, puts keyboard focus in the filter field, and then hands this console's
     * instrument to the map console view; deactivate takes it back.
     */
    @Override
    public void activate() {
        updateModel();

        this.filter.declareInitialFocus().requestFocus();
        accessApp().accessMapConsoleView().assignInstrument(this.instrument);
    }

    public void updateModel() {
        refreshList(this.app);
    }

    @Override
    public void deactivate() {
        accessApp().accessMapConsoleView().dismissCurrentInstrument(this.instrument);
    }

    /**
     * Closes the blocker's current modal without asking for confirmation.
     */
    void hideModal() {
        this.blocker.hideModal();
    }
}
