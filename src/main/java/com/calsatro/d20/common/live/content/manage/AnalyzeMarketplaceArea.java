/*
 * Shows a management tab that loads all products from the creator service on first activation and
 * lists them in a multi-select chooser, with toolbar actions to recover, publish, unpublish or
 * mass-gift the selected products. The constructor only installs the blocker view.
 * InititializeLogic fetches data on a background thread, then builds the chooser and toolbar on
 * the Swing event thread, so _products, _productChooser and _productProvider are null until that
 * step completes. Each action resolves the selection through the one shared provider, which maps
 * chooser rows back to the fetched ProductMetaData by id.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AbstractManageArea;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.CompayDetailsComparator;
import com.calsatro.d20.common.live.content.CreatorMassGiftWRP;
import com.calsatro.d20.common.live.content.RecoverAction;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public final class AnalyzeMarketplaceArea extends AbstractManageArea {
    private static final Logger LOG = Logger.getLogger(AnalyzeMarketplaceArea.class);

    public static final String TAB_NAME = "Analyze Marketplace";

    /**
     * Supplies the admin, creator and catalog services, and is the parent component for the gift
     * dialogs.
     */
    private final AdminManagerWRP _adminWrp;
    /**
     * Holds all visible content for this tab; background work runs behind it, and setContent swaps
     * in the chooser once loading finishes.
     */
    private final BlockerView _blocker;

    /**
     * Assigned only on the event thread after loading. The toolbar that uses it is created in the
     * same step, so no action can run before it exists.
     */
    private MarketplaceProductChooserWRP _productChooser;

    /**
     * Every product fetched during initialization. It is the lookup source for selections and the
     * source for rebuilding chooser rows after publish changes.
     */
    private List<ProductMetaData> _products;

    /**
     * Shared by RecoverAction, PublishLogic and MassGiftAction so that all of them resolve the
     * selection the same way; assigned inside buildToolbar.
     */
    private RecoverAction.ProductProvider _productProvider;

    public AnalyzeMarketplaceArea(final AdminManagerWRP adminWRP) {
        this._adminWrp = adminWRP;
        this._blocker = D20LF.Spcl.blocker(LAF.Area.clear());
        this.setLayout(new BorderLayout());
        this.add(this._blocker);
    }

    /**
     * Builds the action row and, as a side effect, assigns _productProvider. It is called once,
     * from the initialization runnable, after _productChooser has been created.
     */
    @SneakyThrows
    private JComponent buildToolbar() {
        final JComponent buttons = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT, 2, 0));
        this._productProvider = new RecoverAction.ProductProvider() {
            @Override
            public List<ProductMetaData> provideProducts() throws UserVisibleException {
                List<MarketplaceProductModel> markets =
                        AnalyzeMarketplaceArea.this._productChooser.peekSelecteds();
                // An empty selection throws here, and each caller reports it in an error dialog
                // instead of acting on nothing.
                if (markets.isEmpty())
                    throw new UserVisibleException(
                            "Please select at least one Product and try again.");

                List<ProductMetaData> products = new ArrayList<>(markets.size());
                // Output follows the chooser's selection order, taking the first metadata whose
                // integer id, as a string, equals the model id (product 42 matches model id "42").
                // A selected id with no match is skipped, so the list can be shorter than the
                // selection.
                for (MarketplaceProductModel market : markets) {
                    for (ProductMetaData product : AnalyzeMarketplaceArea.this._products) {
                        if (Integer.toString(product.getId()).equals(market.getId())) {
                            products.add(product);
                            break;
                        }
                    }
                }

                return products;
            }
        };

        // The recover button receives the shared provider, the blocker, and the creator and
        // catalog services.
        buttons.add(LAF.Button.common(new RecoverAction(this._productProvider, this._blocker,
                this._adminWrp.svcCreator(), this._adminWrp.svcCatalog())));
        buttons.add(LAF.Button.common(new AbstractAction("Publish") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Constructing PublishLogic starts its worker thread, so the instance does not
                // need to be kept.
                new PublishLogic(true);
            }
        }));
        buttons.add(LAF.Button.common(new AbstractAction("Unpublish") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new PublishLogic(false);
            }
        }));

        final JComponent toolbar = LAF.Area.clear();
        toolbar.setBorder(D20LF.Brdr.padded(2, 0, 2, 2));
        toolbar.add(buttons, BorderLayout.CENTER);
        toolbar.add(LAF.Button.common(new MassGiftAction()), BorderLayout.EAST);

        return toolbar;
    }

    @Override
    protected void activateInitial() {
        // Loading happens only on the first activation. Later activations do nothing, so the list
        // changes only after a publish refresh.
        new InititializeLogic();
    }

    @Override
    protected void activateSubsequent() {

    }

    /**
     * Wraps each fetched metadata in a new model keyed by the model's id. LinkedHashMap keeps
     * fetch order, and a duplicate id keeps the later model in the earlier one's position. Because
     * it reads _products, it reflects publish flags that were changed in place.
     */
    private Map<String, MarketplaceProductModel> buildProductModels() {
        Map<String, MarketplaceProductModel> products = new LinkedHashMap<>();
        for (ProductMetaData pmd : this._products) {
            final MarketplaceProductModel mpm = new MarketplaceProductModel();
            mpm.load(pmd);
            products.put(mpm.getId(), mpm);
        }
        return products;
    }

    private final class InititializeLogic extends BlockerControl {

        private InititializeLogic() {
            super(InititializeLogic.class.getName(), "Initializing...",
                    AnalyzeMarketplaceArea.this._blocker, false);
            setBlockDelay(0);
            startThread();
        }

        @Override
        protected void work() {
            try {
                List companies =
                        AnalyzeMarketplaceArea.this._adminWrp.svcAdmin().getAllCompanies();
                LOG.debug("All companies: " + ObjectLibrary.formatList(companies, ", "));
                Collections.sort(companies, new CompayDetailsComparator());

                // Assigned on the worker thread before invokeLater is queued, so the event-thread
                // runnable and buildProductModels see the fetched list.
                AnalyzeMarketplaceArea.this._products =
                        AnalyzeMarketplaceArea.this._adminWrp.svcCreator().getAllProductInfo();
                LOG.debug("All products: " + ObjectLibrary
                        .formatList(AnalyzeMarketplaceArea.this._products, ", "));

                // Models are built off the event thread; the final map is captured by the
                // runnable.
                final Map<String, MarketplaceProductModel> products = buildProductModels();

                // The Swing components are created and installed on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        AnalyzeMarketplaceArea.this._productChooser =
                                new MarketplaceProductChooserWRP(products, true);
                        AnalyzeMarketplaceArea.this._productChooser.setMultiSelect(true);

                        JComponent component = LAF.Area.clear(0, 2);
                        component.add(AnalyzeMarketplaceArea.this._productChooser,
                                BorderLayout.CENTER);
                        // Runs after the chooser exists, because the provider created in
                        // buildToolbar reads _productChooser.
                        component.add(buildToolbar(), BorderLayout.SOUTH);

                        AnalyzeMarketplaceArea.this._blocker.setContent(component);

                        AnalyzeMarketplaceArea.this._productChooser.peekInitialFocusComponent()
                                .requestFocus();
                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown on this worker thread before invokeLater reach this
                // point. The error is shown, and the blocker's content is replaced with the
                // message label so the tab does not remain in its loading state.
                final String msg = "Failed to build content, please contact Support.";
                D20LF.Dlg.showError(AnalyzeMarketplaceArea.this._blocker, msg, e);

                // Restore dead end
                AnalyzeMarketplaceArea.this._blocker.setContent(LAF.Label.common(msg));
            }
        }
    }

    private final class PublishLogic extends BlockerControl {
        private final boolean _publishing;

        PublishLogic(boolean publishing) {
            super(PublishLogic.class, "Publishing...", AnalyzeMarketplaceArea.this._blocker);
            this._publishing = publishing;

            startThread();
        }

        @Override
        protected void work() {
            try {
                List<ProductMetaData> selecteds =
                        AnalyzeMarketplaceArea.this._productProvider.provideProducts();

                // Builds the confirmation text: unpublishing one product gives "Are you sure you
                // want to unpublish 1 Product?", and publishing three gives "...publish 3
                // Products?".
                StringBuilder prompt = new StringBuilder("Are you sure you want to ");
                if (!this._publishing) {
                    prompt.append("un");
                }
                final int selectCount = selecteds.size();
                prompt.append("publish ").append(selectCount).append(" Product");
                if (selectCount > 1) {
                    prompt.append('s');
                }
                prompt.append('?');

                if (!D20LF.Dlg.showConfirmation(AnalyzeMarketplaceArea.this._blocker,
                        prompt.toString())) {
                    // Declining returns before the refresh below, so the chooser is left
                    // untouched.
                    return;
                }

                for (ProductMetaData metaData : selecteds) {
                    // Products already in the requested state are skipped without a service call.
                    if (metaData.isPublished() == this._publishing) {
                        LOG.debug("Ignoring superfluous change to Product: " + metaData);
                        continue;
                    }
                    try {
                        // The cached flag is set before the service call. A failed call is
                        // reported for that product, and the loop continues with the next one.
                        metaData.setPublished(this._publishing);

                        AnalyzeMarketplaceArea.this._adminWrp.svcAdmin()
                                .publishProductInfo(metaData.getFileSpecifier(), this._publishing);
                    } catch (Exception e) {
                        D20LF.Dlg.showError(AnalyzeMarketplaceArea.this._blocker,
                                "Failed to update Product.\n\n" + metaData, e);
                    }
                }
            } catch (UserVisibleException e) {
                // An empty selection ends here with an error, and the chooser is still refreshed
                // below.
                D20LF.Dlg.showError(AnalyzeMarketplaceArea.this._blocker, e);
            }

            // Runs on every path except a declined confirmation. It rebuilds the rows from the
            // cached metadata so they show the flags set above.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    AnalyzeMarketplaceArea.this._productChooser
                            .resetTableModel(buildProductModels());
                }
            });
        }
    }

    private final class MassGiftAction extends AbstractAction {

        MassGiftAction() {
            super("Gift...");
            putValue(SHORT_DESCRIPTION,
                    "Brings up a window to mass-gift this product to a list of Usernames");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                List<ProductMetaData> selecteds =
                        AnalyzeMarketplaceArea.this._productProvider.provideProducts();

                // Gifting needs exactly one product. A multi-product selection is rejected here,
                // and an empty selection is rejected by the provider.
                if (selecteds.size() == 1) {
                    CreatorMassGiftWRP wrp = new CreatorMassGiftWRP(
                            selecteds.get(0).getFileSpecifier(),
                            AnalyzeMarketplaceArea.this._adminWrp.svcCreator());
                    wrp.showDialog(AnalyzeMarketplaceArea.this._adminWrp);
                } else {
                    D20LF.Dlg.showError(AnalyzeMarketplaceArea.this._adminWrp,
                            "Please select exactly one Product to gift.");
                }
            } catch (UserVisibleException e1) {
                D20LF.Dlg.showError(AnalyzeMarketplaceArea.this._adminWrp, e1);
            }
        }

    }

}
