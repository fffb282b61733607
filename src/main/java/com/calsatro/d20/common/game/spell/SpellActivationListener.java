package com.calsatro.d20.common.game.spell;

/**
 * Told when a spell is picked (double-clicked) in a spell table.
 */
public interface SpellActivationListener {

	void recognizeSpellActivated(GenericSpell spell);
}
