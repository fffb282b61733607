package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

/**
 * How a weapon is held (1-hand, 2-hand, off-hand): scales the ability bonus to damage and the
 * damage that power attack adds. Styles are equal when they are of the same class.
 */
public abstract class CreatureAttackStyle implements Serializable {

	public abstract String declareName();

	public abstract float declareDamageMultiplier();

	public abstract int resolvePowerAttackDamage(AbstractApp app, CreatureTemplate ctr, int powerAttack);

	/**
	 * Pathfinder power attack: the damage bonus starts at one step and grows by a step at base
	 * attack bonus 4 and every 4 after; a step is worth damagePerStep (2 for one hand, 3 for two
	 * hands, 1 for the off hand).
	 */
	public static int resolvePathfinderPowerAttackDamage(int baseAttackBonus, int damagePerStep) {
		return (1 + Math.max(0, baseAttackBonus) / 4) * damagePerStep;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	@Override
	public String toString() {
		return declareName();
	}
}
