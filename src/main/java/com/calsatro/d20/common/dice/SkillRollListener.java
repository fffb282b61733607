/*
 * Callback through which a GenericSkill being rolled reaches its implementer.
 */
package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.game.skill.GenericSkill;

public interface SkillRollListener {

	void recognizeSkillRoll(GenericSkill skill);
}
