/*
 * Builds the "Action" menu: a Combat submenu with grapple and melee/ranged touch-attack triggers,
 * a pickup-item trigger, and three fast-skill slots read from user preferences. Every trigger is
 * added as a listener of this menu, and buildMenu_Action adds the menu to the parent's listeners,
 * so targets assigned upstream reach each trigger. The fast-skill triggers are also handed to the
 * app as a list. The trigger classes are inner classes and obtain the app through the enclosing
 * menu.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.item.DecisionVC_TakeableItemChooser;
import com.calsatro.d20.common.options.D20PreferenceModel_FastSkills;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu_Creature_Action extends Menu_Creature_Abstract {
	private JMenu menu;
	
	public static Menu_Creature_Action buildMenu_Action(AbstractApp app, Menu_Creature_Abstract parent) {
		Menu_Creature_Action menu = new Menu_Creature_Action(app);
		
		// The submenu and all its triggers exist before the parent can forward any target to this
		// menu.
		menu.initMenu();
		
		parent.addListener(menu);
		
		return menu;
	}
	
	private Menu_Creature_Action(AbstractApp app) {
		super(app);
	}
	
	public JMenu getMenu() {
		return this.menu;
	}
	
	private void initMenu() {
		final AbstractApp app = accessApp();
		
		this.menu = new JMenu("Action");
		
		this.menu.add(buildCombatMenu());
		
		this.menu.add(addTrigger(new CreatureTrigger_PickupItem()));
		
		this.menu.addSeparator();
		
		// Failures while setting up fast skills are logged and swallowed, so the combat and pickup
		// items still appear. This also covers a binder with no skills, where indexing the first
		// skill throws.
		try{initFastSkills(app);}catch(Exception e){LoggingManager.severe(Menu_Creature_Action.class, "Failed to init fast skills", e);}
	}
	
	private void initFastSkills(final AbstractApp app) {
		D20PreferenceModel_FastSkills fastSkills = app.accessPreferences().accessFastSkills();
		
		SkillBinder binder = app.accessBinder_Skill();
		
		// Fallback for fast skill slots whose preferred skill is unknown
		String defaultSkillName = binder.accessSkills()[0].getName();
		
		KeyStroke[] slots = {CommonHotKeys.Creature.FAST_SKILL_1, CommonHotKeys.Creature.FAST_SKILL_2, CommonHotKeys.Creature.FAST_SKILL_3};
		/*
		 * '.' invokes first skill
		 * ',' invokes second skill
		 * '/' invokes third skill
		 */
		char[] accels = {'.', ',', '/'};

		ArrayList<CreatureTrigger_SpecificSkill> actionTriggers = new ArrayList<CreatureTrigger_SpecificSkill>();
		
		// slots and accels are parallel arrays read at the same index. The loop runs over
		// slots.length, so accels must be at least that long.
		for(int index=0; index<slots.length; index++) {
			String skillName = fastSkills.accessSkill(index);
			
			// If the preference names a skill the binder lacks, the slot falls back to the first
			// skill, so two slots may end up invoking the same skill.
			if(!binder.hasSkill(skillName))
				skillName = defaultSkillName;
			
			final CreatureTrigger_SpecificSkill trigger = new CreatureTrigger_SpecificSkill(app, skillName, slots[index], accels[index]);
			
			JMenuItem specItem = addTrigger(trigger);
			// The trigger keeps a reference to its own menu item, which exists only after
			// addTrigger has built it.
			trigger.attachMenuItem(specItem);
			
			this.menu.add(specItem);
			
			actionTriggers.add(trigger);
		}
		
		// Called once, after all three slot triggers have been built and added to the menu.
		app.initializeActionSkillTriggers(actionTriggers);
	}
	
	private JMenu buildCombatMenu() {
		JMenu combatMenu = new JMenu("Combat");
		
		combatMenu.add(addTrigger(new CreatureTrigger_Grapple()));
		
		// The ability byte goes to TouchAttack unchanged: Strength for Melee and Dexterity for Ranged.
		combatMenu.add(addTrigger(new CreatureTrigger_TouchAttack("Melee", D20Rules.Ability.STR)));
		combatMenu.add(addTrigger(new CreatureTrigger_TouchAttack("Ranged", D20Rules.Ability.DEX)));
		
		return combatMenu;
	}
	
	private class CreatureTrigger_Grapple extends CreatureTrigger_Abstract {
		private CreatureTrigger_Grapple() {
			super("Grapple", -1, Menu_Creature_Action.this.accessApp());
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			for(int c=0; c<sourceCreatures.length; c++) {
				AbstractCreatureInPlay attacker = sourceCreatures[c];
				
				app.recognizeGrapple(attacker);
			}
		}
	}
	
	private class CreatureTrigger_PickupItem extends CreatureTrigger_Abstract {
		private CreatureTrigger_PickupItem() {
			super("Pickup Item", CommonHotKeys.Creature.PICKUP_ITEM, Menu_Creature_Action.this.accessApp());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			// Only the first source creature picks up, so the array must be non-empty. The chooser
			// lists the items the map view finds near that creature.
			AbstractCreatureInPlay actor = sourceCreatures[0];
			
			List nearItems = app.accessMapView().accessItemsNearCreature(actor);
			
			app.demandDecision(new DecisionVC_TakeableItemChooser(app, nearItems, actor));
		}
	}
	
	private class CreatureTrigger_TouchAttack extends CreatureTrigger_Abstract {
		private final TouchAttack touchAttack;
		
		private CreatureTrigger_TouchAttack(String name, byte ability) {
			super(name + " Touch", -1, Menu_Creature_Action.this.accessApp());
			
			// A single TouchAttack is built when the menu is created and is reused for every
			// attacker on every trigger.
			this.touchAttack = new TouchAttack(name, ability);
			
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			for(int c=0; c<sourceCreatures.length; c++) {
				AbstractCreatureInPlay attacker = sourceCreatures[c];
				
				app.recognizeTouchAttack(attacker, this.touchAttack);
			}
		}
	}
}
