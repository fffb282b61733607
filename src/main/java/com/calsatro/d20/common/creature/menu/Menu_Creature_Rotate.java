/*
 * Builds the "Rotate" submenu: relative clockwise and counter-clockwise steps of 45 degrees,
 * followed by eight absolute compass headings. Relative triggers pass a signed step to
 * rotateCreatures, and heading triggers pass a fixed angle to setCreatureRotation, in both cases
 * with all source creatures. buildMenu_Rotate adds the menu object as a listener of the parent so
 * it receives targets, but returns only the Swing menu.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

public class Menu_Creature_Rotate extends Menu_Creature_Abstract {
	private JMenu menu;

	public static JMenu buildMenu_Rotate(AbstractApp app, Menu_Creature_Abstract parent){
		Menu_Creature_Rotate menu = new Menu_Creature_Rotate(app);
		
		menu.initMenu();
		
		parent.addListener(menu);
		
		return menu.menu;
	}
	
	private Menu_Creature_Rotate(AbstractApp app) {
		super(app);
	}
	
	private void initMenu() {
		AbstractApp app = accessApp();
		
		this.menu = new JMenu("Rotate");
		
		this.menu.add(addTrigger(new CreatureTrigger_RotateClockwise(app)));
		
		this.menu.add(addTrigger(new CreatureTrigger_RotateCounterclockwise(app)));
		
		this.menu.addSeparator();
		
		String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		
		// Headings are index*45 starting at N: N=0, E=90, S=180, NW=315. The label shows the
		// angle, for example "Rotate SE - 135".
		for(int index=0; index<labels.length; index++)
			this.menu.add(addTrigger(new CreatureTrigger_Rotate(app, labels[index], 45*index)));
	}
	
	private static class CreatureTrigger_RotateAbstract extends CreatureTrigger_Abstract {
		private final int degrees;
		
		protected CreatureTrigger_RotateAbstract(AbstractApp app, String orientationLabel, KeyStroke hotKey, int degrees) {
			super("Rotate "+orientationLabel, hotKey, app);
			
			assignMaxTargetsToCeiling();
			
			this.degrees = degrees;
		}
		
		@Override
		protected final void trigger(AbstractCreatureInPlay[] sourceCreatures){
			// The sign carries the direction: clockwise passes 45 and counter-clockwise passes
			// -45. All source creatures go in one call.
			accessApp().rotateCreatures(sourceCreatures, this.degrees);
		}
	}

	/**
	 * Name, hot key and accelerator for the counter-clockwise step. The constants are public, so
	 * code outside this class can refer to them.
	 */
	public interface CounterClockwise {
		String NAME = "Counter-clockwise";
		KeyStroke HOT_KEY = CommonHotKeys.Creature.ROTATE_COUNTERCLOCKWISE;
		char ACCEL = '[';
	}
	
	public static class CreatureTrigger_RotateCounterclockwise extends CreatureTrigger_RotateAbstract {
		public CreatureTrigger_RotateCounterclockwise(AbstractApp app) {
			super(app, CounterClockwise.NAME, CounterClockwise.HOT_KEY, -45);
			
			// Set after the base constructor, so this key replaces any accelerator the base chose.
			overrideAccelerator(CounterClockwise.ACCEL);
		}
	}
	
	public interface Clockwise {
		String NAME = "Clockwise";
		KeyStroke HOT_KEY = CommonHotKeys.Creature.ROTATE_CLOCKWISE;
		char ACCEL = ']';
	}
	
	public static class CreatureTrigger_RotateClockwise extends CreatureTrigger_RotateAbstract {
		public CreatureTrigger_RotateClockwise(AbstractApp app) {
			super(app, Clockwise.NAME, Clockwise.HOT_KEY, 45);
			
			overrideAccelerator(Clockwise.ACCEL);
		}
	}
	
	private static class CreatureTrigger_Rotate extends CreatureTrigger_Abstract {
		private final int rotation;
		
		private CreatureTrigger_Rotate(AbstractApp app, String trigger, int rotation) {
			super("Rotate "+trigger+" - "+rotation, app);
			
			assignMaxTargetsToCeiling();
			
			this.rotation = rotation;
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] sourceCreatures) {
			// Sets an absolute heading rather than adding to the current one, so choosing the same
			// entry twice leaves the creatures unchanged.
			accessApp().setCreatureRotation(sourceCreatures, this.rotation);
		}
	}
}
