/*
 * Represents a spell as a feature of type spell with a name and a level. Order is by level and
 * then by name, while equality and hashing use the name alone. The named constructor rejects names
 * that contain a reserved character.
 */
package com.calsatro.d20.common.game.spell;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

/**
 * A spell, which is a feature of type "Spell": its feature name and level are the spell's.
 */
public class GenericSpell extends Feature implements Comparable {
	private static final long serialVersionUID = 1421180654350138121L;

	private byte level;
	private String name;

	/**
	 * The named constructor rejects any name that contains one of these characters.
	 */
	public static final char[] RESERVED = { '~', ';' };

	/**
	 * Checks the characters in array order, so a name holding both reports '~'.
	 */
	public GenericSpell(String name, byte level) throws SpellMalformedException {
		for (int i = 0; i < RESERVED.length; i++)
			if (name.indexOf(RESERVED[i]) != -1)
				throw new SpellMalformedException(name, RESERVED[i]);

		this.name = name;
		this.level = level;
	}

	/**
	 * A spell without a name yet, for the behavior library to fill in.
	 */
	public GenericSpell() {
	}

	@Override
	public String getFeatureName() {
		return name;
	}

	@Override
	public void setFeatureName(String featureName) {
		this.name = featureName;
	}

	@Override
	public String getFeatureType() {
		return TYPE_SPELL;
	}

	@Override
	public int getLevel() {
		return level;
	}

	/**
	 * The cast keeps only the low byte. For example, 300 becomes 44.
	 */
	@Override
	public void setLevel(int level) {
		this.level = (byte) level;
	}

	public String accessName() {
		return name;
	}

	public byte accessLevel() {
		return level;
	}

	/**
	 * With levels 1 and 3 the result is -2. Equal levels fall back to name order, and a non-spell
	 * compares as 0. Both spells need a name set, which the no-argument constructor does not give.
	 */
	public int compareTo(Object o) {
		if (o instanceof GenericSpell) {
			GenericSpell s = (GenericSpell) o;
			if (level != s.level)
				return (level - s.level);
			else
				return name.compareTo(s.name);
		} else
			return 0;
	}

	/**
	 * Equality ignores level, which keeps it consistent with hashCode.
	 */
	public boolean equals(Object o) {
		if (o instanceof GenericSpell)
			return name.equals(((GenericSpell) o).name);
		else
			return false;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}
}
