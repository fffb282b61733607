package com.calsatro.d20.common.decision.game.target;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.lorbenix.common.control.Named;

import java.util.List;

/**
 * A named way to pick several targets at once, such as oneself or a whole team.
 */
public abstract class SelectTarget_Abstract implements Named {

	public abstract List<? extends Target_Abstract> selectTargets(GenericInitModel game);

	protected Target_Abstract buildTarget(AbstractCreatureInPlay creature, GenericInitModel game) {
		return new Target_CreatureInPlay(creature.getUIN(), game);
	}
}
