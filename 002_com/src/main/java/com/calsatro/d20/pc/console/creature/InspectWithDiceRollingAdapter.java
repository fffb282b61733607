/*
 * Creature inspection window that turns player actions into requests. Skill rolls, attacks, spells
 * and saves go through PC helper methods, while ability rolls call the server stub directly with
 * the creature's UIN. Casting a spell also closes the window.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.InspectCreatureView;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class InspectWithDiceRollingAdapter extends InspectCreatureView {
	private PC pc;

	public InspectWithDiceRollingAdapter(PC pc, GenericCreatureModel creature) {
		super(pc, creature);
		this.pc = pc;
	}

	public void recognizeSkillRoll(final GenericSkill skill) {
		pc.recognizeSkillRoll(_creatureWorkingCopy,skill);
	}
	public void recognizeAttack(DeclaredCreatureAttack attack){
		pc.recognizeAttack(attack);
	}
	public void recognizeSpellBeingCast(SpellBeingCast cast){
		pc.recognizeSpellBeingCast(_creatureWorkingCopy,cast);
		// The window closes only after the cast has been handed to the PC; the other actions leave
		// it open.
		disposeWindow();
	}
	public void recognizeSavingThrow(SavingThrow st){
		pc.recognizeSave(_creatureWorkingCopy,st);
	}
	public void recognizeAbilityRoll(final AbilityRoll roll) {
		try {
			// An ability roll failure is only logged, and no dialog tells the player the request
			// was lost.
			pc.accessStub().abilityRollRequested(_creatureWorkingCopy.getUIN(), roll);
		} catch (TransportException e) {
			LoggingManager.warn(InspectWithDiceRollingAdapter.class, "Failed to request ability roll", e);
		}
	}
}
