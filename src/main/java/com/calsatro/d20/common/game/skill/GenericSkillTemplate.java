/*
 * Skill definition made of a name, an ability index and an optional group, parsed from
 * Name|Ability|Group. Equality, hashing and ordering use the exact, case-sensitive name. spawn
 * creates a GenericSkill with zero ranks and misc.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.D20Rules;

import java.io.Serializable;
import java.util.StringTokenizer;

public class GenericSkillTemplate implements Comparable, Serializable {
	private static final long serialVersionUID = -993384654749463980L;

	public static final String DELIMITER = "|";

	private String name;

	private byte ability;

	private String group;

	public GenericSkillTemplate(String name, byte ability, String group) {
		super();

		this.name = name;
		this.ability = ability;

		this.group = group;
	}

	public GenericSkillTemplate(String encoded) throws MalformedSkillException {
		super();

		StringTokenizer st = new StringTokenizer(encoded, DELIMITER);
		try {
			// An empty string, or one made only of delimiters, has no first token and is rejected.
			setName(st.nextToken());
		} catch (Exception e) {
			throw new MalformedSkillException("Aborted because encoded missing first token (Name)");
		}

		if (st.hasMoreTokens())
			setAbility(decodeAbility(st.nextToken()));
		else
			setAbility(D20Rules.Ability.NONE);

		// Only the group is trimmed. An ability token with surrounding spaces will not match a
		// name and becomes NONE.
		if (st.hasMoreTokens())
			setGroup(st.nextToken().trim());
	}

	public GenericSkill spawn() {
		return new GenericSkill(this.name, this.ability, this.group);
	}

	protected byte decodeAbility(String sAbility) {
		String[] allAbils = D20Rules.Ability.NAMES;
		// The matching position in D20Rules.Ability.NAMES becomes the ability code; the comparison
		// ignores case.
		for (byte i = 0; i < allAbils.length; i++) {
			if (allAbils[i].equalsIgnoreCase(sAbility))
				return i;
		}

		return D20Rules.Ability.NONE;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setAbility(byte abbr) {
		this.ability = abbr;
	}

	public byte getAbility() {
		return this.ability;
	}

	public void setGroup(String newGroup) {
		this.group = newGroup;
	}

	public String getGroup() {
		return this.group;
	}

	public String toString() {
		return this.name + " (" + D20Rules.Ability.getName(this.ability) + ")";
	}

	public boolean equals(Object obj) {
		if (obj instanceof GenericSkillTemplate)
			return this.name.equals(((GenericSkillTemplate) obj).name);
		else
			return false;
	}

	public int hashCode() {
		return this.name.hashCode();
	}

	/**
	 * A non-template compares as equal, returning 0.
	 */
	public int compareTo(Object o) {
		if (o instanceof GenericSkillTemplate)
			return this.name.compareTo(((GenericSkillTemplate) o).name);
		else
			return 0;
	}

	/**
	 * The group is left null.
	 */
	protected GenericSkillTemplate() {
		this.name = "?";
		this.ability = D20Rules.Ability.NONE;
	}

}
