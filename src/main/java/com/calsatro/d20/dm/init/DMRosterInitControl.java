/*
 * Moves creatures dropped on the roster's initiative side into the game's active set, looking each
 * one up by UIN. Each UIN is activated only if it is not active already, and an unknown UIN is
 * logged as severe.
 */
package com.calsatro.d20.dm.init;

import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;

public class DMRosterInitControl extends RosterGump.InitControl {
    private final DM dm;

    public DMRosterInitControl(DM dm) {
        this.dm = dm;
    }

    public void importMinis(ArrayList<Long> uins) {
        GameModel game = dm.accessGameNative();
        for (Long uin : uins) {
            CreatureInPlay mob = dm.accessCreatureNative(uin);
            if (null != mob) {
                if (!game.isCreatureActive(mob))
                    game.activateCreature(mob);
            } else
                LoggingManager.severe(DMRosterInitControl.class, "Unexpected null mini for UIN: " + uin);

            // The game is broadcast once per UIN, found or not, so three UINs give three
            // broadcasts and an empty list gives none.
            dm.broadcastGame();
        }
    }

    public boolean supportXfer() {
        return true;
    }
}
