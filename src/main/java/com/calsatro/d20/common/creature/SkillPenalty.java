/*
 * Holds a signed skill penalty plus a flag per ability ID marking which abilities it applies to;
 * the constructor flags the first three IDs. applicable reads one flag, and toString renders the
 * signed number followed by the flagged ability names.
 */
package com.calsatro.d20.common.creature;

import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.common.D20Rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkillPenalty implements Serializable {
	public static final String NO_SKILL_PENALTY = "No Skill penalty";

	private int _penalty = 0;
	private boolean[] _abils = new boolean[D20Rules.Ability.IDS.length];

	public SkillPenalty() {
		_abils[0] = true;
		_abils[1] = true;
		_abils[2] = true;
	}

	public int getPenalty() {
		return _penalty;
	}

	public void setPenalty(int penalty) {
		_penalty = penalty;
	}

	public boolean hasPenalty() {
		return _penalty != 0;
	}

	public boolean[] getAbils() {
		return _abils;
	}

	public void setAbils(boolean[] abils) {
		_abils = abils;
	}

	/**
	 * IDs outside the array, negatives included, count as not applicable instead of throwing.
	 */
	public boolean applicable(byte abilityID) {
		if (abilityID >= 0 && abilityID < _abils.length)
			return _abils[abilityID];
		else
			return false;
	}

	@Override
	public String toString() {
		if (!hasPenalty())
			return NO_SKILL_PENALTY;
		else {
			StringBuilder msg = new StringBuilder();

			// Integer.toString already writes the minus sign, so only positives need one added: 3
			// gives "+3", -2 gives "-2".
			if (_penalty > 0)
				msg.append('+');
			msg.append(Integer.toString(_penalty));

			List<String> abils = new ArrayList<String>();
			for (byte i = 0; i < _abils.length; i++)
				if (_abils[i])
					abils.add(D20Rules.Ability.getName(i));

			// With no flags set the output is just the signed number.
			if (!abils.isEmpty())
				msg.append(' ').append(ObjectCommon.formatList(abils));

			return msg.toString();
		}
	}

	@Override
	public boolean equals(Object oTarget) {
		if (oTarget instanceof SkillPenalty) {
			SkillPenalty that = (SkillPenalty) oTarget;
			return this._penalty == that._penalty && Arrays.equals(this._abils, that._abils);
		} else
			return false;
	}
}
