/*
 * Keeps the list of maps open in the DM session and which one of them is current. Maps are added
 * and removed as they open and close, and a map can become current only while it is in the list.
 * The deprecated getters and setters expose the same two fields directly.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.D20;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;

public final class OpenMapMemory
{
	/**
	 * Insertion-ordered and not checked for duplicates; getMaps returns this same list, not a
	 * copy.
	 */
	private ArrayList<DMMapModel> openMaps = new ArrayList<DMMapModel>();
	private DMMapModel currentMap = null;

	public boolean isEmpty()
	{
		return openMaps.isEmpty();
	}
	
	public void recognizeMapOpen(DMMapModel model)
	{
		LoggingManager.info(OpenMapMemory.class, "Recognized map is open: "+model);
		this.openMaps.add(model);
	}
	
	/**
	 * ArrayList.remove uses equals and removes only the first match. Closing a map does not clear
	 * currentMap.
	 */
	public void recognizeMapClosed(DMMapModel model)
	{
		boolean removed = this.openMaps.remove(model);
		if(!removed)
			throw new IllegalArgumentException(model+" cannot be closed, it is not known to be open.");
		
		LoggingManager.info(OpenMapMemory.class, "Recognized map is closed: "+model);
	}
	
	
	/**
	 * Finds the model by identity (==), not equals, and throws IllegalArgumentException when it is
	 * not open. Because it throws before the assignment, a failed call leaves the previous current
	 * map in place.
	 */
	public void recognizeMapCurrent(DMMapModel model)
	{
		LoggingManager.info(OpenMapMemory.class, "Open maps: "+ObjectLibrary.formatCollection(openMaps,", "));
		for(DMMapModel i : this.openMaps)
		{
			if(model == i)
			{
				this.currentMap = model;
				LoggingManager.info(OpenMapMemory.class, "Recognized map as current: "+model);
				return;
			}
		}
		
		throw new IllegalArgumentException(model+" cannot be made current, it is not known to be open.");
	}
	
	public DMMapModel accessCurrentMap()
	{
		return this.currentMap;
	}
	
	public ArrayList<DMMapModel> getMaps()
	{
		return this.openMaps;
	}
	
	/**
	 * Stamps every open map with the running D20.VERSION.
	 */
	public void updateVersion()
	{
		for(DMMapModel i : this.openMaps)
			i.setVersion(D20.VERSION);
	}
	
	/**
	 * Package-private; empties the list and clears the current map together.
	 */
	void reset()
	{
		this.openMaps.clear();
		this.currentMap = null;
	}
	
	@Deprecated
	public void setMaps(ArrayList<DMMapModel> beans)
	{
		// Replaces the list object itself, so lists handed out earlier by getMaps no longer
		// reflect this memory.
		this.openMaps = beans;
	}
	
	@Deprecated
	public DMMapModel getCurrentMap()
	{
		return this.currentMap;
	}
	
	@Deprecated
	public void setCurrentMap(DMMapModel currentBean)
	{
		this.currentMap = currentBean;
	}
}
