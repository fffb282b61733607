/*
 * Describes one special ability identified by its name, with a spell effect, a targeting code and
 * a use budget. The Uses code decides whether uses are counted: use decrements usesRemain except
 * at will, hasUseLeft checks it, and reset refills it from usesTotal. The name drives equals and
 * hashCode, and also the case-insensitive ordering used when abilities are sorted.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

public final class SpecialAbility extends FeatureTrigger {
	/**
	 * The value the class had before it became a feature trigger, so that stored abilities still
	 * read.
	 */
	private static final long serialVersionUID = 1961562038123719324L;
	public static final String SPONTANEOUS_ABILITY = "spontaneous ability";
	private String name;
	private SpellEffectTemplate effect;
	private short usesRemain, usesTotal, useMode, targetMode;

	public static class Targets {
		public static final byte NONE = 0;
		public static final byte SELF = 1;
		public static final byte MANUAL = 2;
		public static final byte TEMPLATE = 3;
	}

	/**
	 * NAMES is indexed by the use code, so codes 0 to 3 line up with its entries and formatUseMode
	 * works only for those codes.
	 */
	public static class Uses {
		public static final byte AT_WILL = 0;
		public static final byte PER_DAY = 1;
		public static final byte PER_INIT = 2;
		public static final byte CHARGE = 3;
		public static final String[] NAMES = { "At Will", "Per Day", "Per Init", "Charge" };
	}

	public SpecialAbility() {
		this("New Ability");
	}

	/**
	 * A new ability allows one use, is usable at will, has no target and carries a default effect.
	 */
	public SpecialAbility(String abilityName) {
		this.name = abilityName;
		this.effect = SpellEffectTemplate.buildDefault();
		this.usesRemain = 1;
		this.usesTotal = 1;
		this.useMode = Uses.AT_WILL;
		this.targetMode = Targets.NONE;
	}

	public SpecialAbility(SpellBeingCast core) {
		this(core.accessSpell().accessName());
	}

	public boolean hasUseLeft() {
		return useMode == Uses.AT_WILL || usesRemain > 0;
	}

	public void use() {
		if (useMode != Uses.AT_WILL)
			usesRemain--;
	}

	public void reset() {
		usesRemain = usesTotal;
	}

	public SpellEffectTemplate getEffect() {
		return effect;
	}

	public String getName() {
		return name;
	}

	public short getTargetMode() {
		return targetMode;
	}

	public short getUseMode() {
		return useMode;
	}

	public short getUsesRemain() {
		return usesRemain;
	}

	public short getUsesTotal() {
		return usesTotal;
	}

	public void setEffect(SpellEffectTemplate effect) {
		this.effect = effect;
	}

	/**
	 * Keeping the name non-null matters because equals, hashCode and compareTo all call methods on
	 * it.
	 */
	public void setName(String name) {
		this.name = name;
		if (null == this.name)
			this.name = "?";
	}

	public void setTargetMode(short targetMode) {
		this.targetMode = targetMode;
	}

	public void setUseMode(short useMode) {
		this.useMode = useMode;
	}

	public void setUsesRemain(short usesRemain) {
		this.usesRemain = usesRemain;
	}

	public void setUsesTotal(short usesTotal) {
		this.usesTotal = usesTotal;
	}

	@Override
	public boolean equals(Object o) {
		// Equal names make equal abilities. An ability also equals a String holding its name,
		// though the String does not equal the ability back.
		if (o instanceof SpecialAbility) {
			return this.name.equals(((SpecialAbility) o).name);
		}
		if (o instanceof String)
			return this.name.equals(o);
		return false;
	}

	/**
	 * The hash follows the name, so an ability renamed while inside a hash-based collection is
	 * still filed under its old hash.
	 */
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public int compareTo(FeatureTrigger o) {
		// The comparison ignores case, unlike equals, and any other trigger type compares as equal
		// in order.
		if (o instanceof SpecialAbility) {
			return this.name.compareToIgnoreCase(((SpecialAbility) o).name);
		}
		return 0;
	}

	@Override
	public String toString() {
		// Example: a per-day ability named Rage with 2 of 3 uses left prints Rage (2/3); an
		// at-will ability prints just its name.
		StringBuffer buf = new StringBuffer(this.name);
		if (useMode != Uses.AT_WILL) {
			buf.append(" (").append(this.formatUses()).append(')');
		}
		return new String(buf);
	}

	public String formatUses() {
		if (this.useMode == Uses.AT_WILL)
			return "∞";

		StringBuffer usesFormat = new StringBuffer();

		usesFormat.append(this.usesRemain);
		usesFormat.append('/');
		usesFormat.append(this.usesTotal);

		return usesFormat.toString();
	}

	public String formatUseMode() {
		return Uses.NAMES[useMode];
	}

	public String formatTooltip() {
		return this.name;
	}

	/**
	 * Appends the effect's duration, save and modifier text directly after toString, with no
	 * separators added here.
	 */
	public String toFullDescription(AbstractApp<?> app) {
		StringBuilder desc = new StringBuilder(toString());
		desc.append(effect.formatDuration());
		desc.append(effect.formatSave());
		desc.append(new EffectModifiersFormatter(effect.getEffectModifiers()).formatEffectModifiers(app));
		return desc.toString();
	}
}
