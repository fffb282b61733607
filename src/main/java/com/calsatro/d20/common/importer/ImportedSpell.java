/*
 * Holds one spell as a name, a level and a count of remaining casts, each changeable through
 * setters.
 */
package com.calsatro.d20.common.importer;

import java.io.Serializable;

public class ImportedSpell implements Serializable{
	
	private String name;
	private int level, castsLeft;
	
	public ImportedSpell(String name, int level, int castsLeft) {
		super();
		this.name = name;
		this.level = level;
		this.castsLeft = castsLeft;
	}

	public int getCastsLeft() {
		return castsLeft;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public void setCastsLeft(int castsLeft) {
		this.castsLeft = castsLeft;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds a names array of the same length and order as spells; a null element in spells throws
	 * NullPointerException.
	 */
	public static String[] asNameArray(ImportedSpell[] spells) {
		String[] names = new String[spells.length];
		for (int i=0; i<spells.length; i++)
			names[i] = spells[i].getName();
		
		return names;
	}
	
}
