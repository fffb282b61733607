/*
 * Keeps an ordered, duplicate-free list of declared targets and shows each as a row with a
 * creature status icon, the target template's name and a small remove button. Targets arrive from
 * two sources that share one set and one row panel. One is the declare-target broadcaster, which
 * calls recognizeDeclareTarget once initialize has registered this view. The other is a selector
 * passed to applySelector. initialize also installs a target-cell instrument on the map console,
 * and cleanup unregisters the listener and dismisses that same instrument. The row panel is
 * assigned only in buildContent_Initial, so adding or clearing targets needs that build to have
 * run first.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.decision.DecisionLAF;
import com.calsatro.d20.common.decision.DemandCreatureAction;
import com.calsatro.d20.common.decision.game.target.SelectTarget_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetCell;
import com.calsatro.d20.common.target.DeclareTargetListener;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TargetCreaturesView extends D20AbstractMVC implements DeclareTargetListener {
    private final AbstractApp app;
    /**
     * The set keeps insertion order and rejects equal targets, so rows and accessTargets follow
     * the order in which targets were first declared.
     */
    private final Set<Target_Abstract> targets;
    private JComponent contentPanel;
    /**
     * Created on the first assignInstrument call and reused on later calls, so cleanup dismisses
     * the same instance that was assigned.
     */
    private MapInstrument_TargetCell targetInstrument;

    public TargetCreaturesView(AbstractApp app) {
        this.app = app;
        this.targets = new LinkedHashSet<Target_Abstract>();
    }

    public void assignInstrument() {
        if (this.targetInstrument == null)
            this.targetInstrument = new MapInstrument_TargetCell(this.app.accessMapView());
        this.app.accessMapConsoleView().assignInstrument(this.targetInstrument);
    }

    @Override
    public void recognizeDeclareTarget(Target_Abstract target) {
        // add returns false for a target already held, so a repeat declaration adds no second row.
        // validate and repaint are needed for the new row to be laid out and drawn.
        if (this.targets.add(target)) {
            this.contentPanel.add(new TargetContent(target));
            JComponent view = getView();
            view.validate();
            view.repaint();
        }
    }

    public void applySelector(SelectTarget_Abstract selector) {
        // A null selector is ignored. Each selected target goes through recognizeDeclareTarget
        // like a broadcast one, so duplicates are still filtered.
        if (selector != null) {
            for (Target_Abstract target : selector.selectTargets(this.app.accessGame())) {
                recognizeDeclareTarget(target);
            }
        }
    }

    @Override
    protected JComponent buildContent_Initial() {
        // One column with unlimited rows and a 2-pixel vertical gap, so each TargetContent becomes
        // one stacked row.
        this.contentPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        this.contentPanel.setBorder(D20LF.Brdr.padded(4));

        // The vertical scrollbar is always shown and the horizontal one never is, so rows must fit
        // the viewport width.
        JScrollPane scrollPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(this.contentPanel), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(D20LF.Brdr.outlineAlpha());
        scrollPane.setCursor(new Cursor(Cursor.HAND_CURSOR));

        JPanel content = LAF.Area.Background.one();
        content.add(scrollPane, "Center");

        return content;
    }

    public void initialize() {
        this.app.accessBroadcaster_DeclareTarget().addListener(this);
        assignInstrument();
    }

    public void cleanup() {
        this.app.accessBroadcaster_DeclareTarget().removeListener(this);
        this.app.accessMapConsoleView().dismissCurrentInstrument(this.targetInstrument);
    }

    /**
     * Returns a fresh list in insertion order, so callers cannot change the held set through it.
     */
    public List<Target_Abstract> accessTargets() {
        return new ArrayList<Target_Abstract>(this.targets);
    }

    public void clearTargets() {
        // The set and the row panel are emptied together so they stay in step.
        this.targets.clear();
        this.contentPanel.removeAll();
        JComponent view = getView();
        view.validate();
        view.repaint();
    }

    public boolean isEmpty() {
        return this.targets.isEmpty();
    }

    /**
     * One row per target. It keeps its target so that the remove button drops that exact object
     * from the set.
     */
    private class TargetContent extends JPanel {
        private final Target_CreatureInPlay target;

        @SuppressWarnings("serial")
        private TargetContent(Target_Abstract targetCast) {
            // The cast assumes every declared target is a creature target; any other
            // Target_Abstract subtype throws ClassCastException here.
            this.target = (Target_CreatureInPlay) targetCast;

            AbstractCreatureInPlay cip = this.target.accessTarget();
            CreatureStatusView creatureStatus = new CreatureStatusView(TargetCreaturesView.this.app, cip, false);
            creatureStatus.setPreferredSize(new Dimension(32, 32));

            // The status view is built even when the target holds no creature, but click handling
            // and tooltips are attached only when one exists.
            if (cip != null) {
                new ButtonMimicAdapter(creatureStatus, new DemandCreatureAction(TargetCreaturesView.this.app, cip));
                if (TargetCreaturesView.this.app.showTooltips())
                    creatureStatus.setToolTipText(cip.declareTooltip(TargetCreaturesView.this.app));
            }

            JLabel targetLabel = D20LF.L.labelCommon(this.target.getTemplate().getName(), 2, 20);
            PanelFactory.fixWidth(targetLabel, 10);
            if (cip != null && TargetCreaturesView.this.app.showTooltips())
                targetLabel.setToolTipText(cip.declareTooltip(TargetCreaturesView.this.app));

            setBackground(DecisionLAF.C.SUBTLE_BOX);
            setBorder(D20LF.Brdr.padded(2));
            setLayout(new BorderLayout(4, 0));

            add(creatureStatus, "West");
            add(targetLabel, "Center");
            add(LAF.Button.miniXInWrapper(new AbstractAction() {
                public void actionPerformed(ActionEvent arg0) {
                    // Removes the row's target from both the set and the panel, then revalidates
                    // so the remaining rows close the gap.
                    TargetCreaturesView.this.targets.remove(TargetContent.this.target);
                    TargetCreaturesView.this.contentPanel.remove(TargetContent.this);
                    JComponent view = TargetCreaturesView.this.getView();
                    view.validate();
                    view.repaint();
                }
            }), "East");
        }
    }
}
