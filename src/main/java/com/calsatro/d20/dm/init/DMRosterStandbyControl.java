/*
 * Moves creatures dropped on the roster's standby side out of the active set. Each UIN is looked
 * up, deactivated only if it is not already passive, and logged as severe when unknown.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;

public class DMRosterStandbyControl extends RosterGump.StandbyControl {
    private final DM dm;

    public DMRosterStandbyControl(DM dm) {
        this.dm = dm;
    }

    public void importMinis(ArrayList<Long> uins) {
        GameModel game = dm.accessGameNative();
        for (Long uin : uins) {
            CreatureInPlay mob = dm.accessCreatureNative(uin);
            if (null != mob) {
                if (!game.isCreaturePassive(mob))
                    game.deactivateCreature(mob);
            } else
                LoggingManager.severe(DMRosterInitControl.class, "Unexpected null mini for UIN: " + uin);

            // The game is broadcast once per UIN, whether or not it was found, so an empty list
            // sends nothing.
            dm.broadcastGame();
        }
    }

    public boolean supportXfer() {
        return true;
    }
}
