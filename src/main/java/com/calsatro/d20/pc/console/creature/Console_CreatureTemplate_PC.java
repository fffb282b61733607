/*
 * A player-side creature console that reuses the shared console template and adapts it to the
 * player's client. The app is cast back to PC to reach the username and the roll routing. The
 * creature counts as actionable only when the working creature reports itself actionable for this
 * player's username. Skill rolls and attacks are handed on to the PC.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.console.creature.Console_CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.pc.PC;

public class Console_CreatureTemplate_PC
		extends Console_CreatureTemplate {

	public Console_CreatureTemplate_PC(PC pc, GenericCreatureModel creature) {
		super(pc, creature);
	}

	private PC getPC() {
		// The only constructor takes a PC and passes it to the superclass, and that object is what
		// this cast expects accessApp() to return.
		return (PC) accessApp();
	}

	@Override
	protected CreatureStatusView buildCreatureStatusView() {
		return new CreatureStatusView(getPC(), _creatureWorkingCopy, true);
	}

	@Override
	protected boolean isCreatureActionable() {
		return accessWorkingCreature().isActionable(getPC().accessUsername());
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		getPC().recognizeSkillRoll(accessWorkingCreature(), skill);
	}

	public void recognizeAttack(DeclaredCreatureAttack attack) {
		getPC().recognizeAttack(attack);
	}

	@Override
	protected boolean shouldNeuterSpecials() {
		// The player client always answers true here.
		return true;
	}
}
