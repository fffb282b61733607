package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.Confirmable;
import com.lorbenix.common.control.exception.ConfirmationException;
import com.lorbenix.common.control.exception.InitializationException;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;

/**
 * Abstract class containing methods to explain a module to the user. 
 * 
 */
public abstract class AbstractModuleDesignator implements ModuleDesignator, Confirmable
{
	private Component contentSetup ;

	/**
	 * Returns the setup component, building it on first access.
	 */
	public Component getContentSetup()
	{
		// The content is built once and cached. If buildContentSetup returns null, it is called
		// again on the next access.
		if (contentSetup == null)
		{
			contentSetup = buildContentSetup() ;
		}
		
		return contentSetup ;
	}
	
	/**
	 * Override this method to build the setup view of the module. 
	 * Called from getContentSetup while no content has been built yet.
	 * The built content is then returned repeatedly by getContentSetup.
	 */
	protected abstract Component buildContentSetup() ;
	
	public AbstractModuleDesignator()
	{
	}
	
	/**
	 * Swing list and combo renderers show an object through toString, so the designator appears
	 * under its label.
	 */
	public String toString()
	{
		return getLabel() ;
	}
	
	public abstract void confirm() throws ConfirmationException ;
	
	public abstract String getDescription() ;
	
	public abstract Icon getIcon(Dimension size) ;
	
	public abstract String getLabel() ;
	
	public abstract ModuleDefinition newModule(String pTokenName) throws InitializationException ;
}
