/*
 * Builds the attack section of an effect editor, titled "Attack", with one value editor per attack
 * modifier. declareVCs and conformTo both take modifiers from buildModifiers, so editor i stays
 * paired with to-hit, damage or grapple in that order.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.game.effect.EffectModifierAttack;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;

public class CreateEffectView_AttackModifiers extends CreateEffectView_AbstractModifiers {
	public String formatName() {
		return "Attack";
	}

	/**
	 * Yields exactly three editors, one wrapping each modifier.
	 */
	protected EffectScoreModifierVC[] declareVCs(EffectModifiers modifiers) {
		EffectScoreModifier[] bases = buildModifiers(modifiers.getAttackModifiers());
		EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[bases.length];
		for (int i = 0; i < vcs.length; i++) {
			vcs[i] = new EffectScoreModifierVC(bases[i]);
		}
		return vcs;
	}

	protected String[] declareNames() {
		// Order must match buildModifiers: to hit, damage, grapple.
		return new String[] { "To hit", "Damage", " Grapple" };
	}

	/**
	 * This index order decides which editor gets which label and which modifier conformTo pushes
	 * into it.
	 */
	private static EffectScoreModifier[] buildModifiers(EffectModifierAttack attackSet) {
		return new EffectScoreModifier[] { attackSet.getToHitModifier(), attackSet.getDamageModifier(), attackSet.getGrappleModifier() };
	}

	public void conformTo(EffectModifiers modifiers) {
		EffectScoreModifier[] attackModifiers = buildModifiers(modifiers.getAttackModifiers());
		// Updates existing editors in place; _vcs must hold at most three entries or this reads
		// past the modifier array.
		for (int i = 0; i < this._vcs.length; i++)
			this._vcs[i].conformTo(attackModifiers[i]);
	}
}
