/*
 * Callback for module changes; the event's source identifies the module.
 */
package com.lorbenix.jadvanced.modular.event;

import java.util.EventListener;

public interface ModuleChangedListener extends EventListener {
	void moduleChanged(ModuleChangedEvent event);
}
