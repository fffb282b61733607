package com.calsatro.d20.common.game.spell;

/**
 * Told when a creature casts a spell.
 */
public interface SpellBeingCastListener {

	void recognizeSpellBeingCast(SpellBeingCast spellBeingCast);
}
