/*
 * Supplies the AC rows for the effect-modifier editor: seven fixed AC slots, preceded by any
 * custom defense slots the app reports. declareNames and buildModifiers build their arrays in the
 * same order, custom entries first and then Unnamed, Armor, Shield, Natural, Deflection, Luck,
 * Dodge. That shared order lets the base class's initialize loop pair label i with editor i.
 * conformTo reloads the existing editors in place from another modifier set, using the same order.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;

import java.awt.GridLayout;
import java.awt.LayoutManager;

public class CreateEffectView_ACModifiers extends CreateEffectView_AbstractModifiers {

	private AbstractApp app;

	public CreateEffectView_ACModifiers(AbstractApp app) {
		this.app = app;
	}

	@Override
	protected LayoutManager declareLayout(boolean wide, int itemQty) {
		// Unlike the base layout this ignores itemQty, giving four columns when wide and two
		// otherwise.
		if (wide) {
			return new GridLayout(0, 4, 8, 2);
		}
		return new GridLayout(0, 2, 8, 2);
	}

	@Override
	protected EffectScoreModifierVC[] declareVCs(EffectModifiers modifiers) {
		EffectScoreModifier[] bases = buildModifiers(this.app.accessCustomDefense(), modifiers.getACModifiers());
		EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[bases.length];
		for (int i = 0; i < bases.length; i++) {
			vcs[i] = new EffectScoreModifierVC(bases[i], false);
		}
		return vcs;
	}

	protected String[] declareNames() {
		// This order must match the defaults array in buildModifiers, or labels end up beside the
		// wrong values.
		String[] defaultNames = new String[] { "Unnamed", "Armor", "Shield", "Natural", "Deflection", "Luck", "Dodge" };
		String[] customNames = this.app.accessCustomDefense();
		if (null == customNames) {
			return defaultNames;
		}
		// With two custom names the result has nine entries: the custom names at 0 and 1, then the
		// seven defaults at 2 to 8.
		String[] names = new String[defaultNames.length + customNames.length];
		System.arraycopy(customNames, 0, names, 0, customNames.length);
		System.arraycopy(defaultNames, 0, names, customNames.length, defaultNames.length);
		return names;
	}

	public String formatName() {
		return "AC";
	}

	private static EffectScoreModifier[] buildModifiers(String[] customNames, EffectModifierAC acSet) {
		EffectScoreModifier[] defaults = new EffectScoreModifier[] { acSet.getUnnamedModifier(), acSet.getArmorModifier(), acSet.getShieldModifier(), acSet.getNaturalModifier(), acSet.getDeflectionModifier(), acSet.getLuckModifier(), acSet.getDodgeModifier() };
		if (null == customNames) {
			return defaults;
		}
		// Custom modifiers come from the AC set itself and are placed first; customNames is used
		// only to decide whether to add them and to size the array.
		EffectScoreModifier[] elements = new EffectScoreModifier[defaults.length + customNames.length];
		EffectScoreModifier[] customApp = acSet.getCustomModifier();
		System.arraycopy(customApp, 0, elements, 0, customApp.length);
		System.arraycopy(defaults, 0, elements, customApp.length, defaults.length);
		return elements;
	}

	public void conformTo(EffectModifiers modifiers) {
		EffectScoreModifier[] scores = buildModifiers(this.app.accessCustomDefense(), modifiers.getACModifiers());
		// Walks the editors built by initialize, so it must run after initialize; each editor gets
		// the score at the same index in the rebuilt array.
		for (int i = 0; i < this._vcs.length; i++) {
			this._vcs[i].conformTo(scores[i]);
		}
	}
}
