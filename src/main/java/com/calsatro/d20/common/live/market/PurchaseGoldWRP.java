/*
 * Shows a modal dialog for buying gold. It has one panel per PurchaseGold option in list order,
 * then a voucher redemption form, then a Cancel button below. Buying an option shows a notice and
 * opens that option's purchase URL in the web browser, while redeeming sends the trimmed voucher
 * code through GoldServices. Both run as BlockerControl tasks on a blocker that wraps only the
 * options panel. Each task disposes the window once every step has run, and shows an error dialog
 * with the window left open if a step throws.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LivePanelOption;
import com.calsatro.d20.common.live.LivePanel_Abstract;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public final class PurchaseGoldWRP extends MGWindowReadyPanel {
    private final GoldServices goldServices;

    private final JComponent optionsPanel;
    private final BlockerView blocker;

    private JTextField voucherField;

    public PurchaseGoldWRP(GoldServices goldServices, List<PurchaseGold> options) {
        this.goldServices = goldServices;

        // One column, any number of rows, with a 2-pixel gap between rows.
        optionsPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

        for (PurchaseGold option : options)
            optionsPanel.add(new PurchaseOptionPanel(option).buildContent());

        optionsPanel.add(new VoucherOptionPanel().buildContent());

        setLayout(new BorderLayout(0, 8));
        setOpaque(true);
        setBackground(Color.BLACK);

        // The blocker wraps only optionsPanel, so a running task covers the options while the
        // Cancel button added below stays outside it.
        this.blocker = D20LF.Spcl.blocker(optionsPanel);

        add(this.blocker, BorderLayout.CENTER);
        add(PanelFactory.newFloatingPanelH(LAF.Button.cancel(this.new CancelAction())), BorderLayout.SOUTH);

        setBorder(D20LF.Brdr.padded(8));

        setModal(true);
        setHovering(true);
    }

    public String getTitle() {
        return "Purchase Gold";
    }

//////////////////

    private class CancelAction extends AbstractAction {

        private CancelAction() {
            putValue(SHORT_DESCRIPTION, "Do not purchase anything at this time");
        }

        public void actionPerformed(ActionEvent e) {
            // Closes the window without purchasing or redeeming anything.
            disposeWindow();
        }

    }

    private class PurchaseOptionPanel extends LivePanelOption {

        private final PurchaseGold purchaseGold;

        private PurchaseOptionPanel(PurchaseGold purchaseGold) {
            super();

            this.purchaseGold = purchaseGold;
        }

        protected JComponent buildContent_Initial() {
            int subFontVarianceReduction = 20;

            // The price label goes on the left and the Purchase button on the right, with the
            // description above. Both labels are given the same value of 20.
            Component purAreaPart2 = buildLabel(this.purchaseGold.getPrice(), subFontVarianceReduction);
            JComponent pnlPurchase = PanelFactory.newClearPanel();
            pnlPurchase.add(purAreaPart2, BorderLayout.WEST);
            pnlPurchase.add(LAF.Button.common(this.new PurchaseAction()), BorderLayout.EAST);

            JComponent pnlOption = PanelFactory.newClearPanel();
            pnlOption.add(buildLabel(this.purchaseGold.getDescription(), subFontVarianceReduction), BorderLayout.NORTH);
            pnlOption.add(pnlPurchase, BorderLayout.SOUTH);

            return pnlOption;
        }

        private class PurchaseAction extends AbstractAction {

            private PurchaseAction() {
                super("Purchase");
            }

            public void actionPerformed(ActionEvent e) {
                // Constructing PurchaseTask starts its thread, so nothing else happens here.
                new PurchaseTask();
            }

        }

        private class PurchaseTask extends BlockerControl {
            private PurchaseTask() {
                super(PurchaseTask.class.getName(), "Purchasing...", blocker, false);
                startThread();
            }

            /**
             * The notice is shown before the browser opens. If showing it or opening the URL
             * throws, disposeWindow is skipped and the error appears on the blocker.
             */
            protected void work() {
                try {
                    /**
                     * Warn the user!
                     * */
                    D20LF.Dlg.showInfo(blocker, "Your web browser will now launch.  Please complete the transaction with PayPal to purchase d20Pro Gold.");

                    /**
                     * Launch web-browser with the purchase URL.
                     * */
                    BrowserLauncher.openURL(purchaseGold.getPurchaseURL());

                    /**
                     * Kill the window...
                     * */
                    disposeWindow();
                } catch (Exception exc) {
                    D20LF.Dlg.showError(blocker, null, exc);
                }
            }

        }

    }

    private class VoucherOptionPanel extends LivePanelOption {

        protected JComponent buildContent_Initial() {
            int subFontVarianceReduction = 20;

            // The field is stored in the outer voucherField so getVoucherCode can read it later.
            voucherField = D20LF.T.field("", subFontVarianceReduction);
            final JButton ok = LAF.Button.common(this.new RedeemAction());

            // Pressing Enter in the field clicks Redeem, so keyboard and mouse both go through the
            // same empty-code check.
            class CommitAction implements ActionListener {

                public void actionPerformed(ActionEvent e) {
                    ok.doClick();
                }

            }

            voucherField.addActionListener(new CommitAction());

            JComponent pnlForm = PanelFactory.newClearPanel();
            pnlForm.add(D20LF.Pnl.labeled(LivePanel_Abstract.buildContent_TintLabel("code", subFontVarianceReduction), voucherField), BorderLayout.NORTH);
            pnlForm.add(PanelFactory.newHuggingPanelE(ok), BorderLayout.SOUTH);

            return pnlForm;
        }

        private String getVoucherCode() {
            // Trimming makes whitespace-only input count as empty and keeps stray spaces from
            // being sent.
            return voucherField.getText().trim();
        }

        private class RedeemAction extends AbstractAction {

            private RedeemAction() {
                super(" Redeem ");
            }

            public void actionPerformed(ActionEvent e) {
                // An empty or all-space code is rejected with an error before any task starts.
                if (getVoucherCode().isEmpty())
                    D20LF.Dlg.showError(blocker, "Please enter your Gold Marketplace Voucher code");
                else
                    new RedeemTask();
            }

        }

        private class RedeemTask extends BlockerControl {
            private RedeemTask() {
                super(RedeemTask.class.getName(), "Redeeming...", blocker, false);
                startThread();
            }

            protected void work() {
                try {
                    /**
                     * Send the voucher code.
                     * */
                    goldServices.redeemGoldVoucherCode(getVoucherCode());

                    /**
                     * Warn the user!
                     * */
                    D20LF.Dlg.showInfo(blocker, "Your Voucher was successfully redeemed and has been reflected in your d20Pro Gold balance.");

                    /**
                     * Kill the window...
                     * */
                    disposeWindow();
                } catch (Exception exc) {
                    // A failed redemption shows the error and keeps the window and the typed code
                    // for another attempt.
                    D20LF.Dlg.showError(blocker, null, exc);
                }
            }

        }

    }

}
