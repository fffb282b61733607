/*
 * Shows a prompt with one row per pending hit held by the fog-of-war activity monitor. Each row
 * has a card for the hit's mob, its region name and allow/dismiss buttons. Allowing sets the
 * region invisible, repaints the floor, refreshes the fog console table and broadcasts the game
 * and map. Allow All does this for every hit and then clears the monitor, while discard clears it
 * with no changes. Rows and the monitor's hit list are kept in step, and when the list runs empty
 * the prompt discards itself.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.TargetedCreature;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DemandCreatureAction;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Prompt listing pending Fog of War reveal requests.
 */
final class DecisionVC_FogOfWarAutoPrompt extends DecisionVC {
    private final FogOfWarActivityMonitor _monitor;
    /**
     * Pixel limit: if the rows together are taller than this, they are placed in a vertical scroll
     * pane of this fixed height.
     */
    private static final int MAX_PROMPT_HEIGHT = 300;

    DecisionVC_FogOfWarAutoPrompt(FogOfWarActivityMonitor monitor) {
        super("Fog of War Reveal Requests");
        _monitor = monitor;
    }

    protected JComponent buildContent_Body() {
        // Single-column grid with 2 pixels between rows, one row per hit.
        final JComponent hitsC = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
        hitsC.setBorder(D20LF.Brdr.padded(8));
        for (FogOfWarActivityMonitor.Hit hit : _monitor._hits)
            hitsC.add(new HitArea(hit));

        final JComponent view = PanelFactory.newHuggingPanelN(hitsC);
        // For example, a preferred height of 420 exceeds 300, so the rows go into a scroll pane
        // fixed at 300; at 250 the panel is returned unwrapped.
        if (view.getPreferredSize().height > MAX_PROMPT_HEIGHT) {
            final JComponent scrollPane = LAF.Area.sPane(view, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            PanelFactory.fixHeight(scrollPane, MAX_PROMPT_HEIGHT);
            return scrollPane;
        } else
            return view;
    }

    protected String commitActionName() {
        return "Allow All";
    }

    protected JButton buildCommitButton(Action actionCommit) {
        return LAF.Button.common(actionCommit);
    }

    /**
     * Shared by Allow All and a single row's allow, after the regions have been set invisible. It
     * repaints the map floor, refreshes the fog instrument's console table and broadcasts the game
     * and map.
     */
    private void revealAll() {
        _monitor._dm.peekFowConsole();
        _monitor._dm.accessMapViewNative().repaintFloor();
        _monitor._dm.peekFowInstrument()._console.refreshTable();
        _monitor._dm.broadcastGameAndMap();
    }

    public void commit() throws UserVisibleException, UserCancelledException {
        // Every hit's region is set invisible before the single refresh and broadcast; hits that
        // share a region just set it twice.
        for (FogOfWarActivityMonitor.Hit hit : _monitor._hits)
            hit._target._region.setVisible(false);
        revealAll();
        // Empties the hit list that the rows were built from.
        _monitor.clear();
    }

    public void discard() {
        _monitor.clear();
    }

    public void cleanup() {
    }

    /**
     * Returns true for any instance of this class, so a newer prompt of the same kind can take
     * this one's place.
     */
    public boolean wantsToReplace(DecisionVC vc) {
        return vc instanceof DecisionVC_FogOfWarAutoPrompt;
    }

    /**
     * One row: the mob's card on the left, a clickable region label in the middle and
     * allow/dismiss buttons on the right.
     */
    private class HitArea extends JComponent {
        private HitArea(final FogOfWarActivityMonitor.Hit hit) {
            _hit = hit;
            final TargetedCreature card = new TargetedCreature(hit._mob, new TargetedCreature.Provider() {
                public AbstractApp peekApp() {
                    return _monitor._dm;
                }

                public ActionListener buildPressAction() {
                    return new DemandCreatureAction(_monitor._dm, _hit._mob);
                }
            });
            card.setCursor(LAF.HAND_CURSOR);
            final JLabel label = LAF.Label.left(_hit._target._region.getName());
            label.setCursor(LAF.HAND_CURSOR);
            // Clicking the label switches the map console to the fog instrument, selects only this
            // hit's region in it and passes the region to the map view's demandFoWPolygon.
            new ButtonMimicAdapter(label, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    final MapInstrument_FogOfWar instrument = _monitor._dm.peekFowInstrument();
                    _monitor._dm.accessMapConsoleView().assignInstrument(instrument);

                    instrument.pokeSelectedPolygons(Collections.singletonList(_hit._target._region));

                    _monitor._dm.accessMapView().demandFoWPolygon(_hit._target._region);
                }
            });
            PanelFactory.fixWidth(label, 140);

            final JComponent buttons = LAF.Area.clear(new BorderLayout(2, 0));
            final JButton b1 = LAF.Button.ok(new CommitAction());
            buttons.add(b1, BorderLayout.WEST);
            final JButton b2 = LAF.Button.cancel(new CancelAction());
            buttons.add(b2, BorderLayout.EAST);

            setLayout(new BorderLayout());
            add(card, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
            add(buttons, BorderLayout.EAST);
        }

        private final FogOfWarActivityMonitor.Hit _hit;

        /**
         * Drops this row's hit from the monitor, then either detaches the row or discards the
         * whole prompt when no hits remain.
         */
        private void dismiss() {
            _monitor._hits.remove(_hit);
            refresh(true);
        }

        private void refresh(boolean detachFromParent) {
            // Once the last hit is gone, the prompt is discarded instead of laid out again.
            if (_monitor._hits.isEmpty())
                doClick_Discard();
            else {
                if (detachFromParent) {
                    final Container parent = getParent();
                    parent.remove(this);
                }

                // Revalidating the surrounding view lets the remaining rows close the gap.
                final JComponent view = getView();
                view.validate();
                view.repaint();
            }
        }

        private class CancelAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                dismiss();
            }
        }

        private class CommitAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                _hit._target._region.setVisible(false);
                revealAll();
                // The parent must be read before dismiss, because dismiss removes this row from
                // it.
                final Container parent = getParent();
                dismiss();
                // Every other row on the same region (compared by reference) is removed together
                // with its hit. For example, with hits A and B on region R1 and C on R2, allowing
                // A removes A and B and leaves C.
                final Component[] childs = parent.getComponents();
                for (int i = 0, ic = childs.length; i < ic; i++) {
                    final HitArea area = (HitArea) childs[i];
                    if (area._hit._target._region == _hit._target._region) {
                        _monitor._hits.remove(area._hit);
                        parent.remove(area);
                    }
                }
                // Passes false because this row was already removed from the parent by dismiss.
                refresh(false);
            }
        }
    }
}
