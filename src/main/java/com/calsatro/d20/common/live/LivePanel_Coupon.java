/*
 * Builds a coupon screen with a code entry field and a scrolling list of coupons that can still be
 * used, each row offering either a voucher exchange or a trip to the store. buildContent assembles
 * the layout once; initialize clears the list on the Swing thread, fetches coupons from the user
 * home services, then fills the list on the Swing thread again. Submitting a code runs a
 * background task that sends it to the server and, on success, calls initialize again so the list
 * shows the new coupon. Cancel and a successful exchange both return to the user home panel.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class LivePanel_Coupon extends LivePanel_Abstract {

    /**
     * Shared by buildContent, which creates it, and initialize, which empties and refills it, so
     * initialize must only run once buildContent has built it.
     */
    private JComponent couponsPanel;
    private JTextField codeField;

    @Override
    protected JComponent buildContent() {
        JComponent panelCoupons;
        JComponent panelInput;
        // The button is created before the field so the field's Enter handler can be tied to it.
        JButton submit = LAF.Button.ok(new SubmitCouponAction());

        {//Input Panel
            JComponent couponEntry;
            JScrollPane unavailable;

            {
                JComponent codeLabel = buildContent_TintLabel("enter code", 20);
                codeField = D20LF.T.field("", 20);
                // Enter in the field is routed through the submit button, so typing and clicking
                // go through the same SubmitCouponAction and its empty-code check.
                codeField.addActionListener(new D20LF.ButtonPresserAction(submit));
                couponEntry = D20LF.Pnl.labeled(codeLabel, codeField);
            }

            {
                panelInput = PanelFactory.newClearPanel(new BorderLayout(2, 0));
                panelInput.add(couponEntry);
                panelInput.add(PanelFactory.newFloatingPanelV(submit), BorderLayout.EAST);
            }

            {
                // Zero rows with one column lets the grid grow by one row per added coupon, with 2
                // pixels between rows.
                couponsPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
                // Rows scroll vertically only; wide content never produces a horizontal scrollbar.
                unavailable = LAF.Area.sPane(PanelFactory.newHuggingPanelN(couponsPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            }

            // The entry row sits at the top and the coupon list takes the remaining height.
            JComponent displacement = buildContent_Center(new BorderLayout(0, 4));
            displacement.add(panelInput, BorderLayout.NORTH);
            displacement.add(unavailable, BorderLayout.CENTER);
            panelCoupons = displacement;
        }

        JComponent displacement = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        displacement.add(buildContent_Title("Coupon Management"), BorderLayout.NORTH);
        displacement.add(panelCoupons, BorderLayout.CENTER);
        displacement.add(buildCancelBar(), BorderLayout.SOUTH);
        return displacement;
    }

    private JComponent buildCancelBar() {
        JComponent panel = buildContent_South();
        {
            // Centers the single cancel button with no extra gaps.
            FlowLayout specs = new FlowLayout(FlowLayout.CENTER, 0, 0);
            panel.setLayout(specs);
        }

        panel.add(LAF.Button.cancel(new CancelAction()));

        return panel;
    }

    @Override
    protected void initialize() {
        // The old rows are removed and the loading message set before the server call, so stale
        // coupons are not shown while fetching.
        D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-1") {
            @Override
            protected void safeRun() {
                couponsPanel.removeAll();
                accessWRP().accessBlockable().updateMessage("Updating coupons...");
            }
        }, true);

        final LiveFrameWRP wrp = this.accessWRP();
        try {
            // The server call runs on the calling thread rather than inside swingSafe; any failure
            // skips the UI refill and goes to the catch below.
            final List<CouponDetails> coups = wrp.accessUserHomeServices().getCoupons();

            D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
                @Override
                protected void safeRun() {
                    // The placeholder is added only when the server returns an empty list; a list
                    // whose entries are all exchanged or expired leaves the panel with no rows.
                    if (!coups.isEmpty()) {
                        for (CouponDetails c : coups) {
                            if (!c.isExchanged() && !c.isExpired()) {
                                CouponPanel p = new CouponPanel(c);
                                couponsPanel.add(p.buildContent());
                            }
                        }
                    } else {
                        couponsPanel.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("no coupons", 16)));
                    }

                    powerValidate();
                }
            }, true);
        } catch (Exception e) {
            // On failure the error is shown and the user is sent back to the user home panel.
            D20LF.Dlg.showError(wrp, null, e);
            wrp.assignPanel(wrp.panelUserHome());
        }

        stashFocusComponent(codeField);
    }

    /**
     * One list row for a single coupon; its details are fixed at construction and decide which
     * action the row offers.
     */
    private class CouponPanel extends LivePanelOption {
        private final CouponDetails details;

        private CouponPanel(CouponDetails details) {
            this.details = details;
        }

        @Override
        protected JComponent buildContent_Initial() {
            // A coupon that is fully off is exchanged directly for a license; any other coupon
            // sends the user to the store, where the discount is applied to prices.
            boolean express = details.is100PercentOff();

            AbstractAction mainAction = express ? new ExchangeVoucherAction() : new GoToStoreAction();

            String description = details.getDescription();
            JComponent panel_Description = buildLabel(description, 16);
            panel_Description.setToolTipText(description);
            PanelFactory.fixWidth(panel_Description, 10);

            JComponent panelExp;
            {
                JLabel label = buildLabel("Expires " + details.formatExpireDate(), 16);
                PanelFactory.fixWidth(label, 10);

                panelExp = PanelFactory.newClearPanel();
                panelExp.add(label);
                panelExp.add(LAF.Button.common(mainAction), BorderLayout.EAST);
            }

            JComponent panel = PanelFactory.newClearPanel();
            panel.add(panel_Description, BorderLayout.NORTH);
            panel.add(panelExp, BorderLayout.SOUTH);

            return panel;
        }

        private class ExchangeVoucherAction extends AbstractAction {
            private ExchangeVoucherAction() {
                super("Exchange for License");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The exchange task starts only after the user confirms, since it cannot be
                // undone.
                if (D20LF.Dlg.showConfirmation(accessWRP(), "You are about to exchange this voucher for a license.  This is a one time operation and cannot be undone.  Are you ready to continue?"))
                    new ExchangeVoucherTask();
            }
        }

        private class GoToStoreAction extends AbstractAction {
            private GoToStoreAction() {
                super("Use Coupon");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                final LiveFrameWRP wrp = accessWRP();
                // The info dialog is shown before the background work starts.
                D20LF.Dlg.showInfo(wrp, "Store prices will reflect your best coupon automatically.");

                class Logic extends BlockerControl {
                    Logic() {
                        super(Logic.class.getName(), "Preparing...", wrp.accessBlockable());

                        // Starting the thread in the constructor means creating a Logic instance
                        // is enough to run work.
                        startThread();
                    }

                    @Override
                    protected void work() {
                        try {
                            List<LicenseDetails> currentLicenses = wrp.accessUserHomeUpdate().getLicenses();

                            LicenseDetails bestCandidate = null;
                            // Trial licenses are skipped. The first paid license is taken; a later
                            // paid one replaces it if the current pick is a player license or if
                            // it has more extra slots, and ties keep the earlier one. For example
                            // paid player B (0 slots), then paid non-player C (2), then D (5): B
                            // is taken, C replaces B because B is a player, D replaces C since 5 >
                            // 2. A chosen license opens the upgrade panel; none opens the purchase
                            // panel.
                            for (LicenseDetails candidate : currentLicenses) {
                                //consider candidate
                                if (!candidate.isTrial()) {
                                    //actually a paid license
                                    if (null == bestCandidate)
                                        bestCandidate = candidate;
                                    else if (bestCandidate.isPlayer())
                                        //always prefer a non-player
                                        bestCandidate = candidate;
                                    else if (candidate.getExtraSlots() > bestCandidate.getExtraSlots())
                                        //capture the license with the highest slots
                                        bestCandidate = candidate;
                                }
                            }

                            //construct panel for upgrade
                            if (null != bestCandidate)
                                wrp.assignPanel(new LivePanel_Upgrade(bestCandidate));
                            else
                                wrp.assignPanel(new LivePanel_Purchase());
                        } catch (LiveConnectionException e) {
                            // A lost connection shows the server dialog and then logs out; other
                            // exception types are not caught here.
                            new ServerUnavailableWRP(e).showDialog(wrp);
                            wrp.transition(new LiveTask_Logout());
                        }
                    }
                }

                //run the logic
                new Logic();
            }
        }

        /**
         * The constructor starts the thread, so creating the task runs logic.
         */
        private class ExchangeVoucherTask extends AbstractPanelTask {
            private ExchangeVoucherTask() {
                super(ExchangeVoucherTask.class);
                startThread();
            }

            @Override
            protected void logic() {
                LiveFrameWRP wrp = accessWRP();

                try {
                    // Buys one license using this coupon's ID; only on success does the user go
                    // back home, otherwise the error is shown and this panel stays.
                    wrp.accessUserHomeServices().purchaseNewLicense("d20Pro_Full", 1, details.getID());
                    wrp.assignPanel(wrp.panelUserHome());
                } catch (Exception e) {
                    D20LF.Dlg.showError(wrp, null, e);
                }
            }
        }
    }

    /**
     * Leaves without redeeming anything and returns to the user home panel.
     */
    private class CancelAction extends AbstractAction {
        private CancelAction() {
            this.putValue(SHORT_DESCRIPTION, "Do not redeem a coupon at this time");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LiveFrameWRP wrp = accessWRP();
            wrp.assignPanel(wrp.panelUserHome());
        }
    }

    private class SubmitCouponAction extends AbstractAction {
        private SubmitCouponAction() {
            this.putValue(SHORT_DESCRIPTION, "Submit a coupon code");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Surrounding whitespace is trimmed, so a blank or all-space entry is rejected and
            // focus returns to the field.
            String text = codeField.getText().trim();
            if (text.length() == 0) {
                D20LF.Dlg.showError(accessWRP(), "Please enter a coupon code.");
                codeField.requestFocus();
                return;
            }
            // The constructor starts the background thread, so nothing else is needed here.
            new SubmitCouponTask(text);

        }
    }

    private class SubmitCouponTask extends AbstractPanelTask {
        private final String code;

        private SubmitCouponTask(String code) {
            super(SubmitCouponTask.class);
            this.code = code;

            startThread();
        }

        @Override
        protected void logic() {
            LiveFrameWRP wrp = accessWRP();
            try {
                // The field is cleared only after the server accepts the code, so a rejected code
                // stays in place to be corrected.
                wrp.accessUserHomeServices().enterCouponCode(code);
                codeField.setText("");

                // Reloading from this background thread works because initialize posts its UI
                // changes through swingSafe and makes the server call itself.
                initialize();
            } catch (Exception e) {
                D20LF.Dlg.showError(accessWRP(), null, e);
            }
        }
    }
}
