/*
 * A skill with ranks and a misc bonus, built on a template's name, ability and group. It can be
 * created from parts, from a template, or by decoding a pipe-delimited string. getCurrentBonus
 * adds ranks, the ability modifier and misc. One overload uses a creature template's raw score.
 * The other, for a creature in play, lets active effects adjust the ability score and adds effect
 * skill bonuses that stack or not by modifier type.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersSkills;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is used to manage all typical operations on Character Skills.
 * 
 * 
 */
@SuppressWarnings("serial")
public class GenericSkill extends GenericSkillTemplate implements Serializable {
	private short ranks, misc;

	public GenericSkill(String name, byte ability, String skillGroup) {
		super(name, ability, skillGroup);
		this.ranks = 0;
		this.misc = 0;
	}

	/**
	 * Expected form is Name|Ability|Ranks|Misc. The name is required and the ability is optional.
	 * Once ranks are present, misc is required too: "Name|Ability|4" throws, while "Name|Ability"
	 * leaves ranks and misc at 0.
	 */
	public GenericSkill(String encoded) throws MalformedSkillException {
		// Delegating first gives the placeholder name "?" and no ability, so a short string still
		// leaves every field defined.
		this("?", D20Rules.Ability.NONE, null);

		StringTokenizer st = new StringTokenizer(encoded, DELIMITER);
		try {
			setName(st.nextToken());
		} catch (Exception e) {
			throw new MalformedSkillException("Aborted because encoded missing first token (Name)");
		}

		if (st.hasMoreTokens()) {
			// An ability token that matches no known name decodes to NONE instead of failing.
			setAbility(decodeAbility(st.nextToken()));

			if (st.hasMoreTokens()) {
				this.ranks = parseStat("Ranks", st.nextToken());
				if (!st.hasMoreTokens())
					throw new MalformedSkillException("Aborted because encoded missing token (Misc)");
				this.misc = parseStat("Misc", st.nextToken());
			}
		}
	}

	public GenericSkill(GenericSkillTemplate vanilla, short ranks, short misc) {
		super(vanilla.getName(), vanilla.getAbility(), vanilla.getGroup());
		this.ranks = ranks;
		this.misc = misc;
	}

	/**
	 * Any non-numeric value, or one outside the short range, becomes a MalformedSkillException
	 * that names the field.
	 */
	private short parseStat(String type, String payload) throws MalformedSkillException {
		try {
			return Short.parseShort(payload);
		} catch (NumberFormatException nfe) {
			throw new MalformedSkillException("Aborted because invalid of type: " + type + " with value: " + payload);
		}
	}

	@Deprecated
	public GenericSkill() {
		this.ranks = 0;
		this.misc = 0;
	}

	public void setRanks(short ranks) {
		this.ranks = ranks;
	}

	public short getRanks() {
		return ranks;
	}

	public void setMisc(short misc) {
		this.misc = misc;
	}

	public short getMisc() {
		return misc;
	}

	/**
	 * Example: 4 ranks, misc 1 and an ability modifier of +2 give 7. An ability of NONE, or a
	 * score of NO_ABILITY, adds nothing.
	 */
	public int getCurrentBonus(CreatureTemplate ct) {
		int total = this.ranks;
		byte abilIndex = getAbility();
		if (abilIndex != D20Rules.Ability.NONE) {
			byte abilScore = ct.getAbility(abilIndex);
			if (abilScore != CreatureTemplate.NO_ABILITY)
				total += D20Rules.Ability.getMod(abilScore);
		}

		return total + this.misc;
	}

	/**
	 * Effects change the ability score before it becomes a modifier, so a base score is converted
	 * together with its effect bonus. Skill-specific effect bonuses are added only when the
	 * creature has effects.
	 */
	public int getCurrentBonus(AbstractCreatureInPlay cip) {
		int total = this.ranks;
		int effects = 0;
		byte abilIndex = getAbility();
		if (abilIndex != D20Rules.Ability.NONE) {
			byte abilScore = cip.getTemplate().getAbility(abilIndex);
			if (abilScore != CreatureTemplate.NO_ABILITY) {
				if (cip.hasEffects()) {
					// The modifier array is indexed by ability index, the same index used to read
					// the creature's score.
					effects = EffectModifiers.getFinalAbilityScoreModifiers(cip)
							.getMods()[abilIndex].getModifier();
					total += skillEffectBonus(cip);
				}
				total += D20Rules.Ability.getMod(abilScore + effects);
			}
		} else if (cip.hasEffects()) {
			total += skillEffectBonus(cip);
		}

		return total + this.misc;
	}

	/**
	 * Assumes cip has effects present.
	 */
	private int skillEffectBonus(AbstractCreatureInPlay cip) {
		assert cip.hasEffects();

		// Maps each modifier type to the net bonus collected for that type so far.
		Map<Integer, Integer> stackOut = new HashMap<Integer, Integer>();
		for (GenericEffectModel current : cip.getEffects()) {
			LoggingManager.debug(GenericSkill.class, "Considering modifiers for: " + current);
			EffectModifiersSkills ems = current.getEffectModifiers().getSkillModifiers();
			// A modifier stored under null, which applies to all skills, wins. The skill's own
			// modifier is looked up only when none exists, so each effect contributes at most one
			// modifier.
			EffectScoreModifier gem = ems.peekModifier(null);
			if (null == gem) {
				gem = ems.peekModifier(getName());
			}

			if (null == gem) {
				continue;
			}

			Integer typeId = gem.getType();
			Integer existing = stackOut.get(typeId);
			int value = gem.getModifier();
			if (null == existing) {
				LoggingManager.debug(GenericSkill.class, "Introducing: " + value);
				stackOut.put(typeId, value);
			} else {
				int present = existing.intValue();
				// Types 0, 3 and 6 add up. Other types keep the larger magnitude: +2 followed by
				// -3 keeps -3, and +3 followed by -3 keeps +3 because the magnitude is not
				// strictly larger.
				switch (typeId.intValue()) {
				// modifier types that stack
				case 0:
				case 3:
				case 6:
					LoggingManager.debug(GenericSkill.class, "Stacking: " + value + " with: " + present);
					stackOut.put(typeId, present + value);
					break;

				default:
					// other types keep only the modifier with the largest magnitude
					if (Math.abs(value) > Math.abs(present)) {
						LoggingManager.debug(GenericSkill.class, "Replacing: " + present + " with: " + value);
						stackOut.put(typeId, value);
					} else {
						LoggingManager.debug(GenericSkill.class, "Ignoring: " + value + " because of pre-existing: "
								+ present);
					}

					break;
				}
			}

		}

		// Example: two type-0 bonuses of +1 and a best type-1 bonus of +3 total 5.
		int grandTotal = 0;
		for (Integer current : stackOut.values()) {
			grandTotal += current.intValue();
		}

		LoggingManager.debug(GenericSkill.class, "Total skill bonus: " + grandTotal);
		return grandTotal;
	}
}
