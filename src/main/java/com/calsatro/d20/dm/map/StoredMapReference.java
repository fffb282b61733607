package com.calsatro.d20.dm.map;

import com.calsatro.d20.D20;
import com.calsatro.storedobject.StoredObjectRef;

/**
 * Stored reference to a DM map that keeps the map's name, module name and encryption flag next to
 * the stored object.
 */
public final class StoredMapReference extends StoredObjectRef<DMMapModel>
{
	private String mapName, mapModuleName;
	
	@Deprecated
	public StoredMapReference()
	{
	}
	
	/**
	 * The no-argument constructor leaves both names null until the setters fill them.
	 */
	public StoredMapReference(DMMapModel m)
	{
		assignMap(m);
	}
	
	public void setMapName(String mapName)
	{
		this.mapName = mapName;
	}
	
	public String getMapName()
	{
		return this.mapName;
	}
	
	public void setMapModuleName(String moduleName)
	{
		this.mapModuleName = moduleName;
	}
	
	public String getMapModuleName()
	{
		return this.mapModuleName;
	}
	
	/**
	 * Stamps the model with the current version before storing it. The name, module name and
	 * encryption flag are then copied from the model at this moment, so later renames do not reach
	 * this reference.
	 */
	public void assignMap(DMMapModel model)
	{
		model.setVersion(D20.VERSION);
		
		assignObject(model);
		this.mapName = model.getName();
		this.mapModuleName = model.getModuleName();
		this.setEncrypted(model.shouldBeEncrypted());
	}
}
