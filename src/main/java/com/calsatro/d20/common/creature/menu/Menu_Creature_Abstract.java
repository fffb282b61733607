/*
 * Base for creature menus that pass a chosen group of creatures on to registered triggers. A
 * creature-based target is resolved from the app's current selection, wrapped in a
 * Target_MultipleCreatureInPlay, and forwarded to every listener in the order they were added.
 * Submenus register themselves as listeners of a parent menu, so a target given to the root also
 * reaches nested triggers. The addTrigger methods register a trigger and build its Swing item in
 * one call.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public abstract class Menu_Creature_Abstract implements TargetsMultipleCreatures {
	private final AbstractApp app;
	/**
	 * Listeners are notified in insertion order. Duplicates are not filtered, so a trigger added
	 * twice runs twice.
	 */
	private final ArrayList<TargetsMultipleCreatures> listeners;
	
	public Menu_Creature_Abstract(AbstractApp app) {
		this.app = app;
		this.listeners = new ArrayList<TargetsMultipleCreatures>();
	}
	
	protected final AbstractApp accessApp() {
		return this.app;
	}
	
	protected final void addListener(TargetsMultipleCreatures mcc) {
		this.listeners.add(mcc);
	}
	
	@Override
	public final void assignTarget(AbstractCreatureInPlay creature) {
		List<AbstractCreatureInPlay> sources = this.app.accessSelectedCreatures().accessSelectedCreatures(this.app.accessGame());
		
		AbstractCreatureInPlay sourceCreature = creature;
		
		// A null creature keeps the whole selection. A creature outside the selection replaces it:
		// with selection {A,B}, clicking C yields {C}, while clicking A still yields {A,B}.
		if(null!=sourceCreature && !sources.contains(sourceCreature)) {
			sources = Collections.singletonList(sourceCreature);
		}
		
		Target_MultipleCreatureInPlay target = new Target_MultipleCreatureInPlay(sources);
		
		assignTarget(target);
	}
	
	@Override
	public final void assignTarget(Target_MultipleCreatureInPlay target) {
		// Each listener receives the same target object.
		for(TargetsMultipleCreatures mcc: this.listeners) {
			mcc.assignTarget(target);
		}
	}
	
	public final JMenuItem addTrigger(CreatureTrigger_Abstract trigger) {
		this.addListener(trigger);
		return D20LF.Mn.menuItem(trigger.spawnAction());
	}
	
	public JCheckBoxMenuItem addTriggerCheckBox(CreatureTrigger_Abstract trigger) {
		this.addListener(trigger);
		return D20LF.Mn.menuCheckBoxItem(trigger.spawnAction());
	}
	
	public JCheckBoxMenuItem addTriggerCheckBox(CreatureTrigger_Abstract trigger, ImageIcon icon) {
		this.addListener(trigger);
		return D20LF.Mn.menuCheckBoxItem(trigger.spawnAction(), icon);
	}
}
