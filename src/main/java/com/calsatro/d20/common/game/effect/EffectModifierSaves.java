/*
 * Holds one EffectScoreModifier per saving throw in an array sized by D20Rules.Save.NAMES and
 * indexed by the save id constants. The fortitude, reflex and will accessors are shortcuts into
 * that array. toString lists the non-empty fortitude, reflex and will entries as NAME:value joined
 * by '|'.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.D20Rules;

import java.io.Serializable;

public final class EffectModifierSaves implements EffectConstants, Serializable
{
	private EffectScoreModifier[] saves;

	public EffectModifierSaves()
	{
		super();
		saves = new EffectScoreModifier[D20Rules.Save.NAMES.length];

		for (int i = 0; i < saves.length; i++)
		{
			saves[i] = new EffectScoreModifier();
		}
	}

	/**
	 * The id is used directly as an array index, so a value outside 0 to NAMES.length-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public EffectScoreModifier accessSave(byte id)
	{
		return saves[id];
	}

	public EffectScoreModifier accessFortSave()
	{
		return accessSave(D20Rules.Save.FORT);
	}

	public EffectScoreModifier accessReflexSave()
	{
		return accessSave(D20Rules.Save.REF);
	}

	public EffectScoreModifier accessWillSave()
	{
		return accessSave(D20Rules.Save.WILL);
	}

	public EffectScoreModifier[] getSaves()
	{
		return saves;
	}

	public String toString()
	{
		String string = "";

		String fortString = accessSave(D20Rules.Save.FORT).toString();

		if (fortString.length() != 0)
		{
			string += "FORT:" + fortString;
		}

		String refString = accessSave(D20Rules.Save.REF).toString();

		if (refString.length() != 0)
		{
			if (string.length() > 0)
			{
				string += "|";
			}

			string += "REF:" + refString;
		}

		String willString = accessSave(D20Rules.Save.WILL).toString();

		if (willString.length() != 0)
		{
			if (string.length() > 0)
			{
				string += "|";
			}

			string += "WILL:" + willString;
		}

		return string;
	}

	/**
	 * Replaces the whole array, and accessSave indexes whatever array is given, so it must have a
	 * slot for every save id.
	 */
	public void setSaves(EffectScoreModifier[] saves)
	{
		this.saves = saves;
	}
}
