/*
 * Holds a fast-healing amount and a regeneration flag; it is relevant, and prints its amount, only
 * when the amount is nonzero.
 */
package com.calsatro.d20.dm.creature.merge.data;

final class FastHealOrRegenBundle {
	final int _fastHeal;
	final boolean _regen;
	FastHealOrRegenBundle(int fastHeal, boolean regen) {
		_fastHeal = fastHeal;
		_regen = regen;
	}
	
	boolean isRelevant() {
		return _fastHeal != 0;
	}

	@Override
	public String toString() {
		return isRelevant() ? Integer.toString(_fastHeal) : "";
	}
}
