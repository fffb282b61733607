/*
 * Carries one use of an ability while it is being carried out: who acts, under what true and shown
 * names, with which verb, effect, targets, cast spell and owner. Targets are stored as a
 * Target_MultipleCreatureInPlay and turned back into creatures against an app when read.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;

import java.io.Serializable;
import java.util.List;

public final class SpecialAbilityInProgress implements Serializable {
	private long actorUIN;
	private String trueName, displayName, actionWord;
	private SpellEffectTemplate effect;
	private Target_MultipleCreatureInPlay targets;
	private SpellBeingCast spellBeingCast;
	private String owner;

	public SpecialAbilityInProgress(long uin, String name, String verb, SpellEffectTemplate effect, final String owner) {
		this.actorUIN = uin;
		this.trueName = name;
		// The display name starts equal to the true name and can be changed later, while toString
		// keeps using the true name.
		this.displayName = name;
		this.actionWord = verb;
		this.effect = effect;
		this.owner = owner;
		this.targets = null;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public long getActorUIN() {
		return actorUIN;
	}

	public String getTrueName() {
		return this.trueName;
	}

	public void setDisplayName(String text) {
		this.displayName = text;
	}

	public SpellEffectTemplate getEffect() {
		return effect;
	}

	public void setEffect(SpellEffectTemplate template) {
		effect = template;
	}

	public boolean hasTargets() {
		return null != this.targets;
	}

	public void assignTargets(final List targets) {
		// Null and empty lists both clear the targets, so hasTargets is false after either.
		if (null == targets || targets.isEmpty())
			this.targets = null;
		else
			this.targets = new Target_MultipleCreatureInPlay(targets);
	}

	public AbstractCreatureInPlay[] accessTargets(final AbstractApp app) {
		// Call hasTargets first, because reading targets that were never assigned throws.
		if (null == this.targets)
			throw new UnsupportedOperationException("access not supported for null _targets");

		return this.targets.accessTargets(app);
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getActionWord() {
		return this.actionWord;
	}

	public SpellBeingCast getSpellBeingCast() {
		return this.spellBeingCast;
	}

	public void setSpellBeingCast(SpellBeingCast cast) {
		this.spellBeingCast = cast;
	}

	/**
	 * Example: the action word casts and the true name Fireball give casts Fireball.
	 */
	public String toString() {
		return this.actionWord + " " + this.trueName;
	}
}
