/*
 * Keeps one view state per map name, creating an empty GenericMapViewState the first time a name
 * is requested, so maps sharing a name share state; the whole name-to-state map can be read or
 * replaced.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.map.GenericMapViewState;

import java.util.HashMap;
import java.util.Map;

public class ManyMapViewMemory {
	
	private Map states = new HashMap();
	
	GenericMapViewState accessMapStateFor(DMMapModel map) {
		String mapName = map.getName();
		GenericMapViewState state = (GenericMapViewState)states.get(mapName);
		if(null==state) {
			state = new GenericMapViewState();
			states.put(mapName, state);
		}
		return state;
	}

	public void setStates(Map states) {
		this.states = states;
	}

	public Map getStates() {
		return states;
	}

}
