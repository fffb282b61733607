/*
 * Maps skill names to the EffectScoreModifier an effect applies to each skill, with the null key
 * standing for a modifier on all skills. peekModifiedSkills returns the names sorted, with null
 * first so the all-skills entry is listed before the rest.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectModifiersSkills implements EffectConstants, Serializable
{
	public static final String ALL_SKILLS = "All Skills";

	private Map<String, EffectScoreModifier> modifiersBySkill;

	public EffectModifiersSkills()
	{
		modifiersBySkill = new HashMap();
	}

	/**
	 * Returns null for a skill that has no entry.
	 */
	public EffectScoreModifier peekModifier(String skillKey)
	{
		return modifiersBySkill.get(skillKey);
	}

	public void pokeModifier(String skillKey, EffectScoreModifier esMod)
	{
		modifiersBySkill.put(skillKey, esMod);
	}

	public void clear()
	{
		modifiersBySkill.clear();
	}

	public List<String> peekModifiedSkills()
	{
		List<String> modSkills = new ArrayList(modifiersBySkill.keySet());
		// Collections.sort cannot compare null with strings, so null is taken out before sorting
		// and put back at index 0.
		boolean hasAllSkills = modSkills.remove(null);
		Collections.sort(modSkills);
		if (hasAllSkills) modSkills.add(0, null);
		return modSkills;
	}

	@Deprecated
	public Map<String, EffectScoreModifier> getMap()
	{
		return modifiersBySkill;
	}

	@Deprecated
	public void setMap(Map<String, EffectScoreModifier> map)
	{
		this.modifiersBySkill = map;
	}
}
