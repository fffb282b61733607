/*
 * Immutable-by-name, serializable record of an effect on a creature: a name, a count of remaining
 * rounds (where Integer.MAX_VALUE means unlimited), and replaceable modifiers. Static helpers
 * format any GenericEffectModel as detail text or as an HTML tooltip.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.lf.HTMLTooltip;

import java.io.Serializable;

public class PublicEffectInPlay implements GenericEffectModel, Serializable {
	/**
	 * Sentinel value for roundsRemaining; isUnlimited compares against it exactly.
	 */
	public static final int UNLIMITED = Integer.MAX_VALUE;

	public PublicEffectInPlay(String name, int roundsRemaining, EffectModifiers modifiers) {
		this.name = name;
		this.roundsRemaining = roundsRemaining;
		this.effectModifiers = modifiers;
	}

	private final String name;

	private final int roundsRemaining;

	private EffectModifiers effectModifiers;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getRoundsRemaining() {
		return roundsRemaining;
	}

	@Override
	public boolean isUnlimited() {
		return (roundsRemaining == UNLIMITED);
	}

	/**
	 * Renders as the name followed by the rounds text in parentheses, for example "Bless (…)",
	 * with the wording chosen by D20LF.
	 */
	@Override
	public String toString() {
		return this.name + " (" + D20LF.formatRoundsRemaining(isUnlimited(), this.roundsRemaining) + ")";
	}

	@Override
	public EffectModifiers getEffectModifiers() {
		return effectModifiers;
	}

	public void setEffectModifiers(EffectModifiers effectModifiers) {
		this.effectModifiers = effectModifiers;
	}

	@Override
	public String formatDetail(AbstractApp app) {
		return formatEffectModifiers(app, this);
	}

	/**
	 * Static so that other GenericEffectModel implementations can share the same modifier
	 * formatting.
	 */
	public static String formatEffectModifiers(AbstractApp app, GenericEffectModel gem) {
		return new EffectModifiersFormatter(gem.getEffectModifiers()).formatEffectModifiers(app);
	}

	/**
	 * Builds a tooltip with the name in bold, then a line break, then the longhand rounds text.
	 */
	public static String formatHTMLTooltip(AbstractApp app, GenericEffectModel gem) {
		HTMLTooltip ht = new HTMLTooltip();

		ht.bold(gem.getName());
		ht.br();
		ht.append(D20LF.formatRoundsRemainingLonghand(gem.isUnlimited(), gem.getRoundsRemaining()));

		return ht.conclude();
	}
}
