package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.Mappable;
import com.lorbenix.jadvanced.modular.event.ModuleChangedListener;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;

/**
 * A module shown in a frame of a ModuleContainerPanel, kept there under its map key.
 */
public interface ModuleDefinition extends Mappable {
	/**
	 * The title of the module's frame.
	 */
	String getName();

	Component getContent();

	/**
	 * The module's icon at about the given size, or null for none.
	 */
	Icon getIcon(Dimension size);

	/**
	 * The listener is told when the module's name changes.
	 */
	void addModuleChangedListener(ModuleChangedListener listener);
}
