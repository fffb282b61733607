/*
 * Remembers, for one creature UIN, which attack indexes were selected under each grouped attack
 * key; recording again under an equal key replaces the earlier set. Equality depends only on the
 * UIN, and the hash is the UIN cast to int.
 */
package com.calsatro.d20.common.decision.game;

import java.util.LinkedHashMap;
import java.util.Set;

public class DeclareAttackMemory {

	private long uin;

	// Key is GroupedAttackKey
	// Value is Set of Integers
	private LinkedHashMap selected;

	public DeclareAttackMemory(long uin) {
		this.uin = uin;
		this.selected = new LinkedHashMap();
	}

	public void recordSelected(GroupedAttackKey key, Set selectedAttackIndexes) {
		this.selected.put(key, selectedAttackIndexes);
	}

	public boolean isSelected(GroupedAttackKey key, Integer index) {
		Set selection = (Set) this.selected.get(key);
		return selection.contains(index);
	}

	public boolean equals(Object o) {
		if (o instanceof DeclareAttackMemory)
			return this.uin == ((DeclareAttackMemory) o).uin;
		return false;
	}

	public int hashCode() {
		return (int) this.uin;
	}
}
