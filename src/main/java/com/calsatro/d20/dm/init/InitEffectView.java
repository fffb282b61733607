/*
 * A fixed-width row for one effect in play, showing its name, its rounds remaining and an X button
 * that cancels it. The row is built once from the effect's state in the constructor. Cancelling
 * calls GameModel.cancelEffect, and this view does not update itself afterwards.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InitEffectView extends JPanel {
    private final AbstractApp app;
    private final EffectInPlay effect;
    private final GameModel model;

    public InitEffectView(EffectInPlay effect, GameModel model, AbstractApp app) {
        this.app = app;
        this.effect = effect;
        this.model = model;

        buildContent();
    }

    protected void buildContent() {
        this.effect.toString();
        JLabel nameComp = D20LF.L.labelCommon(this.effect.getName(),
                SwingConstants.LEFT,
                D20LF.F.effect().getSize());
        // The tooltip shows the name followed by the effect's detail in square brackets, for
        // example "Bless [detail]".
        nameComp.setToolTipText(nameComp.getText() + " [" + this.effect.formatDetail(app) + ']');
        nameComp.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        JPanel compoundPanel = PanelFactory.newClearPanel();

        // Unlimited effects show no round count; the X button is added in every case.
        if (!this.effect.isUnlimited()) {
            int rounds = this.effect.getRoundsRemaining();
            JLabel rComp = D20LF.L.label(D20LF.formatRoundsRemaining(this.effect.isUnlimited(), rounds),
                    SwingConstants.LEFT,
                    D20LF.F.menu(12f));
            rComp.setToolTipText("Rounds remaining: " + rounds);
            compoundPanel.add(rComp, BorderLayout.WEST);
        }

        AbstractAction xAction = new CancelEffectAction();
        compoundPanel.add(LAF.Button.miniXInWrapper(xAction), BorderLayout.EAST);

        JComponent bg = LAF.Area.Background.one();
        bg.setLayout(new BorderLayout(3, 0));
        bg.add(nameComp, BorderLayout.CENTER);
        bg.add(compoundPanel, BorderLayout.EAST);

        this.setLayout(new BorderLayout());
        this.add(bg, BorderLayout.CENTER);

        // The width is fixed at 68 pixels, so long names are limited to that space and the tooltip
        // shows them in full.
        PanelFactory.fixWidth(this, 68);
    }


    /**
     * Delegates to the game model, which owns the effect list; this action does not remove the
     * view itself.
     */
    private class CancelEffectAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            model.cancelEffect(effect);
        }
    }// CancelEffectAction
}
