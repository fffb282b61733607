/*
 * Describes one spell effect: a name, a duration with a mode string, save DC, type and result, a
 * spell-resistance roll and effect modifiers. The value -1 marks no duration or no save. Durations
 * are turned into rounds through D20Rules by mode, and formatDuration and formatSave build display
 * text from that data.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.game.effect.EffectModifiers;

import java.io.Serializable;

public final class SpellEffectTemplate implements Serializable {
	public static final int NO_DURATION = -1;
	public static final int NO_SAVE = -1;

	private String name;
	private int duration;
	/**
	 * Only "instant" and "infinite" are tested here. Any other mode goes to D20Rules for
	 * conversion. The full constructor sets "instant", and the no-argument one leaves null.
	 */
	public String _durationMode;
	private int saveDC;
	private byte saveType;
	private String saveResult;
	private short spellResistanceRoll;

	private EffectModifiers effectModifiers;

	public SpellEffectTemplate(String name, int duration, int saveDC, byte saveType, String saveResult, EffectModifiers mod) {
		this.name = name;
		// Accepts NO_DURATION or any value of 1 or more, so 0 or -5 throw. setDuration does no
		// such check.
		if (duration != NO_DURATION && duration < 1)
			throw new IllegalArgumentException("Duration must start > 0");
		this.duration = duration;
		this._durationMode = "instant";
		this.saveDC = saveDC;
		this.saveType = saveType;
		this.saveResult = saveResult;
		this.effectModifiers = mod;
	}

	public static SpellEffectTemplate buildDefault() {
		return new SpellEffectTemplate("?", NO_DURATION, NO_SAVE, (byte) 0, "?", new EffectModifiers());
	}

	public String getName() {
		return name;
	}

	/**
	 * A null or unknown mode counts as having a duration.
	 */
	public boolean hasDuration() {
		return (!isInstant() && !isInfinite());
	}

	public int getDuration() {
		return duration;
	}

	public boolean isInstant() {
		return "instant".equals(this._durationMode);
	}

	public boolean isInfinite() {
		return "infinite".equals(this._durationMode);
	}

	/**
	 * NO_DURATION is checked first, so -1 is returned even in infinite mode. Infinite maps to
	 * Integer.MAX_VALUE. Instant mode is not special-cased and goes to the converter with its
	 * duration.
	 */
	public int accessDurationInRounds() {
		if (this.duration == NO_DURATION)
			return NO_DURATION;
		else if ("infinite".equals(_durationMode))
			return Integer.MAX_VALUE;
		else
			return D20Rules.Duration.convertToRounds(this.duration, this._durationMode);
	}

	public boolean hasSavingThrow() {
		return saveDC != NO_SAVE;
	}

	public int getSaveDC() {
		return saveDC;
	}

	public byte getSaveType() {
		return saveType;
	}

	public String getSaveResult() {
		return saveResult;
	}

	public EffectModifiers getEffectModifiers() {
		return this.effectModifiers;
	}

	public short getSpellResistanceRoll() {
		return this.spellResistanceRoll;
	}

	public void setEffectModifiers(EffectModifiers effectModifiers) {
		this.effectModifiers = effectModifiers;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSaveDC(int saveDC) {
		this.saveDC = saveDC;
	}

	public void setSaveResult(String saveResult) {
		this.saveResult = saveResult;
	}

	public void setSaveType(byte saveType) {
		this.saveType = saveType;
	}

	public void setSpellResistanceRoll(short spellResistanceRoll) {
		this.spellResistanceRoll = spellResistanceRoll;
	}

	/**
	 * Leaves duration and saveDC at 0, so hasSavingThrow is true, and leaves name and mode null.
	 */
	public SpellEffectTemplate() {
	}

	public String getDurationMode() {
		return _durationMode;
	}

	public void setDurationMode(String durationMode) {
		this._durationMode = durationMode;
	}

	/**
	 * Gets the duration displayable for the effect.
	 *
	 * @return Duration
	 */
	public String formatDuration() {
		return D20Rules.Duration.formatRounds(accessDurationInRounds());
	}

	/**
	 * Builds "DC ", the DC, the save type's name and the result, each separated by a space, so DC
	 * 15 gives "DC 15 " followed by those names. hasSavingThrow is not checked, so NO_SAVE shows
	 * "DC -1".
	 */
	public String formatSave() {
		StringBuffer text = new StringBuffer("DC ");
		text.append(this.saveDC).append(' ').append(D20Rules.Save.getName(this.saveType));
		text.append(' ').append(this.saveResult);
		return text.toString();
	}
}
