/*
 * Selects a single target: the creature whose UIN was given at construction. That creature is
 * looked up in the game model on each call and wrapped by the inherited buildTarget.
 */
package com.calsatro.d20.common.decision.game.target;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;

import java.util.Collections;
import java.util.List;

public class SelectTarget_Self extends SelectTarget_Abstract {
    private final long uin;

    public SelectTarget_Self(long uin) {
        this.uin = uin;
    }

    @Override
    public String getName() {
        return "Self";
    }

    @Override
    public List<? extends Target_Abstract> selectTargets(GenericInitModel game) {
        // The lookup happens at selection time, so the same selector can be reused across
        // different game models.
        AbstractCreatureInPlay cip = (AbstractCreatureInPlay) game.accessCreatureByUIN(this.uin);
        return Collections.singletonList(buildTarget(cip, game));
    }
}
