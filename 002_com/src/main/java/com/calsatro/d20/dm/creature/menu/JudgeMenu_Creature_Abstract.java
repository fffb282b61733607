/*
 * Builds a named judge menu from the items a subclass supplies, and keeps the latest
 * multi-creature target for those items to act on. The constructor registers a listener that
 * stores each target it is given, then asks the subclass for the menu's name and items. Items read
 * the stored target through accessTarget when they fire.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;
import com.calsatro.d20.dm.DM;

import java.awt.Component;

import javax.swing.JMenu;

public abstract class JudgeMenu_Creature_Abstract extends Menu_Creature_Abstract {
	private Target_MultipleCreatureInPlay target;

	private JMenu menu;

	public JudgeMenu_Creature_Abstract(DM dm) {
		super(dm);
		initialize();
	}

	private void initialize() {
		// This runs inside the constructor, so buildItems and declareName execute before any
		// subclass field initializers have run.
		addListener( new TargetUpdater());

		Component[] items = buildItems();

		String name = declareName();
		menu = new JMenu(name);
		for (int a = 0; a < items.length; a++) {
			// A null entry in the item array becomes a separator.
			if (null != items[a])
				menu.add(items[a]);
			else
				menu.addSeparator();
		}
	}

	protected abstract String declareName();

	protected abstract Component[] buildItems();

	protected final DM accessDM() {
		return (DM) accessApp();
	}

	public final JMenu accessMenu() {
		return menu;
	}

	protected final Target_MultipleCreatureInPlay accessTarget() {
		return target;
	}

	private class TargetUpdater implements TargetsMultipleCreatures {

		@Override
		public void assignTarget(Target_MultipleCreatureInPlay target) {
			JudgeMenu_Creature_Abstract.this.target = target;
		}

	}
}
