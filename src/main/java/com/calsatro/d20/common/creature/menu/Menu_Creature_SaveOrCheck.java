/*
 * Builds the "Save" menu with one trigger for each of the FORT, REF and WILL save types. Each
 * trigger rolls a SavingThrow for every source creature, built from that creature's template
 * bonus. Unlike the other menus, the Swing menu is created in a public initialize, which must run
 * before accessMenu returns non-null. This class does not add itself to any parent.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import javax.swing.JMenu;

public final class Menu_Creature_SaveOrCheck extends Menu_Creature_Abstract {
	private JMenu menu;
	
	public Menu_Creature_SaveOrCheck(AbstractApp app) {
		super(app);
	}
	
	public JMenu accessMenu() {
		return this.menu;
	}
	
	public void initialize() {
		AbstractApp app = accessApp();
		
		CreatureTrigger_Save[] triggers = {new CreatureTrigger_Save(app, D20Rules.Save.FORT), new CreatureTrigger_Save(app, D20Rules.Save.REF), new CreatureTrigger_Save(app, D20Rules.Save.WILL)};
		
		this.menu = D20LF.Mn.menu("Save");
		
		for(byte index=0; index<triggers.length; index++) {
			CreatureTrigger_Save trigger = triggers[index];
			
			// Each save trigger becomes a listener of this menu, so targets assigned here reach
			// it.
			addListener(trigger);
			
			this.menu.add(D20LF.Mn.menuItem(trigger.spawnAction()));
		}
	}
	
	private static class CreatureTrigger_Save extends CreatureTrigger_Abstract {
		private final byte saveType;
		
		private CreatureTrigger_Save(AbstractApp app, byte saveType) {
			super(D20Rules.Save.getName(saveType), D20Rules.Save.getHotKey(saveType), app);
			
			this.saveType = saveType;
			
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			AbstractApp app = accessApp();
			
			String username = app.accessUsername();
			
			for(int i=0; i<sourceCreatures.length; i++) {
				AbstractCreatureInPlay sourceCreature = sourceCreatures[i];
				
				// A non-actionable creature throws partway through the loop, so creatures earlier
				// in the array have already rolled their saves.
				if(!sourceCreature.isActionable(username))
					throw new IllegalStateException("creature must be actionable");
				
				SavingThrow check = new SavingThrow(D20Rules.Save.getFullName(this.saveType), sourceCreature.getTemplate().getSave(this.saveType));
				
				// The creature saves for itself; it is both the source and the target whose
				// listener records the throw.
				AbstractCreatureInPlay targetCreature = sourceCreature;
				
				app.useAsSavingThrowListener(targetCreature).recognizeSavingThrow(check);
			}
		}
	}
}
