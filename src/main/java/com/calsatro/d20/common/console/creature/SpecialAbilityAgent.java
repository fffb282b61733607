package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;

/**
 * Adds, changes, removes and uses the special abilities of the creature with the given UIN.
 */
public interface SpecialAbilityAgent {

	void addSpecialAbility(long uin, SpecialAbility ability);

	void modifySpecialAbility(long uin, String existingName, SpecialAbility ability);

	void deleteSpecialAbility(long uin, String existingName);

	void useSpecialAbility(SpecialAbilityInProgress inProgress);
}
