/*
 * Keeps a creature's special abilities in one list sorted by name. The methods that read or change
 * the list, apart from the deprecated accessors, are synchronized on the instance. Abilities are
 * identified by name: addAbility and modifyAbility refuse duplicates with a
 * NameCollisionException, and deleteAbility, modifyAbility and useAbility find entries by exact
 * name. useAbility spends a use, and resetAll or reset(mode) refill the counts on the stored
 * objects themselves.
 */
package com.calsatro.d20.common.creature;

import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class CreatureTemplate_Abilities implements Serializable
{
	private ArrayList<SpecialAbility> abilities = new ArrayList<SpecialAbility>(2);
	
	/**
	 * Every new instance starts with one at-will ability named SPONTANEOUS_ABILITY. On the fresh,
	 * empty list no collision can occur, so the catch only logs.
	 */
	public CreatureTemplate_Abilities()
	{
		try
		{
			this.addAbility( new SpecialAbility(SpecialAbility.SPONTANEOUS_ABILITY) );
		}
		catch( NameCollisionException ncex )
		{
			LoggingManager.severe(CreatureTemplate_Abilities.class, "Failed to add default ability");
		}
	}
	
	synchronized public int countAbilities()
	{
		return abilities.size();
	}
	
	synchronized public void addAbility(SpecialAbility ability)
		throws NameCollisionException
	{
		// contains goes through SpecialAbility.equals, which compares names case-sensitively,
		// while the sort below compares them ignoring case.
		if( abilities.contains(ability) )
			throw new NameCollisionException(ability.getName());
		this.abilities.add(ability);
		Collections.sort(this.abilities);
	}
	
	synchronized public boolean hasAbility(SpecialAbility ability)
	{
		return this.abilities.contains(ability);
	}
	
	synchronized public void deleteAbility(String name)
	{
		final int size = this.abilities.size();
		for (int i =0;i<size;i++)
		{
			if( this.abilities.get(i).getName().equals(name) )
			{
				this.abilities.remove(i);
				return;
			}
		}
		LoggingManager.warn(CreatureTemplate_Abilities.class, "Ignored attempt to delete nonexistent ability: "+name);
	}
	
	synchronized public void modifyAbility(String targetName, SpecialAbility ability)
		throws NameCollisionException
	{
		final int size = this.abilities.size();
		for (int i = 0;i<size;i++)
		{
			if( this.abilities.get(i).getName().equals(targetName) )
			{
				String newName = ability.getName();
				// Checks every other entry for the new name. Keeping the same name is allowed, but
				// taking another ability's name throws before anything is replaced.
				for( int q = 0;q<size;q++){
					if( q != i )
						if( newName.equals(this.abilities.get(q).getName()) )
							throw new NameCollisionException(newName);
				}
				
				this.abilities.set(i, ability);
				// Re-sorting is needed only when the name changed, since the order depends on the
				// name alone.
				if( !targetName.equals(ability.getName()) )
					Collections.sort(this.abilities);
				
				return;
			}
		}
		// When no ability has targetName, the new one is added instead. This can still throw if
		// its name is already held by another entry.
		LoggingManager.warn(CreatureTemplate_Abilities.class, "Failed to modify so add ability: "+ability.getName());
		this.addAbility(ability);
	}
	
	synchronized public SpecialAbility useAbility(final String name)
	{
		final int size = this.abilities.size();
		for (int i = 0;i<size;i++)
		{
			SpecialAbility ability = this.abilities.get(i);
			if( ability.getName().equals(name) )
			{
				final short uses = ability.getUseMode();
				// Example: a per-day ability with 3 uses left is returned with 2, and an at-will
				// ability is returned unchanged. The method returns null when no name matches.
				if( uses != SpecialAbility.Uses.AT_WILL )
				{
					ability.setUsesRemain( (short)(ability.getUsesRemain()-1) );
				}
				return ability;
			}
		}
		return null;
	}

	synchronized public ArrayList<SpecialAbility> accessAbilities(short mode)
	{
		// The returned list is new, but it holds the stored ability objects, so changes made
		// through it reach this collection; reset(mode) depends on that.
		ArrayList<SpecialAbility> list = new ArrayList<SpecialAbility>();
		Iterator<SpecialAbility> it = this.abilities.iterator();
		while(it.hasNext()){
			SpecialAbility ability = it.next();
			if( ability.getUseMode() == mode )
				list.add(ability);
		}
		return list;
	}
	
	synchronized public void resetAll()
	{
		Iterator<SpecialAbility> it = this.abilities.iterator();
		while(it.hasNext()){
			SpecialAbility ability = it.next();
			ability.reset();
		}
	}
	
	synchronized public void reset(short mode)
	{
		ArrayList<SpecialAbility> list = this.accessAbilities(mode);
		Iterator<SpecialAbility> it = list.iterator();
		while(it.hasNext()){
			SpecialAbility ability = it.next();
			ability.reset();
		}
	}
	
	/**
	 * These accessors hand over or replace the list itself without taking the lock, so changes
	 * made through them skip the duplicate check and the sorting that addAbility keeps.
	 */
	@Deprecated
	public void setAbilities( ArrayList<SpecialAbility> abilities )
	{
		this.abilities = abilities;
	}
	
	@Deprecated
	public ArrayList<SpecialAbility> getAbilities()
	{
		return this.abilities;
	}
}
