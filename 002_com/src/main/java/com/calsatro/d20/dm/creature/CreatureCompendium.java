/*
 * Holds a raw list of creatures; the setter replaces the whole list reference.
 */
package com.calsatro.d20.dm.creature;

import java.util.ArrayList;

public class CreatureCompendium {
	
	private ArrayList creatures = new ArrayList();
	
	public void setCreatures(ArrayList value){
		creatures = value;
	}
	public ArrayList getCreatures(){
		return creatures;
	}
	
}
