/*
 * Places a filter view above a scroll pane that holds an inventory table, and passes each filter
 * change on to the table's model. The watcher casts the table's model to
 * GenericItemInventoryTableModel on every change, so the table must keep a model of that type.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20FilterMVC;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ItemTableWithFilterArea extends JComponent {

    private final GenericItemInventoryTable table;

    private final D20FilterMVC filter;

    public ItemTableWithFilterArea(final GenericItemInventoryTable tableArg) {
        table = tableArg;
        filter = new D20FilterMVC();
        filter.addChangeListener(new FilterWatcher());

        this.setLayout(new BorderLayout());
        this.add(filter.buildView(), BorderLayout.NORTH);
        this.add(LAF.Area.sPane(tableArg), BorderLayout.CENTER);
    }

    @Override
    public void requestFocus() {
        // Focus goes to the component the filter names, not to this container. The null check
        // covers calls that arrive before the constructor has set the filter.
        if (null != filter && filter.isViewValid())
            filter.declareInitialFocus().requestFocus();
    }

    public boolean isFilterActive() {
        return filter.hasFilter();
    }


    public D20FilterMVC getFilter() {
        return filter;
    }

    public GenericItemInventoryTable getTable() {
        return table;
    }

    private class FilterWatcher implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent e) {
            // The cast runs again on each event, so it picks up whatever model the table holds at
            // that moment.
            final GenericItemInventoryTableModel model = (GenericItemInventoryTableModel) table.getModel();
            model.recognizeFilter(filter.getFilter());
        }
    }
}
