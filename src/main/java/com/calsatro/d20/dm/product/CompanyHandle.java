/*
 * Holds a publisher company's server id and display name. Equality compares only the id, and
 * toString returns the name, so combo boxes display the name.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20server.communications.messages.CompanyDetails;

public final class CompanyHandle
	{
	private int id;
	private String name;
	
	@Deprecated
	public CompanyHandle()
		{
		// These are placeholder values until the setters fill in real data.
		this.id		= 0;
		this.name	= "?";
		}
	
	CompanyHandle(CompanyDetails details)
    	{
		this.id		= details.getId();
		this.name	= details.getCompanyName();
    	}
	
	@Override
	public String toString()
    	{
		return name;
    	}
	
	public int getId()
	    {
		return this.id;
	    }
	
	public void setId(int id)
    	{
		this.id = id;
    	}
	
	public String getName()
    	{
		return this.name;
    	}
	
	public void setName(String name)
    	{
		this.name = name;
    	}
	
	@Override
	public boolean equals(Object object)
    	{
		return (object instanceof CompanyHandle)?(this.id == ((CompanyHandle)object).id):false;
    	}
	}
