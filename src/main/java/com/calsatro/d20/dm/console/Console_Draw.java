/*
 * Map-console panel for drawing walls and doors. Three toggle buttons switch one
 * MapInstrument_Draw between wall, door and eraser modes, and a table lists the current map's
 * walls for editing and deletion. The table is refilled from the map view on refresh, on
 * activation and when the map changes. The table selection is copied into selectedWalls and handed
 * to the instrument. Edits and deletions change the map's walls, mark the wall buffer dirty and
 * repaint the view.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.common.map.wall.GenericMapDoor;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Draw;
import com.calsatro.d20.laf.ComponentProvider;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public final class Console_Draw extends Console_Abstract_Draw implements MapDependent {
    private final DM dm;
    /**
     * One instrument serves the panel's whole lifetime; the toggle actions change its mode rather
     * than replacing it.
     */
    private final MapInstrument_Draw drawInstrument;

    private MultiSortTable table;
    private final DrawTableModel tableModel;

    /**
     * Walls behind the selected table rows, or null when nothing is selected, which
     * deleteSelectedWalls treats as nothing to do.
     */
    private GenericMapWall[] selectedWalls;

    public Console_Draw(DM dm) {
        this.dm = dm;
        tableModel = new DrawTableModel();
        drawInstrument = new MapInstrument_Draw(dm, this);
        // Starts in wall mode, matching the Wall toggle that buildContent_Initial selects first.
        drawInstrument.assignToWall();
    }

    public String getName() {
        return drawInstrument.getName();
    }

    @Override
    protected JComponent buildContent_Initial() {
        WallAction wallAction = new WallAction();
        DoorAction doorAction = new DoorAction();
        EraserAction eraserAction = new EraserAction();
        Action[] actions = {wallAction, doorAction, eraserAction};
        JComponent buttons = PanelFactory.newClearPanel(new GridLayout(1, actions.length, 2, 0));
        ButtonGroup group = new ButtonGroup();

        // The group keeps exactly one mode button pressed. Calling setSelected on button 0 does
        // not fire its action, so the constructor sets wall mode itself.
        for (int i = 0; i < actions.length; i++) {
            JToggleButton current = LAF.ToggleButton.common(actions[i]);
            group.add(current);
            buttons.add(current);
            if (i == 0)
                current.setSelected(true);
        }

        JComponent form = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        form.add(buttons, BorderLayout.NORTH);
        form.add(buildTablePanel(), BorderLayout.CENTER);
        form.add(LAF.Button.common(new DeleteSelectedAction()), BorderLayout.SOUTH);
        form.setBorder(D20LF.Brdr.padded(2));

        JComponent content = MapPropertiesWRP.attachEditButton(dm, new ComponentProvider.MVC(this), form);
        PanelFactory.fixWidth(content, 200);
        return content;
    }

    private JComponent buildTablePanel() {
        this.table = D20LF.Tbl.common();
        this.table.setModel(tableModel);

        // Type cells are edited through a combo of the two labels, which setValueAt compares
        // against.
        String[] rtnSomeNames = {WALL_LABEL, DOOR_LABEL};
        TableColumn typeColumn = table.getColumnModel().getColumn(Cols.COL_TYPE);
        typeColumn.setCellEditor(D20LF.Tbl.editorCombo(rtnSomeNames));
        typeColumn.setPreferredWidth(95);

        // The Delete key in the table removes the selected walls, the same as the Delete Selected
        // button.
        table.addKeyListener(new KeyPressedAdapter() {
            @Override
            public void pressedDelete() {
                deleteSelectedWalls();
            }
        });
        table.getSelectionModel().addListSelectionListener(new TableSelector());
        return D20LF.Spcl.sPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    private void updateSelectedWalls() {
        // These row numbers index the model's list directly: with rows 0 and 2 selected, elements
        // 0 and 2 of that list go to the instrument.
        int[] selectedRows = table.getSelectedModelRows();
        if (selectedRows.length > 0) {
            List<?> walls = tableModel.accessList();
            selectedWalls = new GenericMapWall[selectedRows.length];
            for (int s = 0; s < selectedRows.length; s++)
                selectedWalls[s] = (GenericMapWall) walls.get(selectedRows[s]);
        } else
            selectedWalls = null;

        drawInstrument.assignSelectedWalls(selectedWalls);
        // Only the instrument layer is repainted, because a change of selection does not change
        // wall geometry.
        dm.accessMapView().repaint_Instrument();
    }

    private void deleteSelectedWalls() {
        if (selectedWalls == null)
            return;

        GenericMapView view = dm.accessMapView();
        // Removes walls from the map's own wall list, matching each one by equals against every
        // selected wall. Using the iterator's remove avoids a ConcurrentModificationException
        // during the loop.
        List<GenericMapWall> walls = view.accessMap().getWalls();
        Iterator<GenericMapWall> it = walls.iterator();
        while (it.hasNext()) {
            GenericMapWall wall = it.next();

            for (int s = 0; s < selectedWalls.length; s++) {
                if (wall.equals(selectedWalls[s])) {
                    it.remove();
                    break;
                }
            }
        }
        // The wall buffer is marked dirty before the repaint, and refresh then reloads the table
        // from the map.
        view.makeBufferDirty_WallsOnly();

        view.repaint();
        refresh();
    }

    @Override
    public void activate() {
        // Makes the draw instrument the console's active one and reloads the table each time the
        // panel is shown.
        dm.accessMapConsoleView().assignInstrument(drawInstrument);

        refresh();
    }

    @Override
    public void deactivate() {
        dm.accessMapConsoleView().dismissCurrentInstrument(drawInstrument);
    }

    @Override
    public void refresh() {
        GenericMapView view = dm.accessMapView();
        // With no map loaded, the table gets an empty list.
        List<GenericMapWall> list = view.hasMap() ? view.accessMap().getWalls() : new ArrayList<>();
        tableModel.assignList(list);
    }

    @Override
    public void reap() {
    }

    @Override
    public void recognizeMapChanged(GenericMapView view) {
        refresh();
    }

    private static final String WALL_LABEL = "Wall";
    private static final String DOOR_LABEL = "Door";

    private class DrawTableModel extends AbstractTableModelBackedByList {

        @Override
        public String[] declareColumns() {
            return new String[]{"Type", "x1", "y1", "x2", "y2"};
        }

        /**
         * Columns follow the declareColumns order through the Cols indexes. Coordinates come from
         * the wall's from and to points, boxed as Integer.
         */
        public Object resolveValue(Object object, int col) {
            GenericMapWall wall = (GenericMapWall) object;
            switch (col) {
                case Cols.COL_TYPE:
                    return wall.getName();
                case Cols.COL_X1:
                    return new Integer(wall.getFrom().x);
                case Cols.COL_Y1:
                    return new Integer(wall.getFrom().y);
                case Cols.COL_X2:
                    return new Integer(wall.getTo().x);
                case Cols.COL_Y2:
                    return new Integer(wall.getTo().y);
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Every cell, including Type, is editable.
            return true;
        }

        @Override
        public void setValueAt(Object val, int row, int col) {
            GenericMapWall wall = (GenericMapWall) accessList().get(row);

            // Changing the type swaps in a new object built from the old wall. The exact label
            // "Wall" gives a GenericMapWall, and any other value gives a GenericMapDoor.
            if (col == Cols.COL_TYPE) {
                GenericMapWall newWall;
                if (WALL_LABEL.equals(val))
                    newWall = new GenericMapWall(wall);
                else
                    newWall = new GenericMapDoor(wall);
                accessList().set(row, newWall);
                fireTableRowsUpdated(row, row);
            } else {
                int value;
                try {
                    // Non-integer text such as "abc" triggers the look-and-feel error feedback and
                    // returns before the wall or the view is touched. "12" in the x1 column calls
                    // assignX1(12).
                    value = Integer.parseInt(val.toString());
                } catch (NumberFormatException e) {
                    UIManager.getLookAndFeel().provideErrorFeedback(table);
                    return;
                }
                switch (col) {
                    case Cols.COL_X1:
                        wall.assignX1(value);
                        break;
                    case Cols.COL_Y1:
                        wall.assignY1(value);
                        break;
                    case Cols.COL_X2:
                        wall.assignX2(value);
                        break;
                    case Cols.COL_Y2:
                        wall.assignY2(value);
                        break;
                }
            }

            // Re-reads the selection because a type change replaced the row's object and
            // selectedWalls could still hold the old one. The wall buffer is then marked dirty and
            // the view repainted.
            updateSelectedWalls();
            GenericMapView view = dm.accessMapView();
            view.makeBufferDirty_WallsOnly();
            view.repaint();
        }
    }

    private class TableSelector implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent event) {
            // Skips the intermediate events of a drag and updates once the selection settles.
            if (!event.getValueIsAdjusting())
                updateSelectedWalls();
        }

    }

    private class WallAction extends AbstractAction {
        private WallAction() {
            super("Wall");
        }

        public void actionPerformed(ActionEvent ae) {
            drawInstrument.assignToWall();
        }
    }

    private class DoorAction extends AbstractAction {
        private DoorAction() {
            super("Door");
        }

        public void actionPerformed(ActionEvent ae) {
            drawInstrument.assignToDoor();
        }
    }

    private class EraserAction extends AbstractAction {
        private EraserAction() {
            super("Eraser");
        }

        public void actionPerformed(ActionEvent ae) {
            drawInstrument.assignToEraser();
        }
    }

    private class DeleteSelectedAction extends AbstractAction {
        private DeleteSelectedAction() {
            super("Delete Selected");
        }

        public void actionPerformed(ActionEvent ae) {
            deleteSelectedWalls();
        }
    }

    /**
     * Column indexes, which must match the order in declareColumns.
     */
    private static class Cols {
        private final static int COL_TYPE = 0;
        private final static int COL_X1 = 1;
        private final static int COL_Y1 = 2;
        private final static int COL_X2 = 3;
        private final static int COL_Y2 = 4;
    }
}
