/*
 * Serializable base for creature capabilities. It holds one GenericCreatureClass, which stays null
 * until setCreatureClass is called.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;

import java.io.Serializable;

public abstract class CreatureCapability implements Serializable {
	private GenericCreatureClass creatureClass;

	public void setCreatureClass(GenericCreatureClass gcc) {
		this.creatureClass = gcc;
	}

	public GenericCreatureClass getCreatureClass() {
		return this.creatureClass;
	}
}
