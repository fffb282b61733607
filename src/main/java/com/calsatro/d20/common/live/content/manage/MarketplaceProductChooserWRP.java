/*
 * Shows a dialog panel with OK and Cancel that lists marketplace products in a sortable,
 * text-filtered table. A change to the filter text re-filters the table model and selects the
 * first row that remains. An optional Published combo narrows the list to live or idle products
 * before the filter text is applied. By default a double-click presses OK. Callers read the choice
 * after the dialog closes through peekSelected or peekSelecteds, and recognizePressedOK refuses OK
 * while no row is selected.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumnModel;

final class MarketplaceProductChooserWRP extends D20OKCancelReadyPanel {
    private final MultiSortTable table;
    private final ProductTableModel tableModel;
    /**
     * Run on a left double-click. The constructor installs a default that presses OK, and
     * setDoubleClickLogic can replace it.
     */
    private Runnable doubleClickLogic;

    /**
     * Always created and set to Both, even when it is not shown, because refreshTable reads its
     * selection on every rebuild.
     */
    private final JComboBox publishedCombo;

    MarketplaceProductChooserWRP(Map<String, MarketplaceProductModel> products) {
        this(products, false);
    }

    MarketplaceProductChooserWRP(Map<String, MarketplaceProductModel> products, boolean showPublished) {
        // Must be assigned before refreshTable runs below, which iterates this map.
        this.products = products;

        table = LAF.Table.common();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableModel = new ProductTableModel();
        table.setModel(tableModel);

        final D20FilterMVC filter = new D20FilterMVC();
        filter.allowEscape();
        filter.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Reapplies the filter text, then selects row 0 so that OK has a selection
                // whenever any product matches.
                tableModel.recognizeFilter(filter.getFilter());

                if (0 < tableModel.getRowCount())
                    table.setSelectedModelRow(0);
            }
        });

        table.addMouseListener(new EliteMouseAdapter() {
            @Override
            protected void leftPressed(MouseEvent e) {
                if (e.getClickCount() == 2)
                    doubleClickLogic.run();
            }
        });
        setDoubleClickLogic(new Runnable() {
            @Override
            public void run() {
                // Presses OK only while the panel sits in a window, so a double-click does nothing
                // when the panel is not shown in a window.
                if (isInWindow())
                    doClick_OK();
            }
        });

        // format table
        final TableColumnModel tcm = table.getColumnModel();
        {
            // The Col constants index the view's columns in declareColumns order, so ID and price
            // stay narrow and name gets the most space.
            tcm.getColumn(ProductTableModel.Col.ID).setMaxWidth(40);
            tcm.getColumn(ProductTableModel.Col.NAME).setPreferredWidth(300);
            tcm.getColumn(ProductTableModel.Col.PRICE).setMaxWidth(40);
        }

        final JComponent filterRow = LAF.Area.clear(2, 0);
        filterRow.add(filter.buildView(), BorderLayout.CENTER);

        publishedCombo = D20LF.Spcl.combo(Published.values());
        // init state
        publishedCombo.setSelectedItem(Published.Both);

        // When this is false the combo is never shown or wired, so it stays at Both and every
        // product is listed.
        if (showPublished) {
            final JPanel publishedRow = LAF.Area.Floating.vertical(publishedCombo);
            PanelFactory.fixWidth(publishedRow, 55);
            filterRow.add(publishedRow, BorderLayout.WEST);

            publishedCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshTable();
                    // Puts focus back in the filter text field so typing can continue after
                    // picking from the combo.
                    filter.accessTextfield().requestFocus();
                }
            });
        }

        refreshTable();

        setLayout(new BorderLayout(0, 2));
        add(filterRow, BorderLayout.NORTH);
        add(LAF.Area.sPaneVertical(table), BorderLayout.CENTER);
        setPreferredSize(new Dimension(700, 400));
        setInitialFocusComponent(filter.accessTextfield());
        setResizable(true);
    }

    /**
     * Multiple selection is needed for peekSelecteds to return more than one product.
     */
    public void setMultiSelect(boolean multi) {
        table.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    private Map<String, MarketplaceProductModel> products;

    /**
     * Swaps in a new product map and rebuilds the rows, keeping the current filter text and
     * published choice.
     */
    void resetTableModel(Map<String, MarketplaceProductModel> products) {
        this.products = products;
        refreshTable();
    }

    /**
     * Rebuilds the rows from the published choice, then reapplies the last filter text. Scrolling
     * to the last row is deferred to a later event so that the table has taken in the new rows
     * first.
     */
    private void refreshTable() {
        final List<MarketplaceProductModel> list = new ArrayList<>();
        for (final MarketplaceProductModel model : this.products.values()) {
            final boolean accept;
            switch ((Published) publishedCombo.getSelectedItem()) {
                case Idle:
                    // Idle keeps only products that are not live.
                    accept = !model.isLive();
                    break;

                case Live:
                    accept = model.isLive();
                    break;

                case Both:
                default:
                    accept = true;
                    break;
            }

            if (accept)
                list.add(model);
        }

        tableModel.assignList(list);
        tableModel.recognizeLastKnownFilter();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                table.scrollRectToVisible(table.getCellRect(tableModel.getRowCount() - 1, 0, true));
            }
        });
    }

    public void setDoubleClickLogic(Runnable doubleClickLogic) {
        this.doubleClickLogic = doubleClickLogic;
    }

    @Override
    public String getTitle() {
        return "Choose Product";
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        // A negative model row means nothing is selected, so OK is blocked with a message the user
        // can see.
        if (0 > table.getSelectedModelRow())
            throw new UserVisibleException("Please select a Product");
    }

    /**
     * Looks up the row by its model index, so sorting the view does not change which product is
     * returned.
     */
    MarketplaceProductModel peekSelected() {
        final int row = table.getSelectedModelRow();
        return tableModel.accessRow(row);
    }

    List<MarketplaceProductModel> peekSelecteds() {
        final int[] modelIndices = table.getSelectedModelRows();

        final List<MarketplaceProductModel> selectedProducts = new ArrayList<>(modelIndices.length);

        for (int a = 0; a < modelIndices.length; a++)
            selectedProducts.add(tableModel.accessRow(modelIndices[a]));

        return selectedProducts;
    }

    private static class ProductTableModel extends AbstractTableModelBackedByFilteredList<MarketplaceProductModel> {

        @Override
        protected boolean retainPreviouslySortedOrder() {
            return false;
        }

        @Override
        public String[] declareColumns() {
            return new String[]{"Id", "Name", "Publisher", "Category", "Price"};
        }

        @Override
        public Object resolveValue(MarketplaceProductModel from, int col) {
            switch (col) {
                case Col.ID:
                    // Products that are not live show their ID with a "*" prefix, for example
                    // "*42".
                    return from.isLive() ? from.getId() : "*" + from.getId();

                case Col.NAME:
                    return from.getName();

                case Col.PRICE:
                    return from.getPrice();

                case Col.PUBLISHER:
                    return from.getPublisher();

                case Col.CATEGORY:
                    return from.getCategory();

                default:
                    return "?";
            }
        }

        @Override
        protected boolean acceptsFilter(MarketplaceProductModel product, String filter) {
            filter = filter.toLowerCase();

            if (product.getName().toLowerCase().contains(filter))
                return true;

            if (product.getPublisher().toLowerCase().contains(filter))
                return true;

            if (product.getCategory().toLowerCase().contains(filter))
                return true;

            return false;
        }

        /**
         * Column indices that must match the order of the names in declareColumns.
         */
        private static class Col {
            private static final int ID = 0;
            private static final int NAME = 1;
            private static final int PUBLISHER = 2;
            private static final int CATEGORY = 3;
            private static final int PRICE = 4;
        }
    }

    enum Published {
        Idle, Live, Both;

        private static final Published[] ALL = {Idle, Live, Both};
    }
}
