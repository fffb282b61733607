/*
 * Holds a serializable key and owner pair that cannot change after construction; either value may
 * be null, and owner matching ignores case and never matches a null argument.
 */
package com.calsatro.util;

import java.io.Serializable;

public final class CryptPacket implements Serializable
{
	private final String key;
	
	private final String owner;
	
	public CryptPacket(String key, String owner)
	{this.key = key;this.owner = owner;}

	public boolean hasKey()
	{return null != this.key;}

	public boolean hasOwner()
	{return null != this.owner;}

	public String getKey()
	{return this.key;}
	
	public String getOwner()
	{return this.owner;}
	
	public boolean matchesOwner(String owner)
	{
		return (null != owner) && (owner.equalsIgnoreCase(this.owner));			
	}
}
