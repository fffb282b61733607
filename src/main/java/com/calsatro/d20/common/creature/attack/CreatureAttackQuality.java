package com.calsatro.d20.common.creature.attack;

import java.io.Serializable;

/**
 * A quality that a line of damage carries (slash, fire, silver, magic, ...). Damage reduction and
 * elemental resistance test for qualities with fresh instances, so two qualities are equal when
 * they are of the same class.
 */
public abstract class CreatureAttackQuality implements Serializable, Comparable<CreatureAttackQuality> {

	public abstract String declareName();

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	/**
	 * Sorts by the declared name.
	 */
	public int compareTo(CreatureAttackQuality o) {
		return declareName().compareTo(o.declareName());
	}

	@Override
	public String toString() {
		return declareName();
	}
}
