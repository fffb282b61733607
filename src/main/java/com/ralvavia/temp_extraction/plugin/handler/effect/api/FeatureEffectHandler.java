package com.ralvavia.temp_extraction.plugin.handler.effect.api;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.d20.common.AbstractApp;

/**
 * A part of the feature engine that the EffectHandlerLauncher runs when a feature is used. A
 * usage handler acts on the use itself (a pool's charges), once the feature has first run.
 */
public interface FeatureEffectHandler {

	enum HandlerType {
		USAGE
	}

	void init(AbstractApp app);

	/**
	 * The name it is known by, for instance "POOL_COUNTER".
	 */
	String getKey();

	HandlerType getHandlerType();

	/**
	 * Whether it handles the features of the behavior in progress.
	 */
	boolean isCompatible(FeatureBehaviorInProgress inProgress);

	/**
	 * Called once the feature in progress has been applied for the first time.
	 */
	void afterFirstExecution(FeatureBehaviorInProgress inProgress);
}
