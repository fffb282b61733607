/*
 * Groups the three hit-point modifiers an effect can carry (temporary HP, bonus HP and fast
 * healing), each an EffectScoreModifier. The constructor creates all three, so the getters return
 * null only after a setter is given null. toString joins the non-empty parts as NAME:value
 * separated by '|', for example TEMPHP:x|FASTHEAL:y when bonus HP prints as empty.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public final class EffectModifierHitPoints implements EffectConstants, Serializable
{
	private EffectScoreModifier tempHP;
	private EffectScoreModifier bonusHP;
	private EffectScoreModifier fastHeal;

	public EffectModifierHitPoints()
	{
		super();
		tempHP = new EffectScoreModifier();
		bonusHP = new EffectScoreModifier();
		fastHeal = new EffectScoreModifier();
	}

	public EffectScoreModifier getTempHP()
	{
		return tempHP;
	}

	public void setTempHP(EffectScoreModifier tempHP)
	{
		this.tempHP = tempHP;
	}

	public EffectScoreModifier getBonusHP()
	{
		return bonusHP;
	}

	public void setBonusHP(EffectScoreModifier bonusHP)
	{
		this.bonusHP = bonusHP;
	}

	public EffectScoreModifier getFastHeal()
	{
		return fastHeal;
	}

	public void setFastHeal(EffectScoreModifier fastHeal)
	{
		this.fastHeal = fastHeal;
	}

	public String toString()
	{
		// The string starts empty and each part is appended only when its own toString is
		// non-empty, so all three empty gives "".
		String string = "";

		String tempHPString = tempHP.toString();

		if (tempHPString.length() != 0)
		{
			string += "TEMPHP:" + tempHPString;
		}

		String bonusHPString = bonusHP.toString();

		if (bonusHPString.length() != 0)
		{
			// The separator is added only when something already precedes, so an empty first part
			// never leaves a leading or doubled '|'.
			if (string.length() > 0)
			{
				string += "|";
			}

			string += "BONUSHP:" + bonusHPString;
		}

		String fastHealString = fastHeal.toString();

		if (fastHealString.length() != 0)
		{
			if (string.length() > 0)
			{
				string += "|";
			}

			string += "FASTHEAL:" + fastHealString;
		}

		return string;
	}
}
