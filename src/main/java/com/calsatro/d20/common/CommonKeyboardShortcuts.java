/*
 * Registers the shared hotkeys on an application. Each ToggleGumpTrigger stores the app when bound
 * and registers itself. A key press then calls the subclass, which toggles a gump on the tabletop
 * by class, by instance or by named tool tab. A separate anonymous trigger opens web help for the
 * tabletop. The static helpers build KeyStrokes with no modifier or with a single modifier.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.options.OptionsGump;
import com.calsatro.d20.common.options.dice.CoreDiceGump;
import com.calsatro.d20.common.util.WebHelpAction;
import com.calsatro.lf.gump.TabletopGump;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public final class CommonKeyboardShortcuts {
	
	/**
	 * Binds six toggle triggers, five by gump class and one by tool name, and then registers the
	 * web help key.
	 */
	static void apply(@SuppressWarnings("hiding") final AbstractApp app){
		ToggleGumpTrigger[] triggers = {
				new GumpClassTrigger(CommonHotKeys.Gump.CORE_DICE, CoreDiceGump.class),
				new GumpClassTrigger(CommonHotKeys.Gump.GAME_LOG, EnhancedGameLogGump.class),
				new ToolTrigger(CommonHotKeys.Gump.GAME_TOOLS, "Game Tools"),
				new GumpClassTrigger(CommonHotKeys.Gump.OPTIONS, OptionsGump.class),
				new GumpClassTrigger(CommonHotKeys.Gump.ROSTER, RosterGump.class),
				new GumpClassTrigger(CommonHotKeys.Gump.MINI, CreatureConsoleGump.class) };

		// bind has to run for each trigger, because trigger() passes the stored app, which is null
		// until bound.
		for(ToggleGumpTrigger trigger: triggers)
			trigger.bind(app);
		
		app.registerKeyTrigger(new AbstractKeyTrigger(CommonHotKeys.WEB_HELP) {
			@Override
            protected void trigger() {
				WebHelpAction.launchWebHelp(app.accessTabletop());
			}
		});
	}
	
	public static class ToolTrigger extends ToggleGumpTrigger {
		private final String toolName;
		public ToolTrigger(KeyStroke ks, String toolName){
			super(ks);
			this.toolName = toolName;
		}
		@Override
        protected void trigger(AbstractApp app) {
			// The gump is looked up from the menu by tool name on every key press, not cached.
			FixedTabGump gump = app.accessMenu().accessTools(this.toolName);
			app.accessTabletop().toggleGump(gump);
		}
	}

	public static class GumpClassTrigger extends ToggleGumpTrigger {
		private final Class<? extends TabletopGump> gumpClass;
		public GumpClassTrigger(KeyStroke ks, Class<? extends TabletopGump> gumpClass){
			super(ks);
			this.gumpClass = gumpClass;
		}
		@Override
        protected void trigger(AbstractApp app) {
			app.accessTabletop().toggleGump(this.gumpClass);
		}
	}
	
	public static class GumpInstanceTrigger extends ToggleGumpTrigger {
		private final TabletopGump gump;
		public GumpInstanceTrigger(KeyStroke ks, TabletopGump gump){
			super(ks);
			this.gump = gump;
		}
		@Override
        protected void trigger(AbstractApp app) {
			app.accessTabletop().toggleGump(this.gump);
		}
	}
	
	/**
	 * Its constructor is private, so only classes nested in CommonKeyboardShortcuts can extend it.
	 */
	public static abstract class ToggleGumpTrigger extends AbstractKeyTrigger {
		private AbstractApp app;
		private ToggleGumpTrigger(KeyStroke ks) {
			super(ks);
		}
		@Override
		protected final void trigger() {
			trigger(this.app);
		}
		protected abstract void trigger(AbstractApp app);
		/**
		 * Stores the app before registering, so a key press after registration never sees an
		 * unbound trigger.
		 */
		public final void bind(@SuppressWarnings("hiding") AbstractApp app) {
			this.app = app;
			app.registerKeyTrigger(this);
		}
	}

	private CommonKeyboardShortcuts() {
		// does nothing
	}
	
	/**
	 * A zero modifier mask means the plain key with no Ctrl, Alt or Shift.
	 */
	public static KeyStroke normal(int id) {
		return KeyStroke.getKeyStroke(id, 0);
	}

	public static KeyStroke onCtrl( int id ) {
		return KeyStroke.getKeyStroke(id, KeyEvent.CTRL_DOWN_MASK);
	}

	public static KeyStroke onAlt( int id ) {
		return KeyStroke.getKeyStroke(id, KeyEvent.ALT_DOWN_MASK);
	}

	public static KeyStroke onShift(int id) {
		return KeyStroke.getKeyStroke(id, KeyEvent.SHIFT_DOWN_MASK);
	}
}
