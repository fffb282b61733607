package com.ralvavia.temp_extraction.plugin.feature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.ChildFeatureData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A feature behavior being used by a caster: its own copy of the behavior, one effect in progress
 * per effect of it, the targets (the initial ones, and those a trigger of a lasting behavior
 * falls on), the pool it is used from, the map templates it placed and what its effects do to
 * each target (keyed by UIN).
 */
public class FeatureBehaviorInProgress implements Serializable {
	private static final long serialVersionUID = -2996620811327547042L;

	private final String id = UUID.randomUUID().toString();
	private final Long casterUIN;
	private final String name;
	private final FeatureBehavior behavior;
	private final String owner;
	private final List<FeatureEffectInProgress> effectInProgresses = new ArrayList<FeatureEffectInProgress>();
	private String displayName;
	private final List<Long> targetsUINS = new ArrayList<Long>();
	private final Map<FeatureEffectTrigger, List<Long>> triggeredTargets = new EnumMap<FeatureEffectTrigger, List<Long>>(FeatureEffectTrigger.class);
	private final Map<Long, CreaturesFeatureImpactData> impactDataMap = new HashMap<Long, CreaturesFeatureImpactData>();
	private List<MapTemplate> templates = new ArrayList<MapTemplate>();
	private Pool sourcePool;
	private String parentTriggerId;
	private boolean equipped;
	private ChildFeatureData childFeatureData;
	private Integer calculatedDuration;

	/**
	 * @param owner the role of the app it is used in
	 */
	public FeatureBehaviorInProgress(Long casterUIN, String name, FeatureBehavior behavior, String owner) {
		this.casterUIN = casterUIN;
		this.name = name;
		this.displayName = name;
		this.behavior = behavior;
		this.owner = owner;
		for (FeatureEffect effect : behavior.getEffects())
			this.effectInProgresses.add(new FeatureEffectInProgress(this, effect));
	}

	public String getId() {
		return this.id;
	}

	public Long getCasterUIN() {
		return this.casterUIN;
	}

	public String getName() {
		return this.name;
	}

	public String getOwner() {
		return this.owner;
	}

	public FeatureBehavior getBehavior() {
		return this.behavior;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getActionWord() {
		return this.behavior.getFeatureUsage().getActionWord();
	}

	/**
	 * The usage's description, or the effects' descriptions; full gives every effect's in full.
	 */
	public String getEffectDescription(boolean full) {
		String usage = this.behavior.getFeatureUsage().getDescription();
		if (!full && null != usage && !usage.isEmpty())
			return usage;
		StringBuilder text = new StringBuilder();
		for (FeatureEffectInProgress effect : this.effectInProgresses) {
			if (text.length() > 0)
				text.append(full ? "\n" : "; ");
			text.append(effect.getEffect().getFullDescription(full));
		}
		return text.toString();
	}

	/**
	 * The live list.
	 */
	public List<FeatureEffectInProgress> getEffectInProgresses() {
		return this.effectInProgresses;
	}

	/**
	 * The first effect; a behavior without effects has a plain one that changes nothing.
	 */
	public FeatureEffectInProgress getEffectInProgress() {
		if (this.effectInProgresses.isEmpty())
			return new FeatureEffectInProgress(this, new FeatureEffect());
		return this.effectInProgresses.get(0);
	}

	public boolean hasTrigger(FeatureEffectTrigger trigger) {
		for (FeatureEffectInProgress effect : this.effectInProgresses)
			if (effect.getEffect().getTrigger() == trigger)
				return true;
		return false;
	}

	/**
	 * The live list of the initial targets' UINs.
	 */
	public List<Long> accessTargetsUINS() {
		return this.targetsUINS;
	}

	/**
	 * Adds the UINs to the initial targets, each once.
	 */
	public void assignTargetsUINS(List<Long> uins) {
		for (Long uin : uins)
			if (!this.targetsUINS.contains(uin))
				this.targetsUINS.add(uin);
	}

	/**
	 * Drops the initial and the triggered targets.
	 */
	public void clearTargets() {
		this.targetsUINS.clear();
		this.triggeredTargets.clear();
	}

	/**
	 * Whether there are initial targets, or with initialTargets false, targets for a trigger.
	 */
	public boolean hasTargets(boolean initialTargets) {
		if (initialTargets)
			return !this.targetsUINS.isEmpty();
		for (List<Long> targets : this.triggeredTargets.values())
			if (!targets.isEmpty())
				return true;
		return false;
	}

	/**
	 * The targets of the trigger's effects: those assigned for it, else the initial ones.
	 */
	public List<Long> accessTriggeredTargetsUINS(FeatureEffectTrigger trigger) {
		List<Long> targets = this.triggeredTargets.get(trigger);
		return null == targets ? this.targetsUINS : targets;
	}

	public void assignTriggeredTargets(List<AbstractCreatureInPlay> targets, FeatureEffectTrigger trigger) {
		List<Long> uins = new ArrayList<Long>();
		for (AbstractCreatureInPlay target : targets)
			uins.add(target.getUIN());
		this.triggeredTargets.put(trigger, uins);
	}

	/**
	 * The creatures in play among the initial targets.
	 */
	public Set<AbstractCreatureInPlay> accessTargets(AbstractApp app) {
		return resolve(this.targetsUINS, app);
	}

	/**
	 * The creatures in play among the targets assigned for any trigger; the initial targets when
	 * none are.
	 */
	public Set<AbstractCreatureInPlay> accessTriggeredTargets(AbstractApp app) {
		if (!hasTargets(false))
			return accessTargets(app);
		List<Long> uins = new ArrayList<Long>();
		for (List<Long> targets : this.triggeredTargets.values())
			uins.addAll(targets);
		return resolve(uins, app);
	}

	public Set<AbstractCreatureInPlay> accessTargets(boolean initialTargets, AbstractApp app) {
		return initialTargets ? accessTargets(app) : accessTriggeredTargets(app);
	}

	private static Set<AbstractCreatureInPlay> resolve(List<Long> uins, AbstractApp app) {
		Set<AbstractCreatureInPlay> creatures = new LinkedHashSet<AbstractCreatureInPlay>();
		for (Long uin : uins) {
			AbstractCreatureInPlay creature = app.accessCreature(uin);
			if (null != creature)
				creatures.add(creature);
		}
		return creatures;
	}

	/**
	 * What the effects do to each target, keyed by UIN; the live map.
	 */
	public Map<Long, CreaturesFeatureImpactData> getImpactDataMap() {
		return this.impactDataMap;
	}

	public List<MapTemplate> getTemplates() {
		return this.templates;
	}

	public void setTemplates(List<MapTemplate> templates) {
		this.templates = templates;
	}

	public Pool getSourcePool() {
		return this.sourcePool;
	}

	public void setSourcePool(Pool sourcePool) {
		this.sourcePool = sourcePool;
	}

	/**
	 * The id of the trait or item whose equipping applied the behavior, or null.
	 */
	public String getParentTriggerId() {
		return this.parentTriggerId;
	}

	public void setParentTriggerId(String parentTriggerId) {
		this.parentTriggerId = parentTriggerId;
	}

	public boolean isEquipped() {
		return this.equipped;
	}

	public void setEquipped(boolean equipped) {
		this.equipped = equipped;
	}

	public ChildFeatureData getChildFeatureData() {
		return this.childFeatureData;
	}

	public void setChildFeatureData(ChildFeatureData childFeatureData) {
		this.childFeatureData = childFeatureData;
	}

	/**
	 * The duration in rounds worked out beforehand, or null.
	 */
	public Integer getCalculatedDuration() {
		return this.calculatedDuration;
	}

	public void setCalculatedDuration(Integer calculatedDuration) {
		this.calculatedDuration = calculatedDuration;
	}

	/**
	 * The duration worked out beforehand, else the usage's duration in rounds.
	 */
	public int getRoundsRemaining() {
		if (null != this.calculatedDuration)
			return this.calculatedDuration.intValue();
		FeatureUsage usage = this.behavior.getFeatureUsage();
		return FeatureUsage.accessDurationInRounds(usage.getDuration().getValue(), usage.getDurationMode());
	}
}
