/*
 * Game master's view of a creature template: the creature is always actionable and its specials
 * are never neutered, the status and effects parts are built for the GM, and attacks and skill
 * rolls are passed on to the DM application.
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

	public Console_CreatureTemplate_GM(DM dm, GenericCreatureModel creatureEnlivened){
		super(dm, creatureEnlivened);
	}

	/**
	 * The constructor receives a DM, so the application is cast back to that type here.
	 */
	private DM getDM(){ return (DM)accessApp(); }

	@Override
	protected CreatureStatusView buildCreatureStatusView() {
		return new CreatureStatusView(getDM(),_creatureOriginal,true);
	}
	
	@Override
	protected CreatureTab_Effects buildTab_Effects(){
		return new CreatureTab_Effects_GM(getDM());
	}
	
	@Override
	protected boolean isCreatureActionable() {
		return true;
	}
	
	public void recognizeAttack(DeclaredCreatureAttack daaInPlay) {
		getDM().recognizeAttack(daaInPlay);
	}

	public void recognizeSkillRoll(GenericSkill skill) {
		// The cast assumes the original creature is a CreatureInPlay; any other model would throw
		// ClassCastException.
		getDM().recognizeSkillRoll((CreatureInPlay)_creatureOriginal, skill);
	}	
	
	@Override
	protected boolean shouldNeuterSpecials(){
		return false;
	}
}
