/*
 * Creature inspection window that differs from InspectWithDiceRollingAdapter in how it handles
 * skills. Skill rolls go straight to the server stub with the creature's UIN instead of through
 * the PC's skill-roll helper. Attacks, spells and saves go to the app object, ability rolls go to
 * the stub, and casting a spell closes the window.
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

public class ViewCreatureView extends InspectCreatureView {
	public ViewCreatureView(PC pc, GenericCreatureModel creature) {
		super(pc, creature);
	}

	private PC getPC() {
		// The cast relies on the constructor accepting only a PC. Only the stub calls need the PC
		// type; the other handlers use _app's own methods.
		return (PC)_app;
	}

	public void recognizeAttack(DeclaredCreatureAttack attack){
		_app.recognizeAttack(attack);
	}

	public void recognizeSkillRoll(final GenericSkill skill) {
		try {
			// A transport failure here is only logged and shows the player no dialog.
			getPC().accessStub().skillRequested(_creatureWorkingCopy.getUIN(), skill);
		} catch (TransportException e) {
			LoggingManager.warn(InspectWithDiceRollingAdapter.class, "Failed to request skill", e);
		}
	}

	public void recognizeSpellBeingCast(SpellBeingCast cast){
		_app.recognizeSpellBeingCast(_creatureWorkingCopy,cast);
		// Disposal follows the hand-off, so the cast request is already made when the window
		// closes.
		disposeWindow();
	}

	public void recognizeSavingThrow(SavingThrow st){
		_app.recognizeSave(_creatureWorkingCopy,st);
	}

	public void recognizeAbilityRoll(final AbilityRoll roll) {
		try {
			// Ability rolls bypass the app and go to the stub with the working creature's UIN.
			getPC().accessStub().abilityRollRequested(_creatureWorkingCopy.getUIN(), roll);
		} catch (TransportException e) {
			LoggingManager.warn(InspectWithDiceRollingAdapter.class, "Failed to request ability roll", e);
		}
	}

}
