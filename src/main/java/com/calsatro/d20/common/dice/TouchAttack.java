/*
 * Holds a touch attack's name and its ability byte, both set once in the constructor and only read
 * afterwards.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class TouchAttack implements Serializable{
	private String name;
	private byte ability;	//which ability score
	
	public TouchAttack(String name, byte ability){
		this.name = name;
		this.ability = ability;
	}
	
	public String getName(){
		return name;
	}
	
	public byte getAbility(){
		return ability;
	}
	
}
