/*
 * Describes one cast in progress: the class name it is cast through, the spell, optional metadata,
 * the caster's UIN and an optional decision id. The caster is resolved through a provider built
 * from the UIN. That provider is transient, so assignCaster and then assignCreatureProvider_Caster
 * must run before accessCaster or accessSpellcasting, and again after deserialization. The class
 * name chooses which spellcasting capability applies.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.Provider_AbstractCreatureInPlay;
import com.calsatro.d20.common.game.Provider_CreatureByUIN;
import com.calsatro.d20.common.init.GenericInitModel;
import com.lorbenix.common.exception.ObjectNotFoundException;

import java.io.Serializable;

public final class SpellBeingCast implements Serializable {
	private final String creatureClass;

	private final GenericSpell spell;
	private final Object metadata;
	private long casterUin;
	/**
	 * Zero means no decision id is set, so an id of 0 cannot be told apart from none.
	 */
	private long decisionId;

	/**
	 * Not serialized. It stays null until assignCreatureProvider_Caster runs.
	 */
	private transient Provider_AbstractCreatureInPlay casterProvider;

	public SpellBeingCast(String creatureClass, GenericSpell spell) {
		this(creatureClass, spell, null);
	}

	public SpellBeingCast(String creatureClass, GenericSpell spell, Object metadata) {
		this.creatureClass = creatureClass;
		this.spell = spell;
		this.metadata = metadata;
	}

	public void assignDecisionID(long decisionID) {
		this.decisionId = decisionID;
	}

	public long accessDecisionID() {
		return this.decisionId;
	}

	public boolean hasDecisionID() {
		return decisionId != 0;
	}

	public void removeDecisionID() {
		this.decisionId = 0;
	}

	public void assignCaster(long casterUIN) {
		this.casterUin = casterUIN;
	}

	/**
	 * Captures the UIN current at call time. A later assignCaster has no effect until this runs
	 * again.
	 */
	public void assignCreatureProvider_Caster() {
		this.casterProvider = new Provider_CreatureByUIN(this.casterUin);
	}

	public AbstractCreatureInPlay accessCaster(GenericInitModel init) {
		return this.casterProvider.provideCreature(init);
	}

	public String accessCreatureClass() {
		return creatureClass;
	}

	public GenericSpell accessSpell() {
		return spell;
	}

	public Object accessMetadata() {
		return metadata;
	}

	/**
	 * The text begins with a space and names no caster. For example, a spell named Light gives "
	 * casts Light".
	 */
	public String resolveCastingMessage() {
		StringBuffer msg = new StringBuffer(" casts ");
		msg.append(this.spell.accessName());
		return msg.toString();
	}

	public CreatureCapability_SpellCaster accessSpellcasting(GenericInitModel init) throws ObjectNotFoundException {
		CreatureTemplate creature = accessCaster(init).getTemplate();

		// A null class or "Freeform" uses the creature's freeform casting. Any other name is
		// looked up among the creature's classes, which may throw ObjectNotFoundException.
		if (null == this.creatureClass || "Freeform".equals(this.creatureClass))
			return creature.getFreeformCasting();
		return creature.getClasses().accessClass(this.creatureClass).getSpellcasting();
	}

	@Override
	public String toString() {
		return "Casting " + this.spell.toString();
	}
}
