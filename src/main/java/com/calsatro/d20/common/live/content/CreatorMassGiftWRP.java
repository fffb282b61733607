/*
 * A modal dialog where a creator enters usernames to gift a product to. OK parses the text,
 * disables the OK button and starts a background task that sends the list with the product
 * specifier to giftToExactUsernames. If no name is rejected, the task reports the count and closes
 * the window. Otherwise it shows the count and the rejected names, leaves only those names in the
 * text area and re-enables OK.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public final class CreatorMassGiftWRP extends D20OKCancelReadyPanel {

    private final JTextComponent usernamesArea;
    private final BlockerView blocker;
    private final String productSpecifier;
    private final DLCCreatorServices services;

    public CreatorMassGiftWRP(String specifier, DLCCreatorServices services) {
        this.productSpecifier = specifier;
        this.services = services;

        this.usernamesArea = D20LF.T.info("", 14);
        this.usernamesArea.setOpaque(true);

        JComponent pnlNorth = LAF.Area.clear(new GridLayout(0, 1));
        pnlNorth.add(LAF.Label.dialogLeft("Enter the Usernames to receive this product"));
        pnlNorth.add(LAF.Label.dialogLeft("separated by tab, comma, semi-colon, or newline."));

        JComponent panel = LAF.Area.clear(new BorderLayout(0, 2));
        panel.add(pnlNorth, BorderLayout.NORTH);
        panel.add(LAF.Area.sPane(this.usernamesArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        this.blocker = D20LF.Spcl.blocker(panel);

        setLayout(new BorderLayout());
        add(this.blocker);

        setModal(true);
        setResizable(true);

        setPreferredSize(new Dimension(290, 250));
        setInitialFocusComponent(this.usernamesArea);
    }

    @Override
    protected void recognizePressedOK() throws UserVisibleException {
        // Two emptiness checks are needed: the first catches blank text, the second catches text
        // made only of separators, such as ",;".
        String rawText = this.usernamesArea.getText().trim();
        if (rawText.isEmpty()) {
            this.usernamesArea.requestFocus();
            throw new UserVisibleException("Please enter at least 1 username.");
        }
        List<String> usernames = parseUsernames(rawText);
        if (usernames.isEmpty()) {
            this.usernamesArea.requestFocus();
            throw new UserVisibleException("Please enter at least 1 username.");
        }

        // OK stays disabled while the task runs. The task, not this press, closes the window
        // through disposeWindow, and it re-enables OK after a partial failure or an error.
        setEnabled_OK(false);
        new MassGiftLogic(usernames);
        haltOKRecognition();
    }

   /**
    * Runs of separators produce no tokens, and a token holding only spaces trims to "" and is
    * dropped. For example, "a, ,b" gives ["a", "b"]. Duplicates are kept.
    */
   private List<String> parseUsernames(String rawText) {
      // The separators are comma, semicolon, newline and tab; spaces alone do not split names.
      StringTokenizer st = new StringTokenizer(rawText, ",;\n\t");
      List<String> usernames = new LinkedList<>();
      while(st.hasMoreTokens()){
         String next = st.nextToken().trim();
         if (!next.isEmpty()) {
            usernames.add(next);
         }
      }
      return usernames;
   }

   @Override
    public String getTitle() {
        return "Mass Product Gifter";
    }

    @Override
    protected Component buildEnhancedWindowContent() {
        return D20OKReadyPanel.buildEnhancedWindowContent(this, super.buildContentOKCancel());
    }

    private class MassGiftLogic extends BlockerControl {
        private final List<String> usernames;

        MassGiftLogic(List<String> usernames) {
            super(MassGiftLogic.class, "Gifting...", CreatorMassGiftWRP.this.blocker);
            this.usernames = usernames;
            super.startThread();
        }

        @Override
        protected void work() {
            try {
                // Returns the usernames that were rejected. The success count is names sent minus
                // names rejected: 5 sent with 2 rejected reports "3 User(s)". Duplicates count
                // each time they were entered.
                List<String> invalids = CreatorMassGiftWRP.this.services.giftToExactUsernames(productSpecifier, this.usernames);
                StringBuffer compMsg = new StringBuffer("Successfully gifted this Product to ");
                compMsg.append(this.usernames.size() - invalids.size()).append(" User(s).");
                if (invalids.isEmpty()) {
                    D20LF.Dlg.showInfo(CreatorMassGiftWRP.this, compMsg.toString());
                    disposeWindow();
                } else {
                    String usernamesMsg = ObjectLibrary.formatList(invalids, ", ");
                    compMsg.append("\n\nThe following invalid Usernames were ignored:\n").append(usernamesMsg);
                    D20LF.Dlg.showError(CreatorMassGiftWRP.this, compMsg.toString());
                    // Leaves only the rejected names, comma-separated, which parseUsernames splits
                    // again, so the user can correct them and press OK.
                    CreatorMassGiftWRP.this.usernamesArea.setText(usernamesMsg);
                    setEnabled_OK(true);
                }
            } catch (Exception e) {
                // On an unexpected error the window stays open with the text unchanged, and OK is
                // enabled for another try.
                D20LF.Dlg.showError(CreatorMassGiftWRP.this, "Unexpected error while gifting", e);
                setEnabled_OK(true);
            }
        }
    }
}
