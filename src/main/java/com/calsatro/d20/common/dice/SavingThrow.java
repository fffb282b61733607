/*
 * Pairs a saving throw's name with the score passed in, which is returned unchanged as its
 * modifier; no setters exist.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class SavingThrow implements Serializable{
	private String name;
	private int modifier;
	
	public SavingThrow(String name, int score){
		this.name = name;
		this.modifier = score;
	}
	
	public final String getName(){
		return name;
	}
	
	public final int getModifier(){
		return modifier;
	}
	
}
