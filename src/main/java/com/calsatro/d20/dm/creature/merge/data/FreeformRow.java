/*
 * A spell entry ordered by level, then by name ignoring case, so level 1 "bless" sorts before
 * level 1 "Cure".
 */
package com.calsatro.d20.dm.creature.merge.data;

class FreeformRow implements Comparable<FreeformRow> {
	final Byte _level;
	final String _spellName;
	FreeformRow(Byte level, String spellName) {
		super();
		this._level = level;
		this._spellName = spellName;
	}
	@Override
	public int compareTo(FreeformRow other) {
		int byLevel = this._level.compareTo(other._level);
		if(byLevel!=0) return byLevel;
		
		return this._spellName.compareToIgnoreCase(other._spellName);
	}
}
