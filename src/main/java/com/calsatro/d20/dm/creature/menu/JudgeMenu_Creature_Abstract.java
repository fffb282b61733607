/*
 * Base for DM creature menus. The constructor registers a listener that stores each newly assigned
 * multi-creature target, then builds the JMenu from the subclass's declareName and buildItems. A
 * null entry in buildItems becomes a separator. Both abstract methods run from this constructor,
 * before any subclass field initializers, so they must not rely on subclass fields.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;
import com.calsatro.d20.dm.DM;

import java.awt.Component;

import javax.swing.JMenu;

public abstract class JudgeMenu_Creature_Abstract extends Menu_Creature_Abstract {

	/**
	 * Null until the listener receives a target; subclasses read it through accessTarget.
	 */
	private Target_MultipleCreatureInPlay target;
	private JMenu menu;

	public JudgeMenu_Creature_Abstract(final DM dm) {
		super(dm);
		initMenu();
	}

	private void initMenu() {
		addListener(new TargetUpdater());
		Component[] items = buildItems();
		// This local shadows the field, which is assigned only once every item has been added.
		JMenu menu = new JMenu(declareName());
		for (int i = 0; i < items.length; i++) {
			if (null != items[i]) {
				menu.add(items[i]);
			} else {
				menu.addSeparator();
			}
		}
		this.menu = menu;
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
		public void assignTarget(final Target_MultipleCreatureInPlay target) {
			JudgeMenu_Creature_Abstract.this.target = target;
		}
	}

}
