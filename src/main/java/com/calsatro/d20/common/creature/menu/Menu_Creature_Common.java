/*
 * Standalone skill, spell, attack and repeat-attack triggers that other menus can create from an
 * app, plus the NOT_ACTIONABLE message text. The skill and spell triggers act on the first source
 * creature by asking the app to show a chooser decision. Attack opens a DeclareAttacksCard when
 * the creature has attacks, and repeat attack commits the attacks remembered for the creature,
 * falling back to the attack flow when none are stored. The static attack and lastAttack helpers
 * can be called without a trigger instance.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.actioncard.DeclareAttacksCard;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;
import com.calsatro.d20.common.decision.game.DecisionVC_ChooseSkill;
import com.calsatro.d20.common.decision.game.DecisionVC_ChooseSpell;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

public class Menu_Creature_Common {
	public static final String NOT_ACTIONABLE = "You do not command this Creature.";
	
	public static class CreatureTrigger_Skill extends CreatureTrigger_Abstract {
		public CreatureTrigger_Skill(AbstractApp app) {
			super("Skill", CommonHotKeys.Creature.SKILL, app);
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			// Only the first source creature is used, so the array must be non-empty.
			DecisionVC_ChooseSkill decision = new DecisionVC_ChooseSkill(app, sourceCreatures[0]);
			app.demandDecision(decision);
		}
	}
	
	public static class CreatureTrigger_Spell extends CreatureTrigger_Abstract {
		public CreatureTrigger_Spell(AbstractApp app) {
			super("Spell", CommonHotKeys.Creature.SPELL, app);
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			// When the user does not command the first creature, the spell trigger throws instead
			// of showing a message. Other creatures in the array are not checked.
			if(!sourceCreatures[0].isActionable(app.accessUsername()))
				throw new IllegalStateException("sourceCreatures[ 0 ] not actionable");
			
			DecisionVC_ChooseSpell decision = new DecisionVC_ChooseSpell(app, sourceCreatures[0]);
			app.demandDecision(decision);
		}
	}
	
	public static class CreatureTrigger_Attack extends CreatureTrigger_Abstract {
		public CreatureTrigger_Attack(AbstractApp app) {
			super("Attack", CommonHotKeys.Creature.ATTACK, app);
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			AbstractCreatureInPlay creature = sourceCreatures[0];
			
			attack(app, creature);
		}
		
		public static void attack(AbstractApp app, AbstractCreatureInPlay creature) {
			// A creature with no resolvable attacks gets a system message and a hint instead of an
			// empty card.
			if(!creature.resolveAllAttacks(app).isEmpty()) {
				DeclareAttacksCard card = new DeclareAttacksCard(app);
				card.assignMini(creature);
				app.demandCard(card);
			}else {
				app.displaySystemMessage(creature.getName()+" has not defined any attacks.");
				app.triggerHint("no attacks defined");
			}
		}
	}
	
	public static class CreatureTrigger_RepeatAttack extends CreatureTrigger_Abstract{

		public CreatureTrigger_RepeatAttack(AbstractApp app) {
			super("Last Attack", CommonHotKeys.Creature.QUICK_ATTACK, app);
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			AbstractCreatureInPlay creature = sourceCreatures[0];
			
			lastAttack(app, creature);
		}
		
		public static void lastAttack(AbstractApp app, AbstractCreatureInPlay creature) {
			// Remembered attacks are keyed by the creature's UIN. Null means nothing is
			// remembered, so control falls to the full declare flow, which itself reports when no
			// attacks are defined.
			DeclaredCreatureAttack[] attacks = AttackOptionsMemoryView.loadMemory(creature.getUIN()).getAttacks();
			if(null!=attacks) {
				DeclareAttacksCard.commitAttacks(app, attacks);
			}else {
				CreatureTrigger_Attack.attack(app, creature);
			}
		}
	}
}
