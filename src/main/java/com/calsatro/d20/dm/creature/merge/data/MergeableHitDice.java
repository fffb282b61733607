/*
 * Exposes the creature's hit dice string as a value titled "Hit Dice", read with getHitDice and
 * written back with setHitDice.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableHitDice extends MergeableLabeledValue<String> {

	@Override
	protected String peekLabelText() {
		return "Hit Dice";
	}

	@Override
	String peekData(CreatureTemplate ct) {
		return ct.getHitDice();
	}

	@Override
	void pokeData(CreatureTemplate ct, String d) {
		ct.setHitDice(d);
	}

}
