/*
 * A modal dialog that lets the DM review and adjust the initiative order at the start of combat.
 * The constructor resets the game's initiative, logs round 1, takes the game's active map (lists
 * of creatures keyed by initiative value) and draws one row per key. Clicking a creature token
 * opens a popup that can move it to another key, and the buttons between neighbouring tokens swap
 * them within their list; every edit rebuilds the rows. Pressing OK hands the edited map back to
 * the game model, and closing the window broadcasts the game, logs the first creature up and plays
 * a sound.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class ConfirmInitiativeWRP extends D20OKReadyPanel {
    private final DM dm;
    private JComponent listPanel;
    /**
     * Edited in place by the popup and the swap buttons; it reaches the game only through
     * assignActiveMap when OK is pressed.
     */
    private final TreeMap activeMap;

    public ConfirmInitiativeWRP(DM dm) {
        this.dm = dm;
        // Must run before rebuildList, which fills listPanel.
        initLayout();

        GameModel gm = dm.accessGameNative();
        // The reset happens before the map is taken, so the rows show the state after the reset.
        gm.resetInitiative();

        // Initialize new round logging
        this.dm.addToGameLog(GameLogTokenFactory.buildNewRound(1));

        this.activeMap = gm.copyActiveMap();
        rebuildList(false);
        this.setPreferredSize(new Dimension(600, 400));
    }

    /**
     * Clears and redraws every row from activeMap. Pass false while the panel is still being
     * built, and true after an edit so the layout is validated and repainted.
     */
    private void rebuildList(boolean refresh) {
        listPanel.removeAll();
        ArrayList workingActiveList;
        ArrayList actives;

        // Lists are gathered in the map's key order, so the rows appear in that order, one row per
        // list.
        workingActiveList = new ArrayList(activeMap.size());
        for (Object key : activeMap.keySet()) {
            actives = (ArrayList) activeMap.get(key);
            workingActiveList.add(actives);
        }

        for (Object aWorkingActiveList : workingActiveList) {
            actives = (ArrayList) aWorkingActiveList;

            Object entry;
            int priorIndex = -1;
            int groupInit = -1;
            JComponent groupPanel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 4));
            boolean firstInGroup = true;
            for (int j = 0, listSize = actives.size(); j < listSize; j++) {
                entry = actives.get(j);
                // Entries that are not creatures get no token. priorIndex still points at the last
                // creature, so a swap button can pair two creatures with other entries between
                // them: in [A, X, B] it swaps indexes 0 and 2.
                if (!(entry instanceof CreatureInPlay))
                    continue;

                // The row label uses the init of the last creature in the list.
                groupInit = ((CreatureInPlay) entry).getInit();

                // A swap button goes before every creature but the first, so A, B, C show as A <>
                // B <> C, with buttons for (0,1) and (1,2).
                if (!firstInGroup)
                    groupPanel.add(new SwapButton(actives, priorIndex, j));

                groupPanel.add(new CreatureInInitToken((CreatureInPlay) entry));
                priorIndex = j;
                firstInGroup = false;
            }// for()
            // A list with no creatures produces no row.
            if (groupPanel.getComponentCount() <= 0)
                continue;

            // Init panel (West)
            JPanel initPanel = PanelFactory.newClearPanel();
            JLabel initLabel = LAF.Label.dialog(Integer.toString(groupInit) + " : ", SwingConstants.RIGHT, 16);
            // The fixed width keeps the "N : " labels aligned across rows.
            PanelFactory.fixWidth(initLabel, 40);
            initPanel.add(D20LF.F.goBold(initLabel), BorderLayout.WEST);

            initPanel.add(groupPanel, BorderLayout.CENTER);
            listPanel.add(initPanel);
        }// for()
        if (refresh) {
            validate();
            repaint();
        }
    }

    private void initLayout() {
        // One column with as many rows as there are lists, and 2 pixels between rows.
        this.listPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        JScrollPane scroller = LAF.Area.sPane(PanelFactory.newHuggingPanelN(this.listPanel));
        scroller.setBorder(D20LF.Brdr.padded(4));

        JPanel panel = LAF.Area.Background.two();
        panel.add(scroller, BorderLayout.CENTER);

        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.CENTER);

        this.setResizable(true);
        // Modal, so the rest of the DM window waits until initiative is confirmed.
        this.setModal(true);
    }

    @Override
    protected void recognizePressedOK() {
        this.dm.accessGameNative().assignActiveMap(activeMap);
    }


    /**
     * A clickable token showing a creature's init, image and name on its team colour. A click
     * opens a ChangeInitGump for that creature.
     */
    private class CreatureInInitToken extends JPanel implements ActionListener {
        private final CreatureInPlay creature;
        private final JLabel initLabel;

        private CreatureInInitToken(CreatureInPlay creature) {
            setName("BackgroundOne");
            this.creature = creature;

            this.initLabel = D20LF.L.labelCommon(Integer.toString(creature.getInit()), 14);
            JComponent initComp = D20LF.F.goBold(this.initLabel);
            PanelFactory.fixWidth(initComp, 32);

            // Token panel (Center)
            D20TintPanel tokenPanel = new D20TintPanel();
            tokenPanel.assignColor(D20LF.Team.color(creature.getTemplate().getTeam()), 50);
            tokenPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
            tokenPanel.add(initComp);
            tokenPanel.add(D20LF.L.creature(dm.accessImageProvider().
                    getCreatureImage(creature.getImageID()), new Dimension(32, 32)));
            tokenPanel.add(D20LF.L.labelCommon(creature.getName(), 14));

            this.setLayout(new BorderLayout());
            this.add(tokenPanel, BorderLayout.CENTER);

            D20PanelFactory.snapW(this, 20);
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));

            // This panel is passed as both the component and the listener; that is how
            // actionPerformed below is reached.
            new ButtonMimicAdapter(this, this);

            setToolTipText("Click to change the initiative for this creature");
        }

        public void actionPerformed(ActionEvent e) {
            // The popup opens at the token's centre: a token at (100,200) sized 80x30 anchors it
            // at (140,215).
            Point p = this.getLocationOnScreen();
            Dimension gumpSize = this.getSize();
            p.translate(gumpSize.width / 2, gumpSize.height / 2);
            new ChangeInitGump(this.creature).showWindow(dm, this, p);
        }
    }// CreatureInInitToken


    /**
     * A popup with a number field and tumbler for one creature's initiative. commit moves the
     * creature between the lists of activeMap and redraws the dialog.
     */
    private class ChangeInitGump extends D20PopupGump implements D20TumblerListener, ActionListener {

        private final CreatureInPlay creature;
        private D20TextFieldWithTumbler field;

        private ChangeInitGump(CreatureInPlay creature) {
            this.creature = creature;
        }

        protected JComponent declareInitialFocus() {
            return field;
        }

        protected JComponent buildContent() {
            String dispInit = Integer.toString(this.creature.getInit());
            // The field starts with the creature's current init, and each tumbler step is 1.
            this.field = new D20TextFieldWithTumbler(D20LF.T.fieldAnyInt(dispInit, 12), 1, this);
            // Pressing Enter in the field confirms the popup as OK does.
            this.field.accessTextField().addActionListener(this);

            JPanel panel = PanelFactory.newClearPanel();
            panel.setBorder(D20LF.Brdr.padded(4));
            panel.add(this.field, BorderLayout.CENTER);
            return panel;
        }

        public void actionPerformed(ActionEvent e) {
            doClick_OK();
        }

        /**
         * When the value changes, the creature leaves the list at its old key, and that key is
         * dropped if its list becomes empty. It then joins the list at the new key, which is
         * created if missing or filled through GameModel.insertActiveToSlot. Example: 12 to 15
         * removes it from list 12 and adds it to list 15.
         */
        protected void commit() {
            int oldV = this.creature.getInit();
            int newV = this.field.resolveValue(oldV);

            if (newV != oldV) {
                Integer oldInt = new Integer(oldV);
                ArrayList actives = (ArrayList) activeMap.get(oldInt);
                actives.remove(this.creature);
                if (actives.isEmpty())
                    activeMap.remove(oldInt);

                Integer newInt = new Integer(newV);
                actives = (ArrayList) activeMap.get(newInt);
                if (actives == null) {
                    actives = new ArrayList();
                    actives.add(this.creature);
                    activeMap.put(newInt, actives);
                } else
                    GameModel.insertActiveToSlot(actives, this.creature);
            }// if: new init value

            this.creature.setInit(newV);
            Integer newSlot = new Integer(this.creature.getInit());
            ArrayList actives = (ArrayList) activeMap.get(newSlot);

            this.creature.setInit(this.field.resolveValue(this.creature.getInit()));
            // The rows are redrawn so the creature shows under its new value.
            rebuildList(true);
        }

        /**
         * Only the field text changes here; the creature is updated in commit. A field showing 10
         * with delta +1 becomes 11.
         */
        public void recognizeTumblerDelta(int delta) {
            int initNew = this.field.resolveValue(this.creature.getInit()) + delta;
            String dispInit = Integer.toString(initNew);
            this.field.accessTextField().setText(dispInit);
        }
    }// ChangeInitGump


    /**
     * A "<>" button that swaps the entries at two indexes of one initiative list and then redraws
     * the dialog.
     */
    private class SwapButton extends JComponent {
        private final ArrayList list;
        private final int index1;
        private final int index2;

        private SwapButton(ArrayList list, int index1, int index2) {
            // The swap removes the higher index first, so index1 must not be greater than index2.
            if (index1 > index2)
                throw new IllegalArgumentException("index1 > index2");

            this.list = list;
            this.index1 = index1;
            this.index2 = index2;

            this.setLayout(new BorderLayout());
            this.add(PanelFactory.newFloatingPanelV(LAF.Button.common(new SwapAction())));
        }

        private class SwapAction extends AbstractAction {
            private SwapAction() {
                super("<>");
                this.putValue(AbstractAction.SHORT_DESCRIPTION, "Swap adjacent creatures");
            }

            public void actionPerformed(ActionEvent e) {
                // Removing index2 before index1 keeps index1 valid, and inserting at index1 first
                // keeps index2 valid. [A,B,C] with (0,1): remove B gives [A,C], remove A gives
                // [C], then [B,C], then [B,A,C].
                Object mob1 = list.remove(index2);
                Object mob2 = list.remove(index1);
                list.add(index1, mob1);
                list.add(index2, mob2);
                rebuildList(true);
            }
        }// SwapAction
    }// SwapButton


    /**
     * Repaints the map view, sends the game to the channels with the current map, logs the
     * creature whose turn comes first and plays a sound.
     */
    private void finishInitiative() {
        GameModel game = dm.accessGameNative();

        dm.accessMaps().accessConsoleView().accessGenericMapView().repaint();
        dm.accessChannels().sendGame(game, dm.accessMaps().accessCurrentMap());

        CreatureInPlay firstCreature = (CreatureInPlay) game.accessCurrentCreature();
        // With no current creature, nothing is logged.
        if (firstCreature != null) {
            dm.addToGameLog(GameLogTokenFactory.buildNextUpInInitiative(firstCreature));
        }

        this.dm.playSoundOnGMandPCs((byte) 21);
    }

    public String getTitle() {
        return "Set Initiative";
    }

    protected void recognizeWindowClosed(WindowEvent arg0) {
        // The game is told the actives changed only when the dialog was not cancelled, but
        // finishInitiative runs in both cases.
        if(!this.isCancelled())
        	dm.accessGameNative().notifyActivesChanged();
        finishInitiative();
    }
}
