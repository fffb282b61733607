/*
 * Selects every creature of one team, reading team membership from the game each time
 * selectTargets runs. It names itself "All" followed by the team's display name.
 */
package com.calsatro.d20.common.decision.game.target;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;

import java.util.ArrayList;
import java.util.List;

public class SelectTarget_Team extends SelectTarget_Abstract {
    private final byte team;

    public SelectTarget_Team(byte team) {
        this.team = team;
    }

    @Override
    public String getName() {
        return "All " + D20LF.Team.name(this.team);
    }

    @Override
    public List<? extends Target_Abstract> selectTargets(GenericInitModel game) {
        // The result is empty when the team has no creatures, and its order follows
        // getAllCreatures.
        ArrayList<Target_Abstract> targets = new ArrayList<>();
        for (AbstractCreatureInPlay cip : game.getAllCreatures(this.team)) {
            targets.add(buildTarget(cip, game));
        }
        return targets;
    }
}
