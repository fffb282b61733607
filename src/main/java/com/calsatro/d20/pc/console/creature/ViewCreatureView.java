/*
 * The player's creature view, which the creature menu's View entry opens. Attacks, spell casts and
 * saves go through the shared _app reference. Ability rolls go to PC.recognizeAbilityRoll. Skill
 * rolls skip the PC and go straight to the server stub, keyed by the creature's UIN. Casting a
 * spell closes the window.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.InspectCreatureView;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class ViewCreatureView
		extends InspectCreatureView {

	public ViewCreatureView(PC pc, GenericCreatureModel creature) {
		super(pc, creature);
	}

	private PC getPC() {
		// The only constructor takes a PC, which is what this cast expects _app to hold.
		return (PC) _app;
	}

	public void recognizeAttack(DeclaredCreatureAttack attack) {
		_app.recognizeAttack(attack);
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		try {
			// A transport failure is logged and is not shown to the user.
			getPC().accessStub().skillRequested(_creatureWorkingCopy.getUIN(), skill);
		} catch (TransportException e) {
			LoggingManager.warn(InspectWithDiceRollingAdapter.class, "Failed to request skill", e);
		}
	}

	public void recognizeSpellBeingCast(SpellBeingCast cast) {
		_app.recognizeSpellBeingCast(_creatureWorkingCopy, cast);

		// Dispose only after the app has been handed the cast.
		disposeWindow();
	}

	public void recognizeSavingThrow(SavingThrow st) {
		_app.recognizeSave(_creatureWorkingCopy, st);
	}

	public void recognizeAbilityRoll(AbilityRoll roll) {
		// A working copy that is not an AbstractCreatureInPlay would throw ClassCastException
		// here.
		getPC().recognizeAbilityRoll((AbstractCreatureInPlay) _creatureWorkingCopy, roll);
	}
}
