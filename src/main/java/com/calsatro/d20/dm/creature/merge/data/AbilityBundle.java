/*
 * Immutable pair of an ability score and its mods byte; equality compares the score alone.
 */
package com.calsatro.d20.dm.creature.merge.data;

final class AbilityBundle {
	final byte _val;
	final byte _mod;

	AbilityBundle(byte val, byte mod) {
		_val = val;
		_mod = mod;
	}
	
	@Override
	public boolean equals(Object obj) {
		AbilityBundle other = (AbilityBundle)obj;
		return this._val == other._val;
	}
}
