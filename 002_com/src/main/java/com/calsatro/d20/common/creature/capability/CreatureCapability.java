/*
 * Base for serializable creature capabilities, holding the creature class they belong to through a
 * plain getter and setter.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;

import java.io.Serializable;

public abstract class CreatureCapability implements Serializable
{
	private GenericCreatureClass creatureClass;

	public void setCreatureClass(GenericCreatureClass creatureClass) 
	{this.creatureClass = creatureClass;}

	public GenericCreatureClass getCreatureClass()
	{return creatureClass;}
}
