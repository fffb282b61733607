/*
 * Game-master-side feature manager: it hands the calculation, application, triggering and
 * cancelling of feature behaviors to the inherited handlerLauncher, then shows the results on the
 * DM side. The presentation steps are HP-delta animations, sounds, condition explanations,
 * game-log entries, population-panel refreshes and a game broadcast. A normal cast runs calculate
 * before executeFeature; silentApplyFeature chains the same two steps but skips every presentation
 * step.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.SwingSafe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeatureBehaviorManager_DM extends AbstractFeatureBehaviorManager {

	public FeatureBehaviorManager_DM(final AbstractApp app) {
		super(app);
	}

	/**
	 * Calculation and application run as one unit inside a single SwingSafe.runSafeWait call, and
	 * the applied behavior is not registered with addEffect.
	 */
	@Override
	public void silentApplyFeature(final FeatureBehaviorInProgress featureBehaviorInProgress) {
		SwingSafe.runSafeWait(() -> {
			calculate(featureBehaviorInProgress);
			executeSilent(featureBehaviorInProgress);
		});
	}

	/**
	 * Every DM-specific call goes through this cast, so the app passed to the constructor must be
	 * a DM or these methods throw ClassCastException.
	 */
	private DM accessDM() {
		return (DM) abstractApp;
	}


	@Override
	public void executeTriggeredFeature(final FeatureBehaviorInProgress featureBehaviorInProgress, FeatureEffectTrigger featureEffectTrigger, boolean initialTargets, TriggerDelayType delayType) {
		// The caller's initialTargets flag is passed only to the trigger; the report below is
		// always built with false.
		handlerLauncher.applyTrigger(featureBehaviorInProgress, featureEffectTrigger, initialTargets, delayType);
		logTheCarnage(featureBehaviorInProgress, false);
	}

	@Override
	public void forceCreatureRecalculation(AbstractCreatureInPlay creatureInPlay) {
		// Unlike runCancelByCondition, this does not refresh the population panel afterwards.
		handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
	}


	/**
	 * In addition to super's behavior:
	 * - update population panel.
	 */
	@Override
	public void cancelSilent(AbstractCreatureInPlay creatureModel, final AppliedFeatureBehavior appliedFeatureBehavior) {
	    // The superclass cancel runs first, so the panel refresh sees the creature without the
	    // cancelled behavior.
	    super.cancelSilent(creatureModel, appliedFeatureBehavior);
		accessDM().accessGameNative().notifyPopulationChanged();
	}



	@Override
	public void executeFeature(FeatureBehaviorInProgress featureBehaviorInProgress) {
		// The returned applied behavior is kept only for non-instant usages; registering it with
		// the game native lets it outlast this call, while instant features leave only their
		// immediate deltas.
		AppliedFeatureBehavior appliedFeatureBehavior = handlerLauncher.apply(featureBehaviorInProgress);

		if (!featureBehaviorInProgress.getBehavior().getFeatureUsage().isInstant()) {
			accessDM().accessGameNative().addEffect(appliedFeatureBehavior);
		}

		for (AbstractCreatureInPlay target : featureBehaviorInProgress.accessTargets(abstractApp)){
			accessDM().explainCreatureCondition(target);
			CreaturesFeatureImpactData impactData = featureBehaviorInProgress.getImpactDataMap().get(target.getUIN());
			// The animation needs both a non-zero HP delta and an "HP" key in the feature's effect
			// deltas, and the sign is flipped, so an hpDelta of 5 plays as -5.
			if (impactData.getHpDelta() != 0 && impactData.getEffectsDeltaFromFeature().containsKey("HP"))
				MapAnimationFactory.playHPDelta(accessDM(),
						target.getUIN(),
						-impactData.getHpDelta());
		}
		// Templates are cleaned up after the targets are processed, so the targets are read while
		// the templates are still on the map.
		removeTemplateIfNotUseDuration(featureBehaviorInProgress);

		if (featureBehaviorInProgress.getEffectInProgress().isHealing())
			accessDM().playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE);
		else
			accessDM().playSoundOnGMandPCs(D20Sound.ID.CAST_SPELL);

		// The report runs last, after effect registration, template cleanup and the cast or heal
		// sound.
		logTheCarnage(featureBehaviorInProgress, true);
	}

	/**
	 * Unlike executeFeature, the applied result is dropped and never added to the game native's
	 * effects.
	 */
	private void executeSilent(FeatureBehaviorInProgress featureBehaviorInProgress) {
		handlerLauncher.apply(featureBehaviorInProgress);
	}

	private void removeTemplateIfNotUseDuration(FeatureBehaviorInProgress featureBehaviorInProgress) {
		if (featureBehaviorInProgress.getBehavior().getFeatureUsage().isTemplate()) {
			MapInstrument_Template commands = new MapInstrument_Template(accessDM(), accessDM().getTemplateCommands());
			// Each template is deleted if the usage is instant or the template does not use a
			// duration, so for a non-instant feature only duration-based templates stay on the
			// map.
			for (MapTemplate template : featureBehaviorInProgress.getTemplates())
				if (featureBehaviorInProgress.getBehavior().getFeatureUsage().isInstant() || !template.isUseDuration())
					commands.accessCommands().deleteTemplate(template);
		}
	}


	@Override
	public void calculate(FeatureBehaviorInProgress featureBehaviorInProgress) {
		handlerLauncher.calculateBeforeApply(featureBehaviorInProgress);
	}

	@Override
	public void recalculate(FeatureBehaviorInProgress featureBehaviorInProgress) {
		handlerLauncher.recalculateBeforeApply(featureBehaviorInProgress);
		// Unlike calculate, both recalculate variants refresh the population panel because
		// existing values may have changed.
		accessDM().accessGameNative().notifyPopulationChanged();
	}

	@Override
	public void recalculate(FeatureBehaviorInProgress featureBehaviorInProgress, AbstractCreatureInPlay creatureInPlay) {
		handlerLauncher.recalculateBeforeApply(featureBehaviorInProgress, creatureInPlay);
		accessDM().accessGameNative().notifyPopulationChanged();
	}

	/**
	 * Only creatures whose HP delta is non-zero are collected. Each one gets an animation, its
	 * condition explanation and, for non-healing effects, its own damage sound, so three damaged
	 * creatures play the sound three times.
	 */
	private void logTheCarnage(FeatureBehaviorInProgress featureBehaviorInProgress, boolean initialTargets){
		// HP is standard
		List<AbstractCreatureInPlay> affected = new ArrayList<>();
		Map<Long, CreaturesFeatureImpactData> dataSet = featureBehaviorInProgress.getImpactDataMap();
		for (Map.Entry<Long, CreaturesFeatureImpactData> next : dataSet.entrySet()) {
			if (next.getValue().getHpDelta() != 0) {
				AbstractCreatureInPlay creature = accessDM().accessCreature(next.getKey());
				affected.add(creature);
				MapAnimationFactory.playHPDelta(accessDM(),
						creature.getUIN(),
						-next.getValue().getHpDelta());
				if (!featureBehaviorInProgress.getEffectInProgress().isHealing())
					accessDM().playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE);
				accessDM().explainCreatureCondition(creature);
			}
		}

		// The game-log entry needs both showRolls and the usage's action-word flag; the affected
		// list may be empty.
		if (accessDM().showRolls() && featureBehaviorInProgress.getBehavior().getFeatureUsage().getUseActionWord())
			accessDM().addToGameLog(GameLogTokenFactory.buildAppliedFeatureEffect(accessDM(), featureBehaviorInProgress, affected));

		// The panel refresh and broadcast run on every call, even when no creature's HP changed.
		accessDM().accessGameNative().notifyPopulationChanged();
		accessDM().broadcastGame();
	}

	public void runCancelByCondition(final TriggerCancelCondition cancelCondition, final FeatureBehaviorInProgress inProgress, final AbstractCreatureInPlay creatureInPlay ){
		handlerLauncher.runCancelByCondition(creatureInPlay, inProgress, cancelCondition);
		// After the cancel, the creature is recalculated so its values no longer include the
		// cancelled behavior, and only then is the panel refreshed.
		handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
		accessDM().accessGameNative().notifyPopulationChanged();
	}

}
