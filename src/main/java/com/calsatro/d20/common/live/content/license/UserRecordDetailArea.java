/*
 * Panel showing one user in the license manager: read-only username and email fields at the top,
 * then a scrolling area with a Licenses section and a Products section. Each section has a header
 * with a button. The license button gathers input in a dialog, sends a create-license command,
 * then asks the manager to look the user up again. The product button opens a text report ready to
 * copy.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.laf.BlockerControl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class UserRecordDetailArea extends JComponent {
    private static final Logger LOGGER;
    private final ManageLicensesArea manageArea;
    private final UserRecord userRecord;

    UserRecordDetailArea(ManageLicensesArea manageArea, UserRecord userRecord) {
        this.manageArea = manageArea;
        this.userRecord = userRecord;
        String[] labels = new String[]{"Username", "Email"};
        String[] data = new String[]{userRecord.getUsername(), userRecord.getEmail()};
        JComponent floating = Box.createVerticalBox();
        floating.setBorder(D20LF.Brdr.padded(4));
        this.addLicenseSection(floating);
        floating.add(Box.createVerticalStrut(8));
        this.addProductSection(floating);
        this.setLayout(new BorderLayout(0, 2));
        this.add(D20LF.Pnl.labeled(labels, this.createFields(data)), "North");
        // The scroll pane is added without a constraint, so BorderLayout places it in the center
        // below the fields.
        this.add(LAF.Area.sPane(LAF.Area.Hugging.top(floating), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    }

    /**
     * Adds one LicenseRecordDetailArea per license, each followed by a 4-pixel gap, or an italic
     * "No Licenses" placeholder when the list is empty.
     */
    private void addLicenseSection(JComponent floating) {
        floating.add(this.buildSectionHeader("Licenses", LAF.Button.common(new CreateLicenseAction())));
        List<LicenseRecord> licenses = this.userRecord.getLicenses();
        if (!licenses.isEmpty()) {
            for (LicenseRecord record : licenses) {
                LicenseRecordDetailArea comp = new LicenseRecordDetailArea(this.manageArea, this.userRecord, record);
                floating.add(comp);
                floating.add(Box.createVerticalStrut(4));
            }
        } else {
            floating.add(LAF.Area.Hugging.left(D20LF.F.goItalic(LAF.Label.common("     No Licenses"))));
        }

    }

    /**
     * Same layout as the license section, using the products in the record's list order.
     */
    private void addProductSection(JComponent floating) {
        floating.add(this.buildSectionHeader("Products", LAF.Button.common(new ProductReportAction())));
        List<ProductRecord> products = this.userRecord.getProducts();
        if (!products.isEmpty()) {
            for (ProductRecord record : products) {
                ProductRecordDetailArea comp = new ProductRecordDetailArea(record);
                floating.add(comp);
                floating.add(Box.createVerticalStrut(4));
            }
        } else {
            floating.add(LAF.Area.Hugging.left(D20LF.F.goItalic(LAF.Label.common("     No Products"))));
        }

    }

    /**
     * The title goes on the left, enlarged by D20LF.F.increase, and the trailing component goes on
     * the right; a null trailing leaves the right side empty.
     */
    private JComponent buildSectionHeader(String title, JComponent trailing) {
        JComponent head = LAF.Area.clear();
        head.add(D20LF.F.increase(LAF.Label.left(title), 4.0F), "West");
        if (null != trailing) {
            head.add(trailing, "East");
        }

        head.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
        return head;
    }

    /**
     * Builds one read-only 10-column field per value, from the last index down. With two values, i
     * goes 2 to 1 (fills index 1), then 1 to 0 (fills index 0), and the test on 0 returns. Index
     * order matches the labels array.
     */
    private JTextComponent[] createFields(String[] data) {
        JTextComponent[] fields = new JTextComponent[data.length];
        int i = data.length;

        while(true) {
            if (i-- <= 0) {
                return fields;
            }

            JTextField field = LAF.Text.field(10);
            field.setText(data[i]);
            field.setEditable(false);
            fields[i] = field;
        }
    }

    static {
        LOGGER = Logger.getLogger(UserRecordDetailArea.class);
    }

    private class ProductReportAction extends AbstractAction {
        ProductReportAction() {
            super("Report");
            this.putValue("ShortDescription", "Show a window with a report of the products for copy and paste to the customer");
        }

        public void actionPerformed(ActionEvent e) {
            (new ProductReportWRP()).showDialog(UserRecordDetailArea.this.manageArea);
        }

        /**
         * Read-only, non-wrapping text window listing the user's products; the caret is set to 0
         * so the view opens at the top.
         */
        class ProductReportWRP extends D20OKReadyPanel {
            ProductReportWRP() {
                JTextArea area = LAF.Text.area();
                area.setEditable(false);
                area.setLineWrap(false);
                area.setText(this.buildReport());
                area.setCaretPosition(0);
                this.setLayout(new BorderLayout());
                this.add(LAF.Area.sPane(area));
                this.setPreferredSize(new Dimension(700, 400));
            }

            private void appendRow(StringBuilder sb, String productName, String purchaseTime) {
                sb.append(productName).append(", ").append(purchaseTime);
                sb.append('\n');
            }

            /**
             * Writes the header line, then one "name, purchase time" line per product, such as
             * "Widget, t". With no products only the header remains.
             */
            private String buildReport() {
                StringBuilder sb = new StringBuilder();
                this.appendRow(sb, "Product Name", "Purchase Date");

                for (ProductRecord record : UserRecordDetailArea.this.userRecord.getProducts()) {
                    this.appendRow(sb, record._productName, record._purchasedAt);
                }

                return sb.toString();
            }

            public String getTitle() {
                return "Product Report";
            }
        }
    }

    private class CreateLicenseAction extends AbstractAction {
        CreateLicenseAction() {
            super("Create License...");
        }

        /**
         * Nothing is sent if the dialog is cancelled. If declareCommand throws
         * LiveProductCommandException, the error is shown and no command runs.
         */
        public void actionPerformed(ActionEvent e) {
            CreateLicenseWRP wrp = new CreateLicenseWRP();
            wrp.showDialog(UserRecordDetailArea.this);
            if (!wrp.isCancelled()) {
                try {
                    final String cmdStr = wrp.declareCommand(UserRecordDetailArea.this.userRecord);
                    // cmdStr is final so this local class can capture it. The constructor calls
                    // startThread itself, so the bare new CreateLicenseLogic() below is enough to
                    // start it.
                    class CreateLicenseLogic extends BlockerControl {
                        CreateLicenseLogic() {
                            super(CreateLicenseLogic.class, "Creating License...", UserRecordDetailArea.this.manageArea.peekBlocker());
                            this.startThread();
                        }

                        protected void work() {
                            // The user is looked up again only after the command returns normally;
                            // a failure in either call shows the "Failed to create License" error
                            // instead.
                            try {
                                UserRecordDetailArea.this.manageArea.invokeAdminCommandAutoCommit(cmdStr);
                                UserRecordDetailArea.this.manageArea.forceUsernameLookup(UserRecordDetailArea.this.userRecord);
                            } catch (Exception ex) {
                                D20LF.Dlg.showError(UserRecordDetailArea.this.manageArea, "Failed to create License", ex);
                            }

                        }
                    }

                    new CreateLicenseLogic();
                } catch (LiveProductCommandException ex) {
                    D20LF.Dlg.showError(UserRecordDetailArea.this, ex);
                }

            }
        }
    }
}
