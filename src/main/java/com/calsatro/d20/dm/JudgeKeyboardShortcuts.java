/*
 * Registers the four GM gump shortcuts on a DM: library, draw tools, active effects and downloads.
 * apply builds one toggle trigger per key and binds each of them to the DM.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.game.ActiveEffectsGump;
import com.calsatro.lf.mainmenu.MainMenu;

/**
 * Binds the GM's gump keys (JudgeHotKeys.Gump), as CommonKeyboardShortcuts does the common ones.
 * Static helpers only.
 */
final class JudgeKeyboardShortcuts {

	/**
	 * dm.accessMenu() is called at this point, so the DM's menu must be set up before apply runs.
	 * The library trigger holds that menu's gump instance, while the other triggers name a tool or
	 * a gump class.
	 */
	static void apply(final DM dm) {
		CommonKeyboardShortcuts.ToggleGumpTrigger[] triggers = {
				new CommonKeyboardShortcuts.GumpInstanceTrigger(JudgeHotKeys.Gump.LIBRARY, dm.accessMenu().accessLibrary()),
				new CommonKeyboardShortcuts.ToolTrigger(JudgeHotKeys.Gump.DRAW_TOOLS, MainMenu.TOOL_NAME_DRAW),
				new CommonKeyboardShortcuts.GumpClassTrigger(JudgeHotKeys.Gump.ACTIVE_EFFECTS, ActiveEffectsGump.class),
				new CommonKeyboardShortcuts.GumpClassTrigger(JudgeHotKeys.Gump.DOWNLOADS, DownloadedContentGump.class) };

		for (CommonKeyboardShortcuts.ToggleGumpTrigger trigger : triggers)
			trigger.bind(dm);
	}

	private JudgeKeyboardShortcuts() {
		// does nothing
	}
}
