/*
 * Shows a creature's energy resistances as one summary label and, when the view is editable, opens
 * a popup table to edit each resistance type. The constructor keeps the result of
 * ObjectLibrary.deepCloneUsingSerialization(template.getER()) as elementalResistance, and every
 * edit goes to that object. EditGump wraps each named ResistanceModel in a ResistanceMVC that
 * holds pending resistance, immunity and vulnerability values. The table reads and writes only
 * those pending values. The gump's commit() pushes them into the models and refreshes the label,
 * and commit(CreatureTemplate) hands the edited object to a target template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.ResistanceModel;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

public final class Content_ElementalResistance extends AbstractCreatureContent {
    private final AbstractApp app;
    private final JLabel label;
    /**
     * The object edited by the popup, read by refresh() for the label text and passed whole to the
     * target in commit(CreatureTemplate).
     */
    private final CreatureElementalResistance elementalResistance;
    private final CreatureTemplate template;

    private class EditGump extends D20PopupGump {
        /**
         * Filled by buildContent(); commit() walks this array, so it only has rows once the
         * content has been built.
         */
        private ResistanceMVC[] mvcs;

        /**
         * One row of the table: holds pending values for one resistance type, seeded from its
         * model and written back only by apply().
         */
        private class ResistanceMVC extends D20AbstractMVC {
            private final ResistanceModel model;

            private int resistance;

            private boolean immunity;

            private boolean vulnerable;

            private final String name;

            /**
             * Copies the model's current values so edits in the table leave the model untouched
             * until apply().
             */
            private ResistanceMVC(final String name, final ResistanceModel model) {
                this.name = name;
                this.model = model;
                this.resistance = model.getResistance();
                this.immunity = model.isImmunity();
                this.vulnerable = model.isVulnerability();
            }

            public String getName() {
                return this.name;
            }

            public int getResistance() {
                return this.resistance;
            }

            public boolean getImmunity() {
                return this.immunity;
            }

            public boolean getVulnerable() {
                return this.vulnerable;
            }

            /**
             * Table edits arrive as text. Text that does not parse as an int logs a warning and
             * stores 0, so "abc" becomes 0. Negative numbers parse and are kept as typed.
             */
            public void setResistance(String val) {
                try {
                    resistance = Integer.parseInt(val);
                } catch (NumberFormatException nfe) {
                    LoggingManager.warn(getClass(), "Error trying to convert resistance " + val + " to a number!");
                    resistance = 0;
                }
            }

            public void setImmune(boolean val) {
                immunity = val;
            }

            public void setVulnerable(boolean val) {
                vulnerable = val;
            }

            /**
             * Reads the model, not the pending fields, so it reflects values as of the last
             * apply(). It is true when the model is immune or vulnerable, or when its resistance
             * is above 0.
             */
            private boolean hasResistance() {
                if (!model.isImmunity() && !model.isVulnerability()) {
                    if (model.getResistance() > 0) {
                        return true;
                    }
                    return false;
                }
                return true;
            }

            /**
             * Copies all three pending values into the shared model. Nothing reaches the model
             * before the gump's commit() calls this.
             */
            private void apply() {
                model.setResistance(this.resistance);
                model.setImmunity(this.immunity);
                model.setVulnerability(this.vulnerable);
            }

            /**
             * Returns an empty clear panel. The row is shown through the table, not through its
             * own view.
             */
            protected JComponent buildContent_Initial() {
                return PanelFactory.newClearPanel();
            }
        }

        @Override
        protected JComponent buildContent() {
            // One ResistanceMVC per entry in NAMES, each bound to the model returned by
            // accessResistance for that name. Row order follows NAMES until the table sorts.
            String[] resistanceNames = CreatureElementalResistance.NAMES;
            mvcs = new ResistanceMVC[resistanceNames.length];
            for (int i = 0; i < resistanceNames.length; i++) {
                mvcs[i] = new ResistanceMVC(resistanceNames[i], elementalResistance.accessResistance(resistanceNames[i]));
            }
            JComponent c = PanelFactory.newClearPanel(new BorderLayout());
            c.setPreferredSize(new Dimension(350, 235));
            JLabel jl = new JLabel("Energy Resistance / Immunity / Vulnerability");
            jl.setFont(D20LF.F.common(16f));
            D20LF.F.goBold(jl);
            jl.setForeground(Color.BLACK);
            jl.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
            MultiSortTable table = new MultiSortTable(new ERTableModel(mvcs));
            JScrollPane scrollPane = LAF.Area.sPane(table);
            // Sets an initial sorting status on column 0, the Type column.
            table.setSortingStatus(0, 1);
            LAF.Table.mold(table);
            // Only Type gets a minimum width. The three value columns get small preferred widths.
            table.getColumnModel().getColumn(0).setMinWidth(75);
            table.getColumnModel().getColumn(1).setPreferredWidth(18);
            table.getColumnModel().getColumn(2).setPreferredWidth(24);
            table.getColumnModel().getColumn(3).setPreferredWidth(30);
            c.add(jl, "North");
            c.add(scrollPane, "Center");
            return c;
        }

        /**
         * Adapts the ResistanceMVC array to four columns: Type, Resist, Immunity, Vulnerability.
         */
        private class ERTableModel extends AbstractTableModel {
            private final ResistanceMVC[] mvcs;

            private final String[] columnNames = new String[]{"Type", "Resist", "Immunity", "Vulnerability"};

            public ERTableModel(ResistanceMVC[] mvcs) {
                this.mvcs = mvcs;
            }

            public int getColumnCount() {
                return this.columnNames.length;
            }

            public int getRowCount() {
                return this.mvcs.length;
            }

            public String getColumnName(int columnIndex) {
                return this.columnNames[columnIndex];
            }

            /**
             * Column 1 is returned as a String, so edited values come back as Strings for
             * setResistance. Columns 2 and 3 return Booleans. Any other column index yields "NA".
             */
            public Object getValueAt(int rowIndex, int columnIndex) {
                ResistanceMVC mvc = mvcs[rowIndex];
                switch (columnIndex) {
                    case 0:
                        return mvc.getName();
                    case 1:
                        return String.valueOf(mvc.getResistance());
                    case 2:
                        return mvc.getImmunity();
                    case 3:
                        return mvc.getVulnerable();
                }
                return "NA";
            }

            /**
             * Every column except Type (column 0) can be edited.
             */
            public boolean isCellEditable(int row, int column) {
                if (column > 0) {
                    return true;
                }
                return false;
            }

            /**
             * Takes the class from row 0's value: String for Type and Resist, Boolean for Immunity
             * and Vulnerability. The casts in setValueAt depend on these types.
             */
            public Class getColumnClass(int columnIndex) {
                return this.getValueAt(0, columnIndex).getClass();
            }

            /**
             * Writes into the pending fields only. Column 0 and unknown columns are ignored, but a
             * cell update is still fired.
             */
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                ResistanceMVC mvc = mvcs[rowIndex];
                switch (columnIndex) {
                    case 1:
                        mvc.setResistance((String) aValue);
                        break;
                    case 2:
                        mvc.setImmune((Boolean) aValue);
                        break;
                    case 3:
                        mvc.setVulnerable((Boolean) aValue);
                        break;
                    default:
                        break;
                }
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        /**
         * Applies every row to its model, then refreshes the outer label so it shows the new
         * summary.
         */
        protected void commit() throws UserVisibleException {
            for (int i = 0; i < mvcs.length; i++) {
                mvcs[i].apply();
            }
            Content_ElementalResistance.this.refresh();
        }
    }

    /**
     * Each click builds a fresh EditGump, so its rows re-read the current model values and discard
     * earlier unapplied edits.
     */
    private class MouseClickAction implements ActionListener {
        public void actionPerformed(ActionEvent arg0) {
            new EditGump().showWindow(app, label);
        }
    }

    public Content_ElementalResistance(AbstractApp app, CreatureTemplate template, boolean isEditable) {
        super(template, isEditable);
        this.app = app;
        this.template = template;
        this.label = D20LF.L.labelCommon_Left("");
        this.label.setBorder(D20LF.Brdr.outlineAlpha());
        // The click handler and hand cursor are added only in editable mode, so a read-only view
        // never opens the popup.
        if (isEditable) {
            // The hand cursor hints that the label can be clicked.
            this.label.setCursor(new Cursor(Cursor.HAND_CURSOR));
            new ButtonMimicAdapter(this.label, new MouseClickAction());
        }
        this.elementalResistance = (CreatureElementalResistance) ObjectLibrary.deepCloneUsingSerialization(template.getER());
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
        JPanel labeledLeft = D20PanelFactory.labeledLeftColorBox_WhiteBackground(this.label, "ER", null, null, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG);
        // Finds the JLabel inside the labeled box and matches its width to a shaded "DR" box. A
        // failure is only logged, and the panel is still added below.
        try {
            PanelFactory.matchWidth((JLabel) PanelFactory.fetchFromWithin(labeledLeft, JLabel.class), D20LF.L.shadedBox("DR", Color.WHITE, Color.BLACK));
        } catch (Exception e) {
            LoggingManager.severe(Content_ElementalResistance.class, "Failed to match size");
        }
        add(labeledLeft, "Center");
        refresh();
    }

    public JLabel accessLabel() {
        return this.label;
    }

    /**
     * Prefixes a space to the summary, or shows " none" when there is no object. The tooltip is
     * built from the label text, so a null object gives "Energy Resistance  none".
     */
    public void refresh() {
        if (this.elementalResistance != null) {
            this.label.setText(" " + this.elementalResistance.formatER());
        } else {
            this.label.setText(" none");
        }
        this.label.setToolTipText("Energy Resistance " + this.label.getText());
        PanelFactory.fixWidth(this.label, 10);
    }

    /**
     * Passes the edited object itself to the target, not a further copy.
     */
    public void commit(CreatureTemplate target) {
        target.setER(this.elementalResistance);
    }
}
