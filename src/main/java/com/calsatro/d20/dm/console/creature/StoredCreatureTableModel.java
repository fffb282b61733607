/*
 * Shows stored creature references as table rows in four columns: picture, name, module and lock
 * state. buildTable puts the model into a MultiSortTable, attaches an image renderer and keeps the
 * picture and lock columns narrow. Static helpers decide whether a row passes a text filter on its
 * name or module, and collect the module names to use as filter categories.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class StoredCreatureTableModel extends AbstractTableModelBackedByList {

    /**
     * The constructor is private, so only buildTable creates this model.
     */
    private StoredCreatureTableModel() {
    }

    @Override
    public String[] declareColumns() {
        return Cols.ALL;
    }

    @Override
    public Object resolveValue(Object row, int columnIndex) {
        // Every row must be a StoredCreatureTemplateReference, or this cast throws
        // ClassCastException.
        StoredCreatureTemplateReference stct = (StoredCreatureTemplateReference) row;

        switch (columnIndex) {
            case Cols.PIC:
                // Builds a short-lived CreatureTemplate from the name, image ID and team, which
                // the picture renderer set in buildTable draws.
                return new CreatureTemplate(stct.getCreatureName(), stct.getImageID(), stct.getTeam());
            case Cols.NAME:
                return stct.getCreatureName();
            case Cols.MODULE: {
                String name =stct.getCreatureModuleName();
                // A creature with no module shows an empty cell instead of null.
                if (name == null)
                    return "";

                return name;
            }
            case Cols.PROTECTED:
                return stct.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
            default:
                return "";
        }
    }

    public static MultiSortTable buildTable(DM dm) {
        MultiSortTable table = D20LF.Tbl.common();
        table.setModel(new StoredCreatureTableModel());
        // The 32 row height matches the 32 maximum width of the picture column.
        table.setRowHeight(32);

        TableColumnModel tcm = table.getColumnModel();
        {
            TableColumn pictures = tcm.getColumn(Cols.PIC);
            pictures.setMaxWidth(32);
            pictures.setCellRenderer(new ScaledIconByCreatureImageIDCellRenderer(dm.accessImageProvider()));

            // Cols.PROTECTED holds only the lock icon.
            TableColumn protection = tcm.getColumn(Cols.PROTECTED);
            protection.setMaxWidth(16);
        }

        return table;
    }

    /**
     * Only the creature text is upper-cased, so the caller must pass an upper-cased filter. For
     * example, "gob" never matches "Goblin", but "GOB" does. The creature name must not be null.
     */
    public static boolean isFilterSurvivor(String filter, StoredCreatureTemplateReference creature) {
        // Filter by name of the creature
        if (creature.getCreatureName().toUpperCase().contains(filter))
            return true;

        // Filter by creature's module
        String module = creature.getCreatureModuleName();
        // A null module is skipped, so the filter can only match on the name.
        if (module != null && module.toUpperCase().contains(filter))
            return true;


        return false;
    }

    public static Set<String> declareFilterCategories(List<StoredCreatureTemplateReference> list) {
        // The HashSet removes duplicate module names. Creatures with no module add a single null
        // entry.
        Set<String> modules = new HashSet<String>();

        for (StoredCreatureTemplateReference scts : list)
            modules.add(scts.getCreatureModuleName());

        return modules;
    }

    /**
     * Each index constant must match its header's position in ALL. The lock column has an empty
     * header.
     */
    public static class Cols {
        public static final String[] ALL = {"Pic", "Name", "Module", ""};

        public static final int PIC = 0;
        public static final int NAME = 1;
        public static final int MODULE = 2;
        public static final int PROTECTED = 3;
    }
}
