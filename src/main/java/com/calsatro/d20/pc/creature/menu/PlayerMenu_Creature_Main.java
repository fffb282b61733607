/*
 * Builds the player's popup menu for a creature once, in initialize(), and then reuses it.
 * accessMenu assigns the clicked creature as the target and returns that same popup. Entries added
 * through addTrigger, and the submenus passed to addListener, are registered with the base class.
 * initialize() must be called before accessMenu, which otherwise returns null.
 */
package com.calsatro.d20.pc.creature.menu;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Talk;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abilities;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Action;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.creature.menu.Menu_Creature_SaveOrCheck;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.console.creature.ViewCreatureView;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class PlayerMenu_Creature_Main
		extends Menu_Creature_Abstract {

	private JPopupMenu popupMenu;
	private Menu_Creature_Action actionMenu;

	public PlayerMenu_Creature_Main(PC pc) {
		super(pc);
	}

	/**
	 * Calling this again builds a new popup and calls addTrigger and addListener again for the new
	 * entries.
	 */
	public void initialize() {
		PC pc = (PC) accessApp();

		popupMenu = D20LF.Mn.popup();

		popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Attack(pc)));
		popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_RepeatAttack(pc)));
		popupMenu.add(buildSaveOrCheckMenu(pc));
		Menu_Creature_Abilities mcA = new Menu_Creature_Abilities(pc);
		addListener(mcA);
		popupMenu.add(mcA);

		// The action menu is built here but added further down, after the skill and spell
		// triggers, so it appears below them in the popup.
		actionMenu = Menu_Creature_Action.buildMenu_Action(pc, this);
		popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Skill(pc)));
		popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Spell(pc)));
		popupMenu.add(actionMenu.getMenu());
		popupMenu.add(Menu_Creature_Rotate.buildMenu_Rotate(pc, this));
		popupMenu.addSeparator();
		popupMenu.add(addTrigger(new CreatureTrigger_View()));
		popupMenu.addSeparator();
		popupMenu.add(addTrigger(new CreatureTrigger_Talk(pc)));
	}

	private JMenu buildSaveOrCheckMenu(PC pc) {
		Menu_Creature_SaveOrCheck mCS = new Menu_Creature_SaveOrCheck(pc);
		// The submenu is initialized and registered as a listener before its JMenu is taken for
		// the popup.
		mCS.initialize();
		addListener(mCS);

		return mCS.accessMenu();
	}

	public JPopupMenu accessMenu(AbstractCreatureInPlay play) {
		// The target is reassigned on each call, so the one shared popup acts on whichever
		// creature was requested last.
		assignTarget(play);

		return popupMenu;
	}

	private PC getPC() {
		return (PC) accessApp();
	}

	private class CreatureTrigger_View extends CreatureTrigger_Abstract {

		private CreatureTrigger_View() {
			super("View", CommonHotKeys.Creature.EDIT_OR_VIEW, PlayerMenu_Creature_Main.this.getPC());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			PC pc = PlayerMenu_Creature_Main.this.getPC();

			// Only the first selected creature is viewed; an empty array would throw
			// ArrayIndexOutOfBoundsException.
			AbstractCreatureInPlay creature = plays[0];

			long uin = creature.getUIN();
			CreatureViewManager manager = pc.accessManager_CreatureView();
			// Keeps one view per creature UIN: if a view is already showing, demand(uin) is called
			// instead of opening a second one.
			if (!manager.isShowing(uin))
				manager.show(uin, new ViewCreatureView(pc, creature));
			else
				manager.demand(uin);
		}
	}
}
