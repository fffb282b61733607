package com.calsatro.d20.dm.game;

/**
 * A charge: +2 to hit and -2 to AC for one round, that is until the creature's next turn, since
 * GameModel.addEffect places it just ahead of the charging creature.
 */
public class CreatureEffect_Charge extends EffectInPlay {
	public CreatureEffect_Charge(CreatureInPlay creature) {
		super(creature.getName() + " Charges", 1);
		getEffectModifiers().getAttackModifiers().getToHitModifier().setModifier(2);
		getEffectModifiers().getACModifiers().getUnnamedModifier().setModifier(-2);
	}
}
