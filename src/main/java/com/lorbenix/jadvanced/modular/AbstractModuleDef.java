/*
 * Keeps a module's key fixed and its name changeable, and announces each setName to the registered
 * listeners with this module as the event's source.
 */
package com.lorbenix.jadvanced.modular;

import com.lorbenix.jadvanced.modular.event.ModuleChangedEvent;
import com.lorbenix.jadvanced.modular.event.ModuleChangedListener;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Holds a module's map key and name, and tells the listeners when the name changes.
 */
public abstract class AbstractModuleDef implements ModuleDefinition {
	private final String mapKey;
	private String name;
	private final ArrayList<ModuleChangedListener> listeners = new ArrayList<ModuleChangedListener>(1);

	protected AbstractModuleDef(String mapKey, String name) {
		this.mapKey = mapKey;
		this.name = name;
	}

	public String getMapKey() {
		return mapKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		ModuleChangedEvent event = new ModuleChangedEvent(this);
		// A copy is walked, so a listener may register others while it is being told; every call
		// fires, even when the name is unchanged.
		for (ModuleChangedListener listener : new ArrayList<ModuleChangedListener>(listeners))
			listener.moduleChanged(event);
	}

	/**
	 * No icon unless overridden.
	 */
	public Icon getIcon(Dimension size) {
		return null;
	}

	public void addModuleChangedListener(ModuleChangedListener listener) {
		listeners.add(listener);
	}
}
