/*
 * Holds a signed score modifier and an integer bonus-type code, and renders them as text. toString
 * gets its label from modifierToString: "3" with type 10 gives "3:LUCK", with type 2 gives "3",
 * and a zero modifier gives "" whatever the type.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;

public class EffectScoreModifier implements EffectConstants, Serializable {

	private int _modifier = 0;
	private int _type = 0;

	public EffectScoreModifier() {
	}

	public int getModifier() {
		return _modifier;
	}

	public int getType() {
		return _type;
	}

	public void setModifier(int mod) {
		_modifier = mod;
	}

	public void setType(int type) {
		_type = type;
	}

	@Override
	public String toString() {
		String textOut = Integer.toString(_modifier);

		String bonusType = modifierToString();

		// Zero is tested before the label, so a typed bonus of zero still prints as nothing.
		if (_modifier == 0) {
			textOut = "";
		} else if (bonusType.length() > 0)
			textOut += ":" + bonusType;

		return textOut;
	}

	// Maps the bonus type code to its label; types without a label yield an empty string.
	public String modifierToString() {
		String textOut = "";
		// Codes 0, 2, 12 and 17, and any code outside 0 to 18, share the empty label, so toString
		// prints only the number for them.
		switch (_type) {
		case 0:
			textOut = "";
			break;
		case 1:
			textOut = "ALCHEMICAL";
			break;
		case 2:
			textOut = "";
			break;
		case 3:
			textOut = "CIRCUMSTANCE";
			break;
		case 4:
			textOut = "COMPETENCE";
			break;
		case 5:
			textOut = "DEFLECTION";
			break;
		case 6:
			textOut = "DODGE";
			break;
		case 7:
			textOut = "ENHANCEMENT";
			break;
		case 8:
			textOut = "INHERENT";
			break;
		case 9:
			textOut = "INSIGHT";
			break;
		case 10:
			textOut = "LUCK";
			break;
		case 11:
			textOut = "MORALE";
			break;
		case 12:
			textOut = "";
			break;
		case 13:
			textOut = "PROFANE";
			break;
		case 14:
			textOut = "RACIAL";
			break;
		case 15:
			textOut = "RESISTANCE";
			break;
		case 16:
			textOut = "SACRED";
			break;
		case 17:
			textOut = "";
			break;
		case 18:
			textOut = "SIZE";
			break;
		default:
			textOut = "";
			break;
		}

		return textOut;
	}
}
