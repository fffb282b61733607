package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.exception.InitializationException;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;

/**
 * Explains a kind of module to the user and makes new modules of that kind.
 */
public interface ModuleDesignator {
	String getLabel();

	String getDescription();

	Icon getIcon(Dimension size);

	/**
	 * The view where the user sets the new module up.
	 */
	Component getContentSetup();

	ModuleDefinition newModule(String tokenName) throws InitializationException;
}
