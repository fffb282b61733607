/*
 * Shows the chosen product's name in a read-only text field, optionally behind a label. The field
 * is wired to a Choose action that opens MarketplaceProductChooserWRP over all of the
 * marketplace's products and stores the pick when the dialog is not cancelled. Every assignment,
 * including the initial one from the constructor, notifies change listeners.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Chooses only a single product
 * <p>
 * Generates events
 */
final class SelectedProductArea extends D20AbstractMVC {
    private static final Logger LOG = Logger.getLogger(SelectedProductArea.class);

    private final MarketplaceModel marketplace;
    private final JTextField field;
    private MarketplaceProductModel product;

    private final String label;

    /**
     * A null productId starts the area empty. An ID that is not among the loaded products logs a
     * warning and also leaves it empty.
     */
    SelectedProductArea(String label, Integer productId, MarketplaceModel m) {
        this.label = label;

        this.marketplace = m;

        this.field = LAF.Text.field();
        this.field.setEditable(false);

        if (null != productId) {
            // Products are keyed by string ID, so the Integer is converted before the lookup.
            final MarketplaceProductModel product = this.marketplace.getProducts().get(productId.toString());
            if (null != product) {
                assignProduct(product);
            } else
                LOG.warn("Product not found for id: " + productId);
        }

        final AbstractAction chooseAction = new AbstractAction("Choose") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final MarketplaceProductChooserWRP chooser = new MarketplaceProductChooserWRP(SelectedProductArea.this.marketplace.getProducts());
                chooser.showDialog(SelectedProductArea.this.field);
                // Cancelling keeps the current product unchanged.
                if (!chooser.isCancelled()) {
                    assignProduct(chooser.peekSelected());
                }
            }
        };
        new ButtonMimicAdapter(this.field, chooseAction);
    }

    /**
     * Passing null clears both the stored product and the field text, and listeners are still
     * notified.
     */
    void assignProduct(MarketplaceProductModel product) {
        this.product = product;
        this.field.setText(null != product ? product.getName() : "");

        notifyChangeListeners();
    }

    MarketplaceProductModel peekProduct() {
        return this.product;
    }

    @Override
    protected JComponent buildContent_Initial() {
        final JComponent view = LAF.Area.clear(4, 0);
        if (null != this.label)
            view.add(LAF.Label.common(this.label), BorderLayout.WEST);
        view.add(this.field);
        return view;
    }
}
