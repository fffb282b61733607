/*
 * Ties the scale instrument to its toolbar toggle and hotkey through the base class, hands the
 * toggle back to the instrument, and on engage opens the Console_ImageScaler section of the Draw
 * tools.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.lf.mainmenu.MainMenu;

/**
 * Toolbar toggle of the tile scaling instrument; engaging it opens its Draw Tools console.
 */
public class ToggleScaleArea extends ToggleMapInstrumentArea<MapInstrument_ImageScaler>
{
	public ToggleScaleArea(DM dm)
	{
		super(dm, dm.peekScaleInstrument(), JudgeHotKeys.Map.SCALE_INSTRUMENT, "toggleScale");
		// The toggle is handed over only after super has finished building it.
		dm.peekScaleInstrument().pokeExternallyBoundToggle(this);
	}

	@Override
	protected void engageInstrument(MapInstrument_ImageScaler instrument)
	{
		_dm.demandSection(_dm.accessMenu().accessTools(MainMenu.TOOL_NAME_DRAW), Console_ImageScaler.class);
	}
}
