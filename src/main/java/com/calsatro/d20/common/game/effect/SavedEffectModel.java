/*
 * Pairs a display name with a spell effect template. The deprecated modifiers field stays null:
 * the named constructor sets it to null, and setModifiers writes incoming values into the template
 * instead.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.game.spell.SpellEffectTemplate;

public class SavedEffectModel {

	private String name;
	@Deprecated
	private EffectModifiers modifiers;
	private SpellEffectTemplate effect;

	public SavedEffectModel(String name, SpellEffectTemplate effect) {
		this.name = name;
		this.modifiers = null;
		this.effect = effect;
	}

	@Override
	public String toString() {
		return "Effect " + this.name;
	}

	/**
	 * Leaves the name null and starts from the template returned by buildDefault.
	 */
	@Deprecated
	public SavedEffectModel() {
		this.effect = SpellEffectTemplate.buildDefault();
	}

	@Deprecated
	public EffectModifiers getModifiers() {
		return modifiers;
	}

	public String getName() {
		return name;
	}

	@Deprecated
	public void setModifiers(EffectModifiers modifiers) {
		// A null argument is ignored; a non-null one is written into the current template, so
		// effect must be set before this is called.
		if (null != modifiers) {
			this.effect.setEffectModifiers(modifiers);
			this.modifiers = null;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public SpellEffectTemplate getEffect() {
		return effect;
	}

	public void setEffect(SpellEffectTemplate effect) {
		this.effect = effect;
	}
}
