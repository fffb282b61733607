package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;

import java.io.Serializable;
import java.util.UUID;

/**
 * One thing a feature behavior does to its targets: when it runs (its trigger and delay), what it
 * changes (the statistic it modifies by a rolled amount, and a status it gives while the behavior
 * lasts), whether it heals, whether it still applies, halved, to a creature that made its save,
 * and what cancels the behavior early. Behaviors get their effects from the library files they are
 * imported from.
 */
public class FeatureEffect implements Serializable {
	private static final long serialVersionUID = -5146204476391402275L;

	/**
	 * The statistic of hit points.
	 */
	public static final String HP = "HP";

	private final String processingId = UUID.randomUUID().toString();
	private FeatureEffectTrigger trigger = FeatureEffectTrigger.OnApply;
	private TriggerDelayType delayType = TriggerDelayType.NONE;
	private TriggerCancelCondition cancelCondition = TriggerCancelCondition.NONE;
	private String modifyTarget;
	private String roll;
	private boolean healing;
	private boolean applyOnSavePassed;
	private boolean targetCaster;
	private String status;
	private String description = "";

	/**
	 * Tells the effect apart from the others of its behavior, in copies too.
	 */
	public String getProcessingId() {
		return this.processingId;
	}

	public FeatureEffectTrigger getTrigger() {
		return this.trigger;
	}

	public TriggerDelayType getDelayType() {
		return this.delayType;
	}

	public TriggerCancelCondition getCancelCondition() {
		return this.cancelCondition;
	}

	/**
	 * The statistic changed by the roll (HP), or null when the effect changes none.
	 */
	public String getModifyTarget() {
		return this.modifyTarget;
	}

	public void setModifyTarget(String modifyTarget) {
		this.modifyTarget = modifyTarget;
	}

	/**
	 * A number or dice ("2d6+1").
	 */
	public String getRoll() {
		return this.roll;
	}

	public void setRoll(String roll) {
		this.roll = roll;
	}

	public boolean isHealing() {
		return this.healing;
	}

	public boolean isApplyOnSavePassed() {
		return this.applyOnSavePassed;
	}

	/**
	 * Whether the effect falls on the caster instead of the targets.
	 */
	public boolean isTargetCaster() {
		return this.targetCaster;
	}

	/**
	 * The creature status given while the behavior lasts, or null.
	 */
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The description, or what the effect does when it has none; with full, also when it runs. For
	 * example "heals 2d6 HP" or "On Round Start (Start of Turn): 1d6 HP, Stunned".
	 */
	public String getFullDescription(boolean full) {
		StringBuilder text = new StringBuilder();
		if (full)
			text.append(this.trigger.getName()).append(" (").append(this.delayType.getName()).append("): ");
		if (null != this.description && !this.description.isEmpty())
			return text.append(this.description).toString();
		if (null != this.modifyTarget)
			text.append(this.healing ? "heals " : "").append(this.roll).append(' ').append(this.modifyTarget);
		if (null != this.status)
			text.append(null != this.modifyTarget ? ", " : "").append(this.status);
		return text.toString();
	}
}
