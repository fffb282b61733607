/*
 * Lets the user edit one category header at a time, selected from a combo listing every flattened
 * category path. Changing the combo saves the shown values into _currentHeader, then loads the
 * header for the new name from the model's map, creating it if needed. If saving fails, the combo
 * is set back to the previous name while _updating blocks the listener. commit saves the shown
 * header and removes every empty header from the map.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
final class CategoryHeadersArea extends JComponent {
    private static final Logger LOG = Logger.getLogger(CategoryHeadersArea.class);

    private final JComboBox _combo;

    private final HeroItemArea _headerArea;

    private final MarketplaceModel _model;

    private CategoryHeaderModel _currentHeader;

    /**
     * Set only while the combo is reset in code, so that the listener does not save and load
     * again.
     */
    private boolean _updating = false;

    CategoryHeadersArea(MarketplaceModel model) {
        this._model = model;

        this.setBorder(D20LF.Brdr.titled("Category Headers"));

        // Retrieve heirarchical category list
        final Vector<String> names = CategoryTree.flatten(model.getCategories());

        // loadCurrent reads the selected item right after construction, so at least one category
        // must exist.
        this._combo = D20LF.Spcl.combo(names);
        this._combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (CategoryHeadersArea.this._updating)
                    return;

                try {
                    // Must run before loadCurrent, which replaces _currentHeader.
                    saveCurrent();

                    loadCurrent();
                } catch (UserVisibleException e1) {
                    // Backout
                    CategoryHeadersArea.this._updating = true;
                    // Restores the header that failed to save, so the user stays on it with the
                    // edited values.
                    CategoryHeadersArea.this._combo.setSelectedItem(CategoryHeadersArea.this._currentHeader.getName());
                    CategoryHeadersArea.this._updating = false;

                    D20LF.Dlg.showError(CategoryHeadersArea.this, e1);
                }
            }
        });

        this._headerArea = new HeroItemArea();

        // Runs after _headerArea exists, because loadCurrent shows the header in it.
        loadCurrent();

        JComponent tools = LAF.Area.clear(2, 0);
        tools.add(D20LF.Pnl.labeled("Category ", this._combo), BorderLayout.CENTER);
        tools.add(LAF.Button.common(new AbstractAction("Clear") {
            {
                putValue(SHORT_DESCRIPTION, "Clears the values for the header for the active Category");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears only the displayed fields. The model header is emptied by the next save
                // through saveCurrent.
                if (!CategoryHeadersArea.this._headerArea.isEmpty()) {
                    if (D20LF.Dlg.showConfirmation(CategoryHeadersArea.this,
                            "Are you sure you wish to clear the header for the active Category?"))
                        CategoryHeadersArea.this._headerArea.clear();
                }
            }
        }), BorderLayout.EAST);

        this.setLayout(new BorderLayout(0, 1));
        this.add(tools, BorderLayout.NORTH);
        this.add(this._headerArea, BorderLayout.SOUTH);
    }

    /**
     * An emptied area clears the model header instead of committing it, which lets commit cull the
     * header later.
     */
    private void saveCurrent() throws UserVisibleException {
        if (!this._headerArea.isEmpty())
            this._headerArea.commit(this._currentHeader);
        else
            this._currentHeader.clear();
    }

    /**
     * A missing header is created and put into the map at once, so every category visited gets an
     * entry even if it is never edited; commit removes those if they are still empty.
     */
    private void loadCurrent() {
        String name = this._combo.getSelectedItem().toString();

        final Map<String, CategoryHeaderModel> map = this._model.getCategoryHeaders();
        CategoryHeaderModel header = map.get(name);
        if (null == header) {
            header = new CategoryHeaderModel();
            header.setName(name);

            map.put(name, header);

        }

        this._currentHeader = header;

        this._headerArea.reflect(this._currentHeader);
    }

    /**
     * Works on the area's own model map. Removing through the iterator allows deletion while
     * traversing.
     */
    void commit(MarketplaceModel target) throws UserVisibleException {
        saveCurrent();

        final Map<String, CategoryHeaderModel> map = this._model.getCategoryHeaders();
        Iterator<Map.Entry<String, CategoryHeaderModel>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, CategoryHeaderModel> entry = iter.next();
            CategoryHeaderModel header = entry.getValue();
            if (header.isEmpty()) {
                LOG.debug("Culled empty header: " + entry.getKey());
                iter.remove();
            }
        }
    }

}
