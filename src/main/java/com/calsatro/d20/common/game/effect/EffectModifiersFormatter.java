/*
 * Builds a one-line readable summary of one EffectModifiers object. Each non-zero modifier becomes
 * "title +n" or "title -n", and entries are joined with "; " in a fixed order: ability scores,
 * attack, AC, saves, temp HP, fast heal or DOT, skills, then hit point changes. An empty summary
 * becomes "inert". The instance's buffer is cleared and reused on every call, and the app is held
 * in a static field shared by all instances.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;

public class EffectModifiersFormatter implements EffectConstants
{
	private final EffectModifiers modifiers;
	private final StringBuffer buffer;
	private static AbstractApp app;

	public EffectModifiersFormatter(EffectModifiers i_modifiers)
	{
		this.modifiers = i_modifiers;
		this.buffer = new StringBuffer();
	}

	public String formatEffectModifiers(AbstractApp i_app)
	{
		// Clearing first lets one formatter be called repeatedly; without it each call would
		// append to the previous text.
		buffer.setLength(0);
		app = i_app;

		// Ability scores
		EffectModifierAbilityScores abilityScores = modifiers.getAbilityScoresModifiers();

		for (byte b = 0; b < D20Rules.Ability.FULL_NAMES.length; b++)
		{
			appendModifier(D20Rules.Ability.getName(b), abilityScores.accessModifier(b));
		}

		// Attack modifiers
		EffectModifierAttack attackModifiers = modifiers.getAttackModifiers();
		appendModifier("to hit", attackModifiers.getToHitModifier());
		appendModifier("damage", attackModifiers.getDamageModifier());
		appendModifier("grapple", attackModifiers.getGrappleModifier());

		// AC modifiers
		EffectModifierAC acModifiers = modifiers.getACModifiers();
		appendModifier("AC", acModifiers.getUnnamedModifier());
		appendModifier("AC (armor)", acModifiers.getArmorModifier());
		appendModifier("AC (shield)", acModifiers.getShieldModifier());
		appendModifier("AC (natural)", acModifiers.getNaturalModifier());
		appendModifier("AC (deflection)", acModifiers.getDeflectionModifier());
		appendModifier("AC (luck)", acModifiers.getLuckModifier());
		appendModifier("AC (dodge)", acModifiers.getDodgeModifier());
		// Custom AC entries are listed only when the app supplies custom defense names. The loop
		// indexes that name array by the modifier array's length, so it needs at least as many
		// names as there are custom modifiers.
		if (null != app.accessCustomDefense())
		{
			for (int i = 0; i < acModifiers.getCustomModifier().length; i++)
			{
				appendModifier("AC (" + app.accessCustomDefense()[i] + ")", acModifiers.getCustomModifier()[i]);
			}
		}

		// Saves
		EffectModifierSaves saves = modifiers.getSavingThrowModifiers();

		for (byte b = 0; b < D20Rules.Save.NAMES.length; b++)
		{
			appendModifier(D20Rules.Save.NAMES[b], saves.accessSave(b));
		}

		// HP
		EffectModifierHitPoints hpModifiers = modifiers.getHPModifiers();
		appendModifier("temp HP", hpModifiers.getTempHP());

		// The sign picks the label: 3 prints "fast heal +3", -2 prints "DOT -2", and 0 prints
		// nothing.
		int healModifier = hpModifiers.getFastHeal().getModifier();
		if (healModifier > 0)
			appendModifier("fast heal", hpModifiers.getFastHeal());
		else if (healModifier < 0)
			appendModifier("DOT", hpModifiers.getFastHeal());

		// Skills
		EffectModifiersSkills skillModifiers = modifiers.getSkillModifiers();
		// peekModifiedSkills puts the null key first, and it is shown here as "All Skills".
		for (String title : skillModifiers.peekModifiedSkills())
		{
			String titleOut = null != title ? title : "All Skills";
			appendModifier(titleOut, skillModifiers.peekModifier(title));
		}

		appendDeltaHP();

		// An empty buffer here means no modifier was non-zero and there were no hit point changes.
		if (buffer.length() < 1)
		{
			return "inert";
		}

		return new String(buffer);
	}

	private void appendDeltaHP()
	{
		EffectDeltaHP[] dHPs = modifiers.getDeltaHP();

		if (null == dHPs)
		{
			return;
		}

		for (int i = 0; i < dHPs.length; i++)
		{
			if (buffer.length() > 0)
			{
				buffer.append("; ");
			}

			buffer.append(dHPs[i].formatUnresolvedForm());
		}
	}

	/**
	 * Zero modifiers are skipped. Positives get an explicit '+', and negatives carry the '-' that
	 * append writes, so 2 gives "AC (luck) +2" and -1 gives "AC (luck) -1".
	 */
	private void appendModifier(String i_title, EffectScoreModifier i_scoreModifier)
	{
		int modifier = i_scoreModifier.getModifier();

		if (modifier != 0)
		{
			if (buffer.length() > 0)
			{
				buffer.append("; ");
			}

			buffer.append(i_title).append(' ');

			if (modifier >= 0)
			{
				buffer.append('+');
			}

			buffer.append(modifier);
		}
	}

	/**
	 * Maps a type id to its display word; any id without a case gives "unknown type".
	 */
	public static String formatEffectType(int typeID)
	{
		switch (typeID)
		{
			case UNNAMED:
				return "unnamed";

			case ALCHEMICAL:
				return "alchemical";

			case ARMOR:
				return "armor";

			case CIRCUMSTANCE:
				return "circumstance";

			case COMPETENCE:
				return "competence";

			case DEFLECTION:
				return "deflection";

			case DODGE:
				return "dodge";

			case ENHANCEMENT:
				return "enhancement";

			case INHERENT:
				return "inherent";

			case INSIGHT:
				return "insight";

			case LUCK:
				return "luck";

			case MORALE:
				return "morale";

			case NATURALARMOR:
				return "natural armor";

			case PROFANE:
				return "profane";

			case RACIAL:
				return "racial";

			case RESISTANCE:
				return "resistance";

			case SACRED:
				return "sacred";

			case SHIELD:
				return "shield";

			case SIZE:
				return "size";

			case CUSTOMAC1:
				return "custom AC1";

			case CUSTOMAC2:
				return "custom AC2";

			case CUSTOMAC3:
				return "custom AC3";
		}

		return "unknown type";
	}
}
