/*
 * Bundles every kind of modifier one effect carries: attack, saves, AC, ability scores, hit
 * points, skills, text, and an optional array of hit point changes. Its static methods fold the
 * modifiers of all effects on a creature into final totals. Each walks gio.getEffects(), feeds
 * every modifier into a totals array indexed by type id through applyModifier or applyACModifier,
 * sums those arrays and writes the sums into a fresh modifier object. For armor, shield, natural
 * and deflection, the AC method also compares the effects' bonuses with the creature template's
 * own values.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.rules.Constants_ArmorClass;
import com.calsatro.common.ObjectLibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EffectModifiers implements EffectConstants, Serializable
{
	private EffectModifierAttack attackModifiers;
	private EffectModifierSaves savingThrowModifiers;
	private EffectModifierAC acModifiers;
	private EffectModifierAbilityScores abilityScoresModifiers;
	private EffectModifierHitPoints hpModifiers;
	private EffectModifiersSkills skillModifiers;
	private String description;
	private String notes;
	/**
	 * deltaHP is null rather than empty when there are no entries. assignDeltaHP stores null for
	 * an empty list, and accessCopyOfDeltaHP turns null back into an empty list.
	 */
	private EffectDeltaHP[] deltaHP;

	public EffectModifiers()
	{
		super();
		attackModifiers = new EffectModifierAttack();
		savingThrowModifiers = new EffectModifierSaves();
		acModifiers = new EffectModifierAC();
		abilityScoresModifiers = new EffectModifierAbilityScores();
		hpModifiers = new EffectModifierHitPoints();
		skillModifiers = new EffectModifiersSkills();
		description = "No description.";
		notes = "No notes.";
		deltaHP = null;
	}

	public EffectModifierAttack getAttackModifiers()
	{
		return attackModifiers;
	}

	public void setAttackModifiers(EffectModifierAttack attackModifiers)
	{
		this.attackModifiers = attackModifiers;
	}

	public EffectModifierSaves getSavingThrowModifiers()
	{
		return savingThrowModifiers;
	}

	public void setSavingThrowModifiers(EffectModifierSaves savingThrowModifiers)
	{
		this.savingThrowModifiers = savingThrowModifiers;
	}

	public EffectModifierAbilityScores getAbilityScoresModifiers()
	{
		return abilityScoresModifiers;
	}

	public void setAbilityScoresModifiers(EffectModifierAbilityScores abilityScoresModifiers)
	{
		this.abilityScoresModifiers = abilityScoresModifiers;
	}

	public EffectModifierAC getACModifiers()
	{
		return acModifiers;
	}

	public void setACModifiers(EffectModifierAC acModifiers)
	{
		this.acModifiers = acModifiers;
	}

	public EffectModifierHitPoints getHPModifiers()
	{
		return hpModifiers;
	}

	public void setHPModifiers(EffectModifierHitPoints hpModifiers)
	{
		this.hpModifiers = hpModifiers;
	}

	/**
	 * Folds one modifier into totals, using the type id as the array index, and changes the array
	 * in place as well as returning it. Stacking types add, so two dodge +1 give totals[DODGE] =
	 * 2. Any other type keeps the value with the larger absolute size, so enhancement +2 then -3
	 * leaves -3. On a tie the earlier value stays, so +2 then +2 leaves 2, not 4. The type id must
	 * be a valid index into totals.
	 */
	private static int[] applyModifier(int[] totals, int typeID, int modifier)
	{
		switch (typeID)
		{
			// unnamed, circumstance and dodge modifiers stack
			case UNNAMED:
			case CIRCUMSTANCE:
			case DODGE:
				totals[typeID] += modifier;
				break;

			default:
				// grab the modifier of this type with the largest magnitude
				if (Math.abs(totals[typeID]) < Math.abs(modifier))
				{
					totals[typeID] = modifier;
				}
		}

		return totals;
	}

	/**
	 * Works like applyModifier, but each type row keeps bonuses in column 0 and penalties in
	 * column 1, chosen by sign, so a zero lands in column 0. For a non-stacking type, column 0
	 * keeps the largest bonus and column 1 the most negative penalty, starting from 0. Deflection
	 * +2, +4 and -1 give [4, -1]. Stacking types add into whichever column the sign picks.
	 */
	private static int[][] applyACModifier(int[][] totals, int typeID, int modifier)
	{
		int parsedModifier = 0;

		// Determines if the AC modifier is positive or negative
		if (modifier < 0)
		{
			parsedModifier = 1;
		}

		switch (typeID)
		{
			// unnamed, circumstance and dodge modifiers stack
			case UNNAMED:
			case CIRCUMSTANCE:
			case DODGE:
				totals[typeID][parsedModifier] += modifier;
				break;

			default:

				// grab the largest bonus or the largest penalty of this type
				if (parsedModifier == 0)
				{
					totals[typeID][0] = Math.max(totals[typeID][0], modifier);
				}
				else
				{
					totals[typeID][1] = Math.min(totals[typeID][1], modifier);
				}
		}

		return totals;
	}

	private static int sumTotals(int[] totals)
	{
		int sum = 0;

		for (int i = 0; i < totals.length; i++)
		{
			sum += totals[i];
		}

		return sum;
	}

	/**
	 * Adds both columns of every row, that is each type's bonus plus its penalty.
	 */
	private static int sumTotals(int[][] totals)
	{
		int sum = 0;

		for (int i = 0; i < totals.length; i++)
		{
			sum += totals[i][0] + totals[i][1];
		}

		return sum;
	}

	// Fetches the final attack modifiers for an object given all of its effects
	public static EffectModifierAttack getFinalAttackModifiers(AbstractCreatureInPlay gio)
	{
		int toHitSum;
		int damageSum;
		int grappleSum;

		// applyModifier indexes these arrays by type id, so every type id on an attack modifier
		// must be below 19.
		int[] toHitTotals = new int[19];
		int[] damageTotals = new int[19];
		int[] grappleTotals = new int[19];

		toHitSum = 0;
		damageSum = 0;
		grappleSum = 0;

		// With no effects the sums stay zero, so the result carries three zero modifiers.
		if (gio.hasEffects())
		{
			// iterate through each active effect and grab attack modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifiers modifiers = current.getEffectModifiers();
				// Each effect contributes one to-hit, one damage and one grapple modifier, and
				// each is folded by its own type.
				toHitTotals = applyModifier(toHitTotals, modifiers.getAttackModifiers().getToHitModifier().getType(), modifiers.getAttackModifiers().getToHitModifier().getModifier());
				damageTotals = applyModifier(damageTotals, modifiers.getAttackModifiers().getDamageModifier().getType(), modifiers.getAttackModifiers().getDamageModifier().getModifier());
				grappleTotals = applyModifier(grappleTotals, modifiers.getAttackModifiers().getGrappleModifier().getType(), modifiers.getAttackModifiers().getGrappleModifier().getModifier());
			}

			toHitSum = sumTotals(toHitTotals);
			damageSum = sumTotals(damageTotals);
			grappleSum = sumTotals(grappleTotals);
		}

		// Only the summed values are set on the result; the types stay at whatever the new object
		// starts with.
		EffectModifierAttack returner = new EffectModifierAttack();
		returner.getToHitModifier().setModifier(toHitSum);
		returner.getDamageModifier().setModifier(damageSum);
		returner.getGrappleModifier().setModifier(grappleSum);

		return returner;
	}

	// Fetches the final save modifiers for an object given all of its effects
	public static EffectModifierSaves getFinalSaveModifiers(AbstractCreatureInPlay gio)
	{
		int fortSum;
		int reflexSum;
		int willSum;

		// Same 19-slot rule as the attack totals: each save modifier's type id must be below 19.
		int[] fortTotals = new int[19];
		int[] reflexTotals = new int[19];
		int[] willTotals = new int[19];

		fortSum = 0;
		reflexSum = 0;
		willSum = 0;

		// Uses the same fold-then-sum steps as getFinalAttackModifiers, run separately for each of
		// the three saves.
		if (gio.hasEffects())
		{
			// iterate through each active effect and grab save modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifierSaves modifiers = current.getEffectModifiers().getSavingThrowModifiers();
				fortTotals = applyModifier(fortTotals, modifiers.accessFortSave().getType(), modifiers.accessFortSave().getModifier());
				reflexTotals = applyModifier(reflexTotals, modifiers.accessReflexSave().getType(), modifiers.accessReflexSave().getModifier());
				willTotals = applyModifier(willTotals, modifiers.accessWillSave().getType(), modifiers.accessWillSave().getModifier());
			}

			fortSum = sumTotals(fortTotals);
			reflexSum = sumTotals(reflexTotals);
			willSum = sumTotals(willTotals);
		}

		EffectModifierSaves returner = new EffectModifierSaves();
		returner.accessFortSave().setModifier(fortSum);
		returner.accessReflexSave().setModifier(reflexSum);
		returner.accessWillSave().setModifier(willSum);

		return returner;
	}

	// Fetches the final ability score modifiers for an object given all of its effects
	public static EffectModifierAbilityScores getFinalAbilityScoreModifiers(AbstractCreatureInPlay gio)
	{
		int strSum;
		int dexSum;
		int conSum;
		int intSum;
		int wisSum;
		int chrSum;

		// Six separate tables, one per ability, so a modifier type competes only with modifiers on
		// the same ability.
		int[] strTotals = new int[19];
		int[] dexTotals = new int[19];
		int[] conTotals = new int[19];
		int[] intTotals = new int[19];
		int[] wisTotals = new int[19];
		int[] chrTotals = new int[19];

		strSum = 0;
		dexSum = 0;
		conSum = 0;
		intSum = 0;
		wisSum = 0;
		chrSum = 0;

		if (gio.hasEffects())
		{
			// iterate through each active effect and grab ability score modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifierAbilityScores modifiers = current.getEffectModifiers().getAbilityScoresModifiers();

				// One local is reused for each ability in turn; every call reads its type and
				// value from that ability's modifier alone.
				EffectScoreModifier modifier = modifiers.accessStr();
				strTotals = applyModifier(strTotals, modifier.getType(), modifier.getModifier());

				modifier = modifiers.accessDex();
				dexTotals = applyModifier(dexTotals, modifier.getType(), modifier.getModifier());

				modifier = modifiers.accessCon();
				conTotals = applyModifier(conTotals, modifier.getType(), modifier.getModifier());

				modifier = modifiers.accessInt();
				intTotals = applyModifier(intTotals, modifier.getType(), modifier.getModifier());

				modifier = modifiers.accessWis();
				wisTotals = applyModifier(wisTotals, modifier.getType(), modifier.getModifier());

				modifier = modifiers.accessChr();
				chrTotals = applyModifier(chrTotals, modifier.getType(), modifier.getModifier());
			}

			strSum = sumTotals(strTotals);
			dexSum = sumTotals(dexTotals);
			conSum = sumTotals(conTotals);
			intSum = sumTotals(intTotals);
			wisSum = sumTotals(wisTotals);
			chrSum = sumTotals(chrTotals);
		}

		EffectModifierAbilityScores returner = new EffectModifierAbilityScores();
		returner.accessStr().setModifier(strSum);
		returner.accessDex().setModifier(dexSum);
		returner.accessCon().setModifier(conSum);
		returner.accessInt().setModifier(intSum);
		returner.accessWis().setModifier(wisSum);
		returner.accessChr().setModifier(chrSum);

		return returner;
	}

	// Fetches the final AC modifiers for an object given all of its effects
	public static EffectModifierAC getFinalACModifiers(AbstractCreatureInPlay gio)
	{
		EffectModifierAC returner;
		CreatureTemplate template = gio.getTemplate();

		int armorOverride;
		int shieldOverride;
		int naturalOverride;
		int deflectionOverride;

		// AC tables are [type id][bonus, penalty] with 22 rows, so every AC modifier type id must
		// be below 22.
		int[][] armorTotals = new int[22][2];
		int[][] shieldTotals = new int[22][2];
		int[][] naturalTotals = new int[22][2];
		int[][] deflectionTotals = new int[22][2];

		int[][] luckTotals = new int[22][2];
		int[][] dodgeTotals = new int[22][2];
		int[][] unnamedTotals = new int[22][2];
		// customTotals holds three flat 22-slot tables, one per custom AC slot. These are folded
		// with applyModifier, so bonus and penalty are not kept apart there.
		int[][] customTotals = new int[3][22];

		int armorSum;
		int shieldSum;
		int naturalSum;
		int deflectionSum;
		int luckSum;
		int dodgeSum;
		int unnamedSum;
		int[] customSum = new int[3];

		returner = new EffectModifierAC();

		armorOverride = 0;
		shieldOverride = 0;
		naturalOverride = 0;
		deflectionOverride = 0;

		armorSum = 0;
		shieldSum = 0;
		naturalSum = 0;
		deflectionSum = 0;
		luckSum = 0;
		dodgeSum = 0;
		unnamedSum = 0;

		customSum[0] = 0;
		customSum[1] = 0;
		customSum[2] = 0;

		// Without effects the EffectModifierAC built above is returned untouched; the setModifier
		// calls below run only inside this branch.
		if (gio.hasEffects())
		{
			// iterate through each active effect and grab AC modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifiers modifiers = current.getEffectModifiers();
				EffectModifierAC ac = modifiers.getACModifiers();

				// Each AC category folds into its own table by the type stored on that category's
				// modifier. An armor modifier typed as enhancement therefore lands in
				// armorTotals[ENHANCEMENT], not armorTotals[ARMOR].
				armorTotals = applyACModifier(armorTotals, ac.getArmorModifier().getType(), ac.getArmorModifier().getModifier());
				shieldTotals = applyACModifier(shieldTotals, ac.getShieldModifier().getType(), ac.getShieldModifier().getModifier());
				naturalTotals = applyACModifier(naturalTotals, ac.getNaturalModifier().getType(), ac.getNaturalModifier().getModifier());
				deflectionTotals = applyACModifier(deflectionTotals, ac.getDeflectionModifier().getType(), ac.getDeflectionModifier().getModifier());
				luckTotals = applyACModifier(luckTotals, ac.getLuckModifier().getType(), ac.getLuckModifier().getModifier());
				dodgeTotals = applyACModifier(dodgeTotals, ac.getDodgeModifier().getType(), ac.getDodgeModifier().getModifier());
				unnamedTotals = applyACModifier(unnamedTotals, ac.getUnnamedModifier().getType(), ac.getUnnamedModifier().getModifier());

				// The loop bound is customSum.length, which is 3, so each effect's custom modifier
				// array must have at least three entries.
				for (int i = 0; i < customSum.length; i++)
					customTotals[i] = applyModifier(customTotals[i], ac.getCustomModifier()[i].getType(), modifiers.getACModifiers().getCustomModifier()[i].getModifier());
			}

			// effect bonuses only count where they exceed the creature's own value
			if (template.accessAC(Constants_ArmorClass.ARMOR) < armorTotals[ARMOR][0])
			{
				armorOverride = armorTotals[ARMOR][0] - (template.accessAC(Constants_ArmorClass.ARMOR));
			}

			// Only the ARMOR row of armorTotals is read, so rows of other types are dropped. With
			// template armor 4, a best bonus of 6 and a penalty of -1, the override is 2 and
			// armorSum is 1. A best bonus of 3 gives override 0 and armorSum -1, because penalties
			// always count in full.
			armorSum = armorOverride + armorTotals[ARMOR][1];

			// Shield follows the same rule, using the SHIELD row and the template's shield value.
			if (template.accessAC(Constants_ArmorClass.SHIELD) < shieldTotals[SHIELD][0])
			{
				shieldOverride = shieldTotals[SHIELD][0] - (template.accessAC(Constants_ArmorClass.SHIELD));
			}

			shieldSum = shieldOverride + shieldTotals[SHIELD][1];

			// The natural table is read at the NATURALARMOR type row, while the template is
			// queried with Constants_ArmorClass.NATURAL.
			if (template.accessAC(Constants_ArmorClass.NATURAL) < naturalTotals[NATURALARMOR][0])
			{
				naturalOverride = naturalTotals[NATURALARMOR][0] - (template.accessAC(Constants_ArmorClass.NATURAL));
			}

			naturalSum = naturalOverride + naturalTotals[NATURALARMOR][1];

			if (template.accessAC(Constants_ArmorClass.DEFLECTION) < deflectionTotals[DEFLECTION][0])
			{
				deflectionOverride = deflectionTotals[DEFLECTION][0] - (template.accessAC(Constants_ArmorClass.DEFLECTION));
			}

			deflectionSum = deflectionOverride + deflectionTotals[DEFLECTION][1];
			// Luck, dodge and unnamed AC add every row of their tables, bonuses and penalties
			// alike, with no comparison against the template.
			luckSum = sumTotals(luckTotals);
			dodgeSum = sumTotals(dodgeTotals);

			unnamedSum = sumTotals(unnamedTotals);

			// Each custom sum adds all 22 slots of its table.
			for (int i = 0; i < customSum.length; i++)
				customSum[i] = sumTotals(customTotals[i]);

			returner.getArmorModifier().setModifier(armorSum);
			returner.getShieldModifier().setModifier(shieldSum);
			returner.getNaturalModifier().setModifier(naturalSum);
			returner.getDeflectionModifier().setModifier(deflectionSum);
			returner.getLuckModifier().setModifier(luckSum);
			returner.getDodgeModifier().setModifier(dodgeSum);
			returner.getUnnamedModifier().setModifier(unnamedSum);
			for (int i = 0; i < customSum.length; i++)
				returner.getCustomModifier()[i].setModifier(customSum[i]);
		}

		return returner;
	}

	// Fetches the temp hp given all of its effects
	public static int getFinalTempHPModifiers(AbstractCreatureInPlay gio)
	{
		// Returns the single largest temp HP value among the effects, not a sum, and ignores
		// modifier types. No effects, or only values of 0 or below, give 0.
		int returner;
		new EffectModifierAC();

		int largestTotal = 0;
		returner = 0;

		if (gio.hasEffects())
		{
			// iterate through each active effect and grab temp HP modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifiers modifiers = current.getEffectModifiers();

				// The test is strictly greater and the running value starts at 0, so the result is
				// never negative.
				if (modifiers.getHPModifiers().getTempHP().getModifier() > largestTotal)
				{
					largestTotal = modifiers.getHPModifiers().getTempHP().getModifier();
				}
			}
			returner = largestTotal;
		}

		return returner;
	}

	/**
	 * Tracks the top two temp HP values in one pass. A value at least as large as the current
	 * maximum pushes the old maximum into second place, so 5, 8, 3 gives second 5. A repeated 8, 8
	 * gives second 8, because the >= lets a tie shift down. Values of 0 or below never count, so a
	 * single positive effect yields 0.
	 */
	public static int getSecondLargestTempHPModifiers(AbstractCreatureInPlay gio)
	{
		int returner;
		new EffectModifierAC();

		int largestTotal = 0;
		int secondLargestTotal = 0;

		returner = 0;

		if (gio.hasEffects())
		{
			// iterate through each active effect and grab temp HP modifiers
			for (GenericEffectModel current : gio.getEffects())
			{
				// accumulate modifiers
				EffectModifiers modifiers = current.getEffectModifiers();

				if (modifiers.getHPModifiers().getTempHP().getModifier() >= largestTotal)
				{
					secondLargestTotal = largestTotal;
					largestTotal = modifiers.getHPModifiers().getTempHP().getModifier();
				}
				else if (modifiers.getHPModifiers().getTempHP().getModifier() > secondLargestTotal)
				{
					secondLargestTotal = modifiers.getHPModifiers().getTempHP().getModifier();
				}
			}
			returner = secondLargestTotal;
		}

		return returner;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public EffectDeltaHP[] getDeltaHP()
	{
		return deltaHP;
	}

	@Deprecated
	public void setDeltaHP(EffectDeltaHP[] i_deltaHP)
	{
		this.deltaHP = i_deltaHP;
	}

	/**
	 * Copies the array into a new ArrayList and returns the list produced by
	 * ObjectLibrary.deepCloneUsingSerialization, not the field itself. A null deltaHP gives a new
	 * empty list.
	 */
	public ArrayList accessCopyOfDeltaHP()
	{
		if (null == deltaHP)
		{
			return new ArrayList();
		}

		ArrayList arrayList = new ArrayList(deltaHP.length);

		for (int i = 0; i < deltaHP.length; i++)
		{
			arrayList.add(deltaHP[i]);
		}

		arrayList = (ArrayList) ObjectLibrary.deepCloneUsingSerialization(arrayList);

		return arrayList;
	}

	/**
	 * An empty list stores null, which keeps the null-for-none rule that getDeltaHP callers and
	 * the formatter rely on. Otherwise the list is copied into a new array: later changes to the
	 * list do not show here, but the element objects are shared. Any element that is not an
	 * EffectDeltaHP makes toArray throw ArrayStoreException.
	 */
	public void assignDeltaHP(List oLocalDeltaHP)
	{
		int size = oLocalDeltaHP.size();

		if (size > 0)
		{
			deltaHP = (EffectDeltaHP[]) oLocalDeltaHP.toArray(new EffectDeltaHP[size]);
		}
		else
		{
			deltaHP = null;
		}
	}

	public EffectModifiersSkills getSkillModifiers()
	{
		return skillModifiers;
	}

	public void setSkillModifiers(EffectModifiersSkills skillModifiers)
	{
		this.skillModifiers = skillModifiers;
	}
}
