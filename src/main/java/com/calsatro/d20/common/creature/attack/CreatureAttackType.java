package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

/**
 * How an attack is made (melee, range, thrown, finesse): names it and reads the ability modifier
 * that adds to hit.
 */
public interface CreatureAttackType extends Serializable {

	String declareName();

	int resolveAttackModifier(CreatureTemplate creature);
}
