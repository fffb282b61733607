/*
 * Hash key that treats two declared attacks as one group when their formatted names and their
 * damage text, both computed with this key's app, match. hashCode uses only the name, which equal
 * keys share, so keys that differ only in damage fall into one bucket but stay unequal.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;

public class GroupedAttackKey {
	private final AbstractApp app;
	private final DeclaredCreatureAttack attack;

	public GroupedAttackKey(AbstractApp app, DeclaredCreatureAttack attack) {
		this.app = app;
		this.attack = attack;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof GroupedAttackKey) {
			GroupedAttackKey otherKey = (GroupedAttackKey) o;
			if (this.attack.formatName().equals(otherKey.attack.formatName())) {
				if (this.attack.formatDamage(this.app).equals(otherKey.attack.formatDamage(this.app))) {
					return true;
				}
			}
		}
		return false;
	}

	public int hashCode() {
		return this.attack.formatName().hashCode();
	}
}
