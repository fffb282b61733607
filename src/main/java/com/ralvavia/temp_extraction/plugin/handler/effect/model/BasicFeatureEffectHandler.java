package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.HashSet;
import java.util.Set;

/**
 * A handler that says in sets what it is for: the game systems, feature types, modified targets
 * and groups of them, each set holding names or "ALL".
 */
public abstract class BasicFeatureEffectHandler implements FeatureEffectHandler {
	public static final String ALL = "ALL";

	protected AbstractApp app;
	protected String key;
	protected HandlerType handlerType;
	protected final Set<String> compatibleGameSystems = new HashSet<String>();
	protected final Set<String> compatibleFeatureTypes = new HashSet<String>();
	protected final Set<String> compatibleModifyTargets = new HashSet<String>();
	protected final Set<String> compatibleModifyGroups = new HashSet<String>();

	@Override
	public void init(AbstractApp app) {
		this.app = app;
	}

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public HandlerType getHandlerType() {
		return this.handlerType;
	}

	/**
	 * The feature's type and the caster's game system must be among the handler's; a caster not
	 * in play has none.
	 */
	@Override
	public boolean isCompatible(FeatureBehaviorInProgress inProgress) {
		String featureType = inProgress.getBehavior().getType();
		AbstractCreatureInPlay caster = this.app.accessCreature(inProgress.getCasterUIN());
		String gameSystem = null == caster ? null : caster.getTemplate().getGameSystem();
		return matches(this.compatibleFeatureTypes, featureType) && matches(this.compatibleGameSystems, gameSystem);
	}

	private static boolean matches(Set<String> compatible, String name) {
		return compatible.contains(ALL) || compatible.contains(name);
	}

	@Override
	public void afterFirstExecution(FeatureBehaviorInProgress inProgress) {
	}
}
