/*
 * Supplies a creature by a stored UIN, resolving it against whichever model is passed to
 * provideCreature at call time, so the same provider works across models.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.init.GenericInitModel;

public class Provider_CreatureByUIN implements Provider_AbstractCreatureInPlay {
	public Provider_CreatureByUIN(long uin) {
		this.uin = uin;
	}

	public Provider_CreatureByUIN(AbstractCreatureInPlay aciip) {
		this(aciip.getUIN());
	}

	private long uin;

	@Override
	public AbstractCreatureInPlay provideCreature(GenericInitModel model) {
		return (AbstractCreatureInPlay) model.accessCreatureByUIN(uin);
	}
}
