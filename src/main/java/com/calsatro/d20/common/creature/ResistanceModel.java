/*
 * Stores an immunity flag, a vulnerability flag and an integer resistance, which default to off,
 * off and zero. The class only keeps these values and applies no rule between them, so both flags
 * can be set at once.
 */
package com.calsatro.d20.common.creature;

import java.io.Serializable;

public class ResistanceModel implements Serializable {

	private boolean immunity = false;
	private boolean vulnerability = false;
	private int resistance = 0;

	public boolean isImmunity() {
		return this.immunity;
	}

	public int getResistance() {
		return this.resistance;
	}

	public boolean isVulnerability() {
		return this.vulnerability;
	}

	public void setImmunity(boolean immunity) {
		this.immunity = immunity;
	}

	public void setResistance(int resistance) {
		this.resistance = resistance;
	}

	public void setVulnerability(boolean vulnerability) {
		this.vulnerability = vulnerability;
	}

}
