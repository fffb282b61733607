/*
 * Lists a creature's feats as name rows with delete buttons and, when editable, lets the user add
 * feats from the app's catalog or type custom ones. The working state is the feats array: it is
 * read from the creature at construction, replaced by addFeats and the delete action, and written
 * to a target by commit(). FeatsPanel shows the list by default and moves into AddFeatContext or
 * CustomFeatContext through diveIntoContext; on OK those contexts hand their feats to addFeats.
 * updateDefaultContent sorts the array in place by name and rebuilds the rows from it.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.DiveInContext;
import com.calsatro.d20.common.decision.DivingContextPanelMVC;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Content_Feats extends AbstractCreatureContent {
    /**
     * The app's full feat catalog, used only as the source for the Add list.
     */
    private final GenericFeat[] allFeats;

    private final FeatsPanel featsPanel;

    /**
     * Never null after the constructor. Reordered in place whenever the list is redrawn.
     */
    private GenericFeat[] feats;

    public Content_Feats(AbstractApp app, CreatureTemplate creature, boolean isEditable) {
        super(creature, isEditable);
        this.allFeats = app.accessBinder_Feat().accessFeats();
        this.feats = accessCreature().getFeats().getFeats();
        if (null == this.feats) {
            this.feats = new GenericFeat[0];
        }
        this.featsPanel = new FeatsPanel();
        // Hides the console, which buildConsoleComponents fills with the Add and Custom buttons.
        if (!isEditable) {
            this.featsPanel.hideConsole();
        }
        setLayout(new BorderLayout());
        add(this.featsPanel.buildView(), "Center");
    }

    public void refresh() {
        this.featsPanel.updateDefaultContent();
    }

    public void commit(CreatureTemplate target) {
        target.getFeats().setFeats(this.feats);
    }

    /**
     * Merges new feats, skipping duplicates by equals/hashCode. With feats [A,B] and morefeats
     * [B,C,C], the set is {B,C}, B is removed as already present, and feats becomes [A,B,C]. New
     * feats keep the HashSet's order, which the sort in updateDefaultContent replaces when the
     * list is redrawn. This method does not redraw the list itself.
     */
    private void addFeats(Object[] morefeats) {
        Set set = new HashSet();
        for (Object obj : morefeats) {
            set.add(obj);
        }
        for (GenericFeat old : this.feats) {
            if (set.remove(old))
                LoggingManager.debug(Content_Feats.class, "Gutted redundant feat: " + old);
        }
        Object[] remains = set.toArray(new Object[set.size()]);
        GenericFeat[] together = new GenericFeat[this.feats.length + remains.length];
        System.arraycopy(this.feats, 0, together, 0, this.feats.length);
        System.arraycopy(remains, 0, together, this.feats.length, remains.length);
        this.feats = together;
    }

    /**
     * Picker for existing catalog feats. It listens to its filter and rebuilds the list each time
     * the filter changes.
     */
    private class AddFeatContext extends DiveInContext implements ChangeListener {
        private final D20FilterMVC filterMVC = new D20FilterMVC();

        private JList list;

        /**
         * Registering as a change listener ties filter edits to stateChanged.
         */
        protected JComponent buildContent() {
            this.filterMVC.addChangeListener(this);
            JComponent jc = PanelFactory.newClearPanel();
            jc.setLayout(new BorderLayout());
            jc.add(this.filterMVC.buildView(), "North");
            jc.add(buildList(), "Center");
            jc.add(buildStandardConsole(), "South");
            jc.setBorder(BorderFactory.createLoweredBevelBorder());
            assignFocusMonger(this.filterMVC.declareInitialFocus());
            return jc;
        }

        private JComponent buildList() {
            this.list = D20LF.Spcl.list(availableFeats());
            pressOKWhenDoubleClicked(this.list);
            pressOKWhenLeftHeld(this.list);
            return D20LF.Spcl.sPane(this.list);
        }

        /**
         * Offers catalog feats the creature does not already have, narrowed by a case-insensitive
         * substring match. For example, the filter "dod" keeps "Dodge". With no filter, every feat
         * not yet owned is offered.
         */
        private GenericFeat[] availableFeats() {
            ArrayList<GenericFeat> avail = new ArrayList();
            Set<GenericFeat> set = new HashSet<>();
            for (int ind = 0; ind < Content_Feats.this.feats.length; ind++) {
                set.add(Content_Feats.this.feats[ind]);
            }
            boolean hasFilter = this.filterMVC.hasFilter();
            String mask = hasFilter ? this.filterMVC.getFilter().toUpperCase() : null;
            for (int index = 0; index < Content_Feats.this.allFeats.length; index++) {
                GenericFeat sf = Content_Feats.this.allFeats[index];
                if (!set.contains(sf))
                    if (!hasFilter || -1 != sf.getName().toUpperCase().indexOf(mask))
                        avail.add(sf);
            }
            return avail.<GenericFeat>toArray(new GenericFeat[avail.size()]);
        }

        /**
         * Replaces the list's model with a freshly built one, so the old selection is dropped.
         */
        public void stateChanged(ChangeEvent e) {
            DefaultListModel dlm = new DefaultListModel();
            GenericFeat[] feats = availableFeats();
            for (int i = 0; i < feats.length; i++) {
                dlm.addElement(feats[i]);
            }
            this.list.setModel(dlm);
        }

        /**
         * All selected entries go to addFeats; any already owned are skipped there.
         */
        protected void recognizePressedOK() {
            Object[] selectedFeats = this.list.getSelectedValues();
            Content_Feats.this.addFeats(selectedFeats);
        }
    }

    /**
     * Free-text entry for feats that may not be in the catalog.
     */
    private class CustomFeatContext extends DiveInContext {
        private JTextArea infoArea;

        protected JComponent buildContent() {
            this.infoArea = D20LF.T.info("", 14);
            JScrollPane sPane = LAF.Area.sPane(this.infoArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sPane.setBorder(BorderFactory.createLoweredBevelBorder());
            JComponent jc = PanelFactory.newClearPanel();
            jc.add(sPane, "Center");
            jc.add(buildStandardConsole(), "South");
            assignFocusMonger(this.infoArea);
            return jc;
        }

        /**
         * Splits the text on newlines and commas and trims each piece. "Improved Initiative", in
         * any case, becomes Feat_InitModifier.buildStandard(); any other name becomes a plain
         * GenericFeat. For example, "Dodge, improved initiative" yields one plain feat and one
         * initiative feat.
         */
        protected void recognizePressedOK() {
            ArrayList<GenericFeat> feats = new ArrayList();
            StringTokenizer strtok = new StringTokenizer(this.infoArea.getText(), "\n,");
            while (strtok.hasMoreTokens()) {
                String curFeat = strtok.nextToken().trim();
                if (curFeat.equalsIgnoreCase("Improved Initiative")) {
                    feats.add(Feat_InitModifier.buildStandard());
                } else {
                    feats.add(new GenericFeat(curFeat));
                }
            }
            Content_Feats.this.addFeats(feats.toArray(new GenericFeat[feats.size()]));
        }
    }

    private class CustomFeatAction extends AbstractAction {
        private CustomFeatAction() {
            super("Custom");
            putValue("ShortDescription", "Add a custom Feat");
        }

        public void actionPerformed(ActionEvent e) {
            Content_Feats.this.featsPanel.diveIntoContext(new CustomFeatContext());
        }
    }

    private class AddFeatAction extends AbstractAction {
        private AddFeatAction() {
            super("Add");
            putValue("ShortDescription", "Add an existing Feat");
        }

        public void actionPerformed(ActionEvent e) {
            Content_Feats.this.featsPanel.diveIntoContext(new AddFeatContext());
        }
    }

    /**
     * One row: the feat's name, plus a small delete button when the view is editable.
     */
    private class SingleFeatPanel extends JPanel {
        private final GenericFeat feat;

        private SingleFeatPanel(GenericFeat feat) {
            this.feat = feat;
            setLayout(new BorderLayout());
            setBorder(D20LF.Brdr.padded(2));
            add(D20LF.L.labelCommon_Left(feat.getName()));
            if (Content_Feats.this.isEditable())
                add(LAF.Button.miniXInWrapper(new DeleteFeatAction()), "East");
            setBackground(Color.LIGHT_GRAY);
        }

        private class DeleteFeatAction extends AbstractAction {
            private DeleteFeatAction() {
            }

            /**
             * Builds an array one shorter, skipping only the first entry equal to this row's feat.
             * With [A,B,A], deleting A leaves [B,A]. It then redraws the list, and any failure
             * there is only logged.
             */
            public void actionPerformed(ActionEvent e) {
                GenericFeat[] pruned = new GenericFeat[Content_Feats.this.feats.length - 1];
                int index = 0;
                boolean initiated = false;
                for (int featIndex = 0; featIndex < Content_Feats.this.feats.length; featIndex++) {
                    if (!initiated && SingleFeatPanel.this.feat.equals(Content_Feats.this.feats[featIndex])) {
                        initiated = true;
                        continue;
                    }
                    pruned[index++] = Content_Feats.this.feats[featIndex];
                }
                Content_Feats.this.feats = pruned;
                try {
                    Content_Feats.this.featsPanel.updateDefaultContent();
                } catch (Exception ex) {
                    LoggingManager.severe(DeleteFeatAction.class, "Failed to updateDefaultContent", ex);
                }
            }
        }
    }

    private class FeatsPanel extends DivingContextPanelMVC {
        private JComponent listPanel;

        protected JComponent buildDefaultContent() {
            // One column with any number of rows and a 1-pixel gap between them.
            this.listPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 1));
            this.listPanel.setBorder(D20LF.Brdr.padded(2));
            updateDefaultContent();
            JComponent jc = PanelFactory.newHuggingPanelN(this.listPanel);
            return LAF.Area.sPane(jc, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }

        protected JComponent[] buildConsoleComponents() {
            return new JComponent[]{AbstractCreatureContent.reduceButton(LAF.Button.common(new Content_Feats.AddFeatAction())), AbstractCreatureContent.reduceButton(LAF.Button.common(new Content_Feats.CustomFeatAction()))};
        }

        /**
         * Sorts feats in place by name and adds one row per feat, or a "No Feats" label when the
         * array is empty. Validation and repaint follow because rows were removed and added on a
         * visible panel.
         */
        protected void updateDefaultContent() {
            this.listPanel.removeAll();
            if (null != Content_Feats.this.feats && Content_Feats.this.feats.length > 0) {
                Arrays.sort(Content_Feats.this.feats, new GenericFeat.ByNameComparator());
                for (int ind = 0; ind < Content_Feats.this.feats.length; ind++) {
                    this.listPanel.add(new Content_Feats.SingleFeatPanel(Content_Feats.this.feats[ind]));
                }
            } else {
                this.listPanel.add(D20LF.L.labelCommon("No Feats"));
            }
            MGWinUtil.forceValidate(this.listPanel);
            this.listPanel.repaint();
        }
    }
}
