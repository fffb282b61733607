package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import java.io.Serializable;

/**
 * What one effect does to one creature: the amount it changes a statistic by (negative heals),
 * the statistic, and the creature's saving throw against it. Once the save is worked out it is
 * not rolled again; a forced result is kept even when the effect is calculated anew.
 */
public class CreatureImpactedEffect implements Serializable {
	private static final long serialVersionUID = -6419523327640052196L;

	private String modifyTarget;
	private int delta;
	private String status;
	private boolean savePassed;
	private boolean saveCalculationPerformed;
	private boolean forcedSaveOrFail;

	public String getModifyTarget() {
		return this.modifyTarget;
	}

	public void setModifyTarget(String modifyTarget) {
		this.modifyTarget = modifyTarget;
	}

	public int getDelta() {
		return this.delta;
	}

	public void setDelta(int delta) {
		this.delta = delta;
	}

	/**
	 * The status the effect gives the creature, or null when it gives none (or the creature saved).
	 */
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isSavePassed() {
		return this.savePassed;
	}

	public void setSavePassed(boolean savePassed) {
		this.savePassed = savePassed;
	}

	public boolean isSaveCalculationPerformed() {
		return this.saveCalculationPerformed;
	}

	public void setSaveCalculationPerformed(boolean saveCalculationPerformed) {
		this.saveCalculationPerformed = saveCalculationPerformed;
	}

	public boolean isForcedSaveOrFail() {
		return this.forcedSaveOrFail;
	}

	public void setForcedSaveOrFail(boolean forcedSaveOrFail) {
		this.forcedSaveOrFail = forcedSaveOrFail;
	}
}
