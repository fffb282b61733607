/*
 * Lets the DM choose which players can see one stored handout. It builds an "All Players" checkbox
 * plus one checkbox per player username, and sets their first state from HandoutMemory. While "All
 * Players" is ticked, the player boxes are disabled and cleared. On OK, it writes all, a set of
 * names or none to HandoutMemory, then asks the library to refresh its handout list.
 */
package com.calsatro.d20.dm.console.handout;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class HandoutLibraryShareView
        extends D20OKCancelReadyPanel {

    private final StoredHandoutReference reference;

    private final Console_HandoutLibrary library;

    /**
     * Boxes are in the order of the DM's username list. Each box's text is the username that gets
     * stored when sharing.
     */
    private final ArrayList<JCheckBox> playerBoxes;

    private final JCheckBox shareWithAllBox;

    private final HandoutMemory handoutMemory;

    public HandoutLibraryShareView(final Console_HandoutLibrary shelf,
                                   final StoredHandoutReference reference) {

        // Sharing state is read and written through the DM reached from the shelf, not through the
        // shelf itself.
        this.handoutMemory = shelf.accessDM().accessHandoutMemory();

        this.reference = reference;
        this.library = shelf;

        this.shareWithAllBox = D20LF.Bttn.check(new ShareWithAllAction());
        this.playerBoxes = new ArrayList<JCheckBox>();

        setLayout(new BorderLayout());
        add(buildContent(), BorderLayout.CENTER);
        setPreferredSize(new Dimension(300, 300));
        setHovering(true);
        setVisible(true);
    }

    @Override
    public String getTitle() {
        return "Share list for " + reference.getName();
    }

    private JComponent buildContent() {

        final JComponent panel = PanelFactory.newClearPanel(new GridLayout(0, 1));

        final List<String> users = this.library.accessDM().resolveAllPlayerUsernames();

        // If the handout is already shared with all, every player box starts unticked and
        // disabled, whatever per-player sharing memory holds.
        final boolean isShareWithAll = this.handoutMemory.isSharedWithAll(this.reference.accessID());
        if (isShareWithAll)
            this.shareWithAllBox.setSelected(true);

        panel.add(this.shareWithAllBox);

        // With no players there are no boxes, so OK can only record "all" or "none".
        if (!users.isEmpty()) {
            final short handoutID = this.reference.accessID();

            for (final String username : users) {
                final JCheckBox box = D20LF.Bttn.check(username);
                box.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

                final boolean isShared = !isShareWithAll && this.handoutMemory.isSharedWith(handoutID, username);
                box.setSelected(isShared);
                box.setEnabled(!isShareWithAll);

                // Each box sits in its own row panel inside the one-column grid.
                final JComponent printAndRadio = PanelFactory.newClearPanel();
                printAndRadio.setLayout(new BoxLayout(printAndRadio, BoxLayout.LINE_AXIS));
                printAndRadio.setAlignmentY(Component.TOP_ALIGNMENT);

                this.playerBoxes.add(box);
                printAndRadio.add(box);

                panel.add(printAndRadio);
            }
        } else {
            panel.add(D20LF.L.labelCommon("No players have joined this session"));
        }

        // The list is wrapped to keep its natural height and placed in a pane that scrolls only
        // vertically.
        return D20LF.Spcl.sPane(PanelFactory.newHuggingPanelN(panel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    private boolean isShareWithAll() {
        return this.shareWithAllBox.isSelected();
    }

    @Override
    protected void recognizePressedOK() {
        shareSelected();
        this.library.updateHandoutsList();
    }

    /**
     * Has three outcomes. If "All Players" is ticked, the handout is shared with all. If, say, two
     * of three boxes are ticked, it is shared with just those two usernames. If none are ticked,
     * it is shared with none.
     */
    private void shareSelected() {
        final short handoutID = this.reference.accessID();

        if (isShareWithAll()) {
            this.handoutMemory.shareWithAll(handoutID);
        } else {
            final Set<String> share = new HashSet<String>();
            for (final JCheckBox c : getPlayerBoxes()) {
                if (c.isSelected()) {
                    // The box label is taken to be the username, so a box's text must match the
                    // name HandoutMemory expects.
                    final String username = c.getText();
                    share.add(username);
                }
            }
            if (!share.isEmpty())
                this.handoutMemory.shareWith(handoutID, share);
            else
                this.handoutMemory.shareWithNone(handoutID);
        }
    }

    private ArrayList<JCheckBox> getPlayerBoxes() {
        return this.playerBoxes;
    }

    /**
     * Disabling also clears each box. Unticking "All Players" re-enables the boxes but leaves them
     * all cleared.
     */
    private void setPlayerBoxesEnabled(final boolean isAllEnabled) {
        for (final JCheckBox cb : getPlayerBoxes()) {
            cb.setEnabled(isAllEnabled);
            if (!isAllEnabled)
                cb.setSelected(false);
        }
    }

    private class ShareWithAllAction
            extends AbstractAction {

        private ShareWithAllAction() {
            super("All Players");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // By the time the action runs the box has already toggled, so isSelected reports the
            // new state.
            final boolean selected = HandoutLibraryShareView.this.shareWithAllBox.isSelected();
            setPlayerBoxesEnabled(!selected);
        }

    }

}
