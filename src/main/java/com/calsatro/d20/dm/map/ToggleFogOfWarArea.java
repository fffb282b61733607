package com.calsatro.d20.dm.map;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;

/**
 * Toolbar toggle of the Fog of War instrument; engaging it opens the Fog of War console.
 */
public class ToggleFogOfWarArea extends ToggleMapInstrumentArea<MapInstrument_FogOfWar>
{
	public ToggleFogOfWarArea(DM dm)
	{
		super(dm, dm.peekFowInstrument(), JudgeHotKeys.Map.FOW_INSTRUMENT, "toggleFoW");
		dm.peekFowInstrument().pokeExternallyBoundToggle(this);
	}

	@Override
	protected void engageInstrument(MapInstrument_FogOfWar instrument)
	{
		_dm.demandFogOfWarConsole();
	}
}
