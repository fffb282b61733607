/*
 * Adapts the shared creature console for the player client. The status view is built with its flag
 * set to true, and actions are allowed only when the working creature reports it is actionable by
 * the logged-in username. Skill rolls and attacks are forwarded to the PC app, and specials are
 * always neutered.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.pc.PC;

public class Console_CreatureTemplate_PC extends Console_CreatureTemplate {

	public Console_CreatureTemplate_PC(final PC app, final GenericCreatureModel workingCreature) {
		super(app, workingCreature);
	}

	private PC getPC() {
		// The cast relies on the constructor accepting only a PC as the app.
		return (PC) accessApp();
	}

	@Override
	protected CreatureStatusView buildCreatureStatusView() {
		return new CreatureStatusView(getPC(), _creatureWorkingCopy, true);
	}

	@Override
	protected boolean isCreatureActionable() {
		GenericCreatureModel working = accessWorkingCreature();
		// Whether an action is allowed is left to the creature model, checked against the current
		// player's username.
		return working.isActionable(getPC().accessUsername());
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		getPC().recognizeSkillRoll(accessWorkingCreature(), skill);
	}

	public void recognizeAttack(DeclaredCreatureAttack attack) {
		getPC().recognizeAttack(attack);
	}

	@Override
	protected boolean shouldNeuterSpecials() {
		return true;
	}
}
