/*
 * Asks the DM whether to send the game and map to a newly joined player, and calls
 * broadcastGameAndMap on commit.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class DecisionVC_BroadcastToNewPlayer extends DecisionVC {
    private DM dm;

    public DecisionVC_BroadcastToNewPlayer(DM dm) {
        super("Broadcast Request");
        this.dm = dm;
    }

    @Override
    protected JComponent buildContent_Body() {
        JComponent center = PanelFactory.newClearPanel();

        center.add(D20LF.L.labelDecision("Broadcast game to new Player?"));

        center.setBorder(D20LF.Brdr.padded(4));

        return center;
    }

    @Override
    public void commit() {
        dm.broadcastGameAndMap();
    }

    /**
     * Returns true for any decision of exactly this class, since a subclass fails the getClass
     * equality, so any two broadcast requests match each other.
     */
    @Override
    public boolean wantsToReplace(DecisionVC vc) {
        return this.getClass().equals(vc.getClass());
    }

    @Override
    public void cleanup() {
        this.dm = null;
    }
}
