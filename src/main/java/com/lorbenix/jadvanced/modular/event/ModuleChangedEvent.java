package com.lorbenix.jadvanced.modular.event;

import java.util.EventObject;

/**
 * A module changed; the source is its ModuleDefinition.
 */
public class ModuleChangedEvent extends EventObject {
	public ModuleChangedEvent(Object module) {
		super(module);
	}
}
