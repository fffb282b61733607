/*
 * Callback through which a declared creature attack reaches its implementer.
 */
package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;

public interface AttackRollListener {

	void recognizeAttack(DeclaredCreatureAttack declaredAttack);
}
