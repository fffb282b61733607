/*
 * GM-side creature template console: it supplies a status view and effects tab built with the DM,
 * marks the creature as actionable and keeps its specials, and passes attacks and skill rolls on
 * to the DM. accessDM casts the application to DM. recognizeSkillRoll casts the original creature
 * to CreatureInPlay, so it needs a console built on such a creature.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.console.creature.CreatureTab_Effects;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

public class Console_CreatureTemplate_GM extends Console_CreatureTemplate {
	public Console_CreatureTemplate_GM(DM dm, GenericCreatureModel creature) {
		super(dm, creature);
	}

	private DM accessDM() {
		return (DM) accessApp();
	}

	@Override
	protected CreatureStatusView buildCreatureStatusView() {
		return new CreatureStatusView(accessDM(), _creatureOriginal, true);
	}

	@Override
	protected CreatureTab_Effects buildTab_Effects() {
		return new CreatureTab_Effects_GM(accessDM());
	}

	@Override
	protected boolean isCreatureActionable() {
		return true;
	}

	public void recognizeAttack(DeclaredCreatureAttack attack) {
		accessDM().recognizeAttack(attack);
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		// Throws ClassCastException if the creature shown is not a CreatureInPlay.
		accessDM().recognizeSkillRoll((CreatureInPlay) _creatureOriginal, skill);
	}

	@Override
	protected boolean shouldNeuterSpecials() {
		return false;
	}
}
