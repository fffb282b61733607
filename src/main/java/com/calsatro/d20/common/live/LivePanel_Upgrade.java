/*
 * Shows the purchasable upgrades for one license and starts a purchase of the chosen one.
 * buildContent lays out a title, a scrolling one-column list and a Cancel button. initialize then
 * fetches collapsed options and coupons from the user-home services and, on the Swing thread, adds
 * one PurchaseOptionPanel row per group that has a valid choice. The licenseDetails given at
 * construction decide both which product is listed and which server call a purchase makes. A
 * purchase runs in a panel task; success, a failed load and Cancel all return to the user-home
 * panel, while a failed purchase reloads the options.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class LivePanel_Upgrade extends LivePanel_Abstract {
    /**
     * Fixed at construction; its isFull, getID and getProduct steer the product listed, the
     * purchase call and the license file removed after a purchase.
     */
    private final LicenseDetails licenseDetails;
    /**
     * Null until buildCenterContent runs, so initialize can only add rows after buildContent has
     * built this panel.
     */
    private JComponent optionsPanel;

    public LivePanel_Upgrade(LicenseDetails details) {
        this.licenseDetails = details;
    }

    protected JComponent buildContent() {
        JComponent topPanel = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        topPanel.add(buildContent_Title("Upgrade License"), BorderLayout.NORTH);
        topPanel.add(buildCenterContent(), BorderLayout.CENTER);
        topPanel.add(buildSouthContent(), BorderLayout.SOUTH);
        return topPanel;
    }

    private JComponent buildCenterContent() {
        // Zero rows with one column lets the grid grow one equal-height row per added option, with
        // 2 pixels between rows.
        this.optionsPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        JComponent center = buildContent_Center();
        center.setLayout(new BorderLayout(0, 4));
        // Horizontal scrolling is off, so rows must fit the width; a vertical bar appears only
        // once the options outgrow the view.
        center.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(this.optionsPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        return center;
    }

    private JComponent buildSouthContent() {
        JComponent south = buildContent_South();
        south.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        south.add(LAF.Button.cancel(new CancelAction()));
        return south;
    }

    /**
     * Options and coupons are fetched first, and the panel is filled afterwards on the Swing
     * thread. Any failure while fetching returns the user to the user-home panel.
     */
    protected void initialize() {
        LiveFrameWRP wrp = accessWRP();
        try {
            UserHomeServices services = wrp.accessUserHomeServices();
            // A full license can only gain slots, while any other license is offered the upgrade
            // product.
            String productToUpgrade = this.licenseDetails.isFull() ? "addSlots" : "upgrade";
            // Both server calls finish before the runnable is queued, so a failure in either
            // reaches the catch below and no partial list is shown; they are final because the
            // anonymous runnable captures them.
            final Map collapsedOptions = CollaspedOptionKey.defineCollapsedOptions(services, productToUpgrade);
            final List coupons = services.getCoupons();
            D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
                protected void safeRun() {
                    // When no options come back, a placeholder message is shown instead of an
                    // empty list.
                    if (collapsedOptions.isEmpty()) {
                        LivePanel_Upgrade.this.optionsPanel.add(PanelFactory.newFloatingPanelH(LivePanel_Abstract.buildContent_TintLabel("check back for upgrade options", 16)));
                    } else {
                        // The map is raw, so each key is cast, and its value is passed on as an
                        // ArrayList holding that group's options.
                        for (Object obj : collapsedOptions.keySet()) {
                            CollaspedOptionKey ck = (CollaspedOptionKey) obj;
                            // Each collapsed group yields at most one option to show, chosen
                            // against the user's coupons. A group with no valid choice is logged
                            // and left out.
                            CollaspedOptionKey desiredOption = CollaspedOptionKey.determineDesiredOption((ArrayList) collapsedOptions.get(ck), coupons);
                            if (null != desiredOption) {
                                LivePanel_Upgrade.this.optionsPanel.add(new PurchaseOptionPanel(desiredOption).buildContent());
                            } else {
                                LoggingManager.severe(LivePanel_Purchase.class, "Unable to determine a valid option");
                            }
                        }
                    }
                    // This runs after rows are added, so the layout is recomputed to show them.
                    LivePanel_Upgrade.this.powerValidate();
                }
            }, true);
        } catch (Exception e) {
            // After the error dialog the user is sent back rather than left on an empty options
            // list.
            D20LF.Dlg.showError(wrp, null, e);
            wrp.assignPanel(wrp.panelUserHome());
        }
    }

    private class PurchaseOptionPanel extends LivePanelOption {
        private final CollaspedOptionKey key;

        private PurchaseOptionPanel(CollaspedOptionKey key) {
            this.key = key;
        }

        protected JComponent buildContent_Initial() {
            JComponent price = PanelFactory.newClearPanel();
            // The price goes on the west side and the Purchase Upgrade button on the east side of
            // the same line.
            price.add(buildLabel(this.key.formatProductPrice(), 20), BorderLayout.WEST);
            price.add(LAF.Button.common(new PurchaseAction()), BorderLayout.EAST);
            String desc = this.key.getOption().getDescription();
            JLabel label = buildLabel(desc, 20);
            // The tooltip keeps the whole description readable when the fixed-width label is
            // narrower than its text.
            label.setToolTipText(desc);
            PanelFactory.fixWidth(label, 10);
            JComponent content = PanelFactory.newClearPanel();
            content.add(label, BorderLayout.NORTH);
            content.add(price, BorderLayout.SOUTH);
            return content;
        }

        private class PurchaseAction extends AbstractAction {
            private PurchaseAction() {
                super("Purchase Upgrade");
            }

            public void actionPerformed(ActionEvent e) {
                // The task's constructor starts its own thread, so no reference to it is kept.
                new PurchaseTask();
            }
        }

        private class PurchaseTask extends AbstractPanelTask {
            private PurchaseTask() {
                super(PurchaseTask.class);
                startThread();
            }

            protected void logic() {
                LiveFrameWRP wrp = LivePanel_Upgrade.this.accessWRP();
                try {
                    // The coupon is checked before any purchase request is sent.
                    LivePanel_Purchase.verifyCoupon(wrp, PurchaseOptionPanel.this.key);
                    PurchaseOption option = PurchaseOptionPanel.this.key.getOption();
                    PurchaseDirector director = null;
                    // Worked example: for a full license with ID 7, an option adding 2 slots and
                    // coupon ID 3, the call below is purchaseExtraSlots(7, 2, 3); for any other
                    // license it is purchaseLicenseUpgrade(7, 2, 3).
                    int oldID = LivePanel_Upgrade.this.licenseDetails.getID();
                    int newSlots = option.getExtraSlotsOrSlotsToAdd();
                    int couponId = PurchaseOptionPanel.this.key.resolveCouponId();
                    // The server call must match the product chosen in initialize:
                    // purchaseExtraSlots for a full license, purchaseLicenseUpgrade otherwise.
                    if (LivePanel_Upgrade.this.licenseDetails.isFull()) {
                        director = wrp.accessUserHomeServices().purchaseExtraSlots(oldID, newSlots, couponId);
                    } else {
                        director = wrp.accessUserHomeServices().purchaseLicenseUpgrade(oldID, newSlots, couponId);
                    }
                    // The local file for the current license is deleted once the purchase request
                    // succeeds, whether or not the browser is sent to PayPal.
                    String filename = LicenseVerifier.determineFilename("2.0.0", wrp.accessUser(), LivePanel_Upgrade.this.licenseDetails.getProduct());
                    File fileOld = new File(D20LF.Pth.licenses(), filename);
                    if (fileOld.isFile()) {
                        fileOld.delete();
                    }
                    // When the director does not ask for the browser, no dialog or browser appears
                    // and the user still moves to the user-home panel.
                    if (director.directToPaypal()) {
                        D20LF.Dlg.showInfo(wrp, "Your web browser will now launch.  Please complete the transaction with PayPal and your upgraded license will appear automatically.");
                        BrowserLauncher.openURL(director.getPurchaseURL());
                    }
                    // Reached only when coupon check, server call and file removal all finish
                    // without throwing.
                    wrp.assignPanel(wrp.panelUserHome());
                } catch (Exception e) {
                    D20LF.Dlg.showError(wrp, null, e);
                    // After a failure, options are loaded again so the user can retry.
                    LivePanel_Upgrade.this.initialize();
                }
            }
        }
    }

    private class CancelAction extends AbstractAction {
        private CancelAction() {
            // Only the tooltip text is set here; the action is given no name of its own.
            putValue("ShortDescription", "Do not purchase anything at this time");
        }

        public void actionPerformed(ActionEvent e) {
            LiveFrameWRP wrp = LivePanel_Upgrade.this.accessWRP();
            // Nothing is sent to the server on cancel; the panel is simply replaced.
            wrp.assignPanel(wrp.panelUserHome());
        }
    }
}
