/*
 * A creature inspect window for the player client that forwards each roll the user picks. Skill
 * rolls, spell casts and saves go to the PC's recognize methods along with the working creature
 * copy. Attacks are passed on unchanged. Ability rolls go straight to the server stub, keyed by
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
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class InspectWithDiceRollingAdapter
		extends InspectCreatureView {

	private PC _pc;

	public InspectWithDiceRollingAdapter(PC pc, GenericCreatureModel creature) {
		super(pc, creature);

		_pc = pc;
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		_pc.recognizeSkillRoll(_creatureWorkingCopy, skill);
	}

	public void recognizeAttack(DeclaredCreatureAttack attack) {
		_pc.recognizeAttack(attack);
	}

	public void recognizeSpellBeingCast(SpellBeingCast cast) {
		_pc.recognizeSpellBeingCast(_creatureWorkingCopy, cast);

		// The window is disposed only after the PC has been handed the cast.
		disposeWindow();
	}

	public void recognizeSavingThrow(SavingThrow st) {
		_pc.recognizeSave(_creatureWorkingCopy, st);
	}

	public void recognizeAbilityRoll(AbilityRoll roll) {
		try {
			// Unlike the other rolls, this one skips the PC and calls the stub directly; a
			// transport failure is only logged, so the user sees nothing.
			_pc.accessStub().abilityRollRequested(_creatureWorkingCopy.getUIN(), roll);
		} catch (TransportException e) {
			LoggingManager.warn(InspectWithDiceRollingAdapter.class, "Failed to request ability roll", e);
		}
	}
}
