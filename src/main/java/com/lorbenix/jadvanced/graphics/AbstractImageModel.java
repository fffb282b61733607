package com.lorbenix.jadvanced.graphics;

import java.awt.Image;

/**
 * Default implementation of ImageModel interface.
 * 
 */
public abstract class AbstractImageModel implements ImageModel
{
	private ImageKey key ;
	private String handle ;
	
	protected void setHandle(String handle)
	{
		this.handle = handle ;	
	}
	
	public AbstractImageModel(ImageKey key)
	{
		// The key must not be null, because its name is read at once to seed the handle.
		// Subclasses may replace the handle later through setHandle.
		this.key = key ;
		// Default handle is the key's name.
		setHandle(key.getName()) ;
	}
	
	public ImageKey getKey() 
	{
		return key ;
	}

	public abstract Image getImage() ;
	
	/**
	 * Apart from the key's name you can 
	 * call setHandle to set more user friendly name.
	 * This may be used for logging the name of the handle
	 * when something happens.
	 */
	public String getHandle()
	{
		return handle ;	
	}
}
