package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.AttackDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.ChildFeatureData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.ralvavia.temp_extraction.plugin.handler.EffectHandlerLauncher;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.lf.SwingSafe;
import com.calsatro.common.ObjectLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared flow for feature behaviors: look up a behavior, deep-clone it into a
 * FeatureBehaviorInProgress and hand that to a decision dialog or silent apply. Subclasses supply
 * execution and calculation.
 */
public abstract class AbstractFeatureBehaviorManager {
	protected AbstractApp abstractApp;
	protected EffectHandlerLauncher handlerLauncher;

	public AbstractFeatureBehaviorManager(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
		handlerLauncher = new EffectHandlerLauncher(abstractApp);
	}

	/**
	 * Makes a deep clone of {@link AppliedFeatureBehavior}; the clone is used for calculations only
	 * 
	 * @param appliedFeatureBehavior
	 * @param trigger
	 * @return
	 */
	private static AppliedFeatureBehavior makeClone(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger) {
		// Serialization clone, so nothing done to the result reaches the behavior still attached
		// to the creature.
		return (AppliedFeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(appliedFeatureBehavior);
	}

	public abstract void executeFeature(FeatureBehaviorInProgress inProgress);

	/**
	 * silently cancels every applied behavior of the creature that was applied by the given trigger
	 * 
	 * @param creatureModel  {@link AbstractCreatureInPlay} which need to be the sole target
	 * @param featureTrigger parent trigger of the behaviors to cancel
	 */
	public void runSilentCancelProcedure(AbstractCreatureInPlay creatureModel, FeatureTrigger featureTrigger) {
		// use list clone to avoid CME
		List<AppliedFeatureBehavior> quickCMEfix = (List<AppliedFeatureBehavior>) ObjectLibrary
				.deepCloneUsingSerialization((ArrayList) creatureModel.getAppliedFeatureBehaviorList());
		// The loop walks a deep copy, so the entries changed below are copies. cancelSilent still
		// removes the live entries because it matches by behavior id, not by identity.
		for (AppliedFeatureBehavior appliedFeatureBehavior : quickCMEfix) {
			// Behaviors with no parent trigger id are never cancelled here.
			if (appliedFeatureBehavior.getFeatureBehaviorInProgress().getParentTriggerId() != null
					&& appliedFeatureBehavior.getFeatureBehaviorInProgress().getParentTriggerId().equals(featureTrigger.getId())) {

				// Targets are narrowed to this creature alone so the OnCancel effects run by
				// cancelSilent hit only it.
				appliedFeatureBehavior.getFeatureBehaviorInProgress().clearTargets();
				appliedFeatureBehavior.getFeatureBehaviorInProgress().assignTargetsUINS(new ArrayList<Long>() {
					{
						add(creatureModel.getUIN());
					}
				});
				cancelSilent(creatureModel, appliedFeatureBehavior);
			}
		}
	}

	public boolean runApplySilentProcedure(AbstractCreatureInPlay creatureInPlay, FeatureTrigger featureTrigger) {

		// The contains check keeps the creature from being added to the passives list more than
		// once.
		if (!abstractApp.accessGame().getPassives().contains(creatureInPlay)) {
			// passive list contains creatures that have any on equip passive behavior
			abstractApp.accessGame().getPassives().add(creatureInPlay);
		}

		for (Pool source : featureTrigger.getPools()) {
			// Only ON_EQUIP pools are applied here; pools of other usage types are ignored.
			if (source.getUsageType().equals(PoolUsageTypes.ON_EQUIP)) {
				for (Feature feature : source.getFeatures()) {
					FeatureBehavior behavior = null;
					if (source.isFetchFeaturesFromLibrary()) {
						behavior = abstractApp.accessFeatureBehaviorLibrary().findBehaviorForFeature(feature);
					} else {
						behavior = creatureInPlay.getTemplate().getLocalBehaviorsContainer().findBehavoirForFeture(feature);
					}
					// A missing or disabled behavior falls back to a default carrying the pool's
					// feature, so every feature in the pool gets applied.
					if (behavior == null || !behavior.isEnabled()) {
						behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior();
						behavior.setFeature(feature);
					}

					// Duration changes below go to this clone, not to the library or template
					// behavior.
					FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(behavior);
					// Instant behaviors get the rules' infinite duration mode so they stay active
					// while equipped. If the rules lookup throws, the mode is left as "instant".
					if (toUse.getFeatureUsage().isInstant()) {
						String ifinite = "instant";
						try {
							ifinite = (String) Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
						} catch (Exception e1) {
						}
						toUse.getFeatureUsage().setDurationMode(ifinite);
					}
					FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(creatureInPlay.getUIN(), behavior.getName(), toUse, abstractApp.accessRole());

					inProgress.assignTargetsUINS(new ArrayList<Long>() {
						{
							add(creatureInPlay.getUIN());
						}
					});

					// runSilentCancelProcedure finds these behaviors again by this parent trigger
					// id, so it has to be set on every silently applied behavior.
					inProgress.setParentTriggerId(featureTrigger.getId());
					inProgress.setSourcePool(source);
					inProgress.setEquipped(true);
					abstractApp.accessFeatureBehaviorManager().silentApplyFeature(inProgress);
				}
			}
		}
		// Always returns false.
		return false;
	}

	/**
	 * applies Feature to game without Decision box so (SILENTLY)
	 * 
	 * @param inProgress
	 */
	public abstract void silentApplyFeature(FeatureBehaviorInProgress inProgress);

	/**
	 * invokes DecisionVC (for GM ReviewVC) to confirm application of Feature and setup targets
	 * 
	 * @param creatureInPlay caster of the Feature
	 * @param feature        related to the referenced behavior
	 * @param featureTrigger
	 * @param source         pool the Feature is used from
	 * @see #demandApplyFeatureDecision(FeatureBehaviorInProgress, boolean)
	 * @return <code>false</code> if the pool is exhausted and usage is stopped automatically
	 */
	public boolean demandApplyFeatureDecision(AbstractCreatureInPlay creatureInPlay, Feature feature, FeatureTrigger featureTrigger, Pool source) {

		FeatureBehavior behavior = null;
		if (source.isFetchFeaturesFromLibrary()) {
			behavior = abstractApp.accessFeatureBehaviorLibrary().findBehaviorForFeature(feature);
		} else {
			behavior = creatureInPlay.getTemplate().getLocalBehaviorsContainer().findBehavoirForFeture(feature);
		}
		if (behavior == null || !behavior.isEnabled()) {
			behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior();
			// Here the default gets a new Feature named after the trigger, not the passed feature.
			behavior.setFeature(new Feature(featureTrigger.getName()));
		}

		// "None" means no cast-as class: spell level is reset to 0 and the class is cleared. These
		// values are written onto the looked-up behavior itself; buildInProgress clones it only
		// afterwards.
		if (!source.getCastAsClass().equals("None")) {
			behavior.getFeatureUsage().getSpellDataHolder().setSpellcastingClassName(source.getCastAsClass());
			behavior.getFeatureUsage().getSpellDataHolder().setCastAs(true);
		} else {
			behavior.getFeatureUsage().getSpellDataHolder().setSpellLevel(0);
			behavior.getFeatureUsage().getSpellDataHolder().setSpellcastingClassName(null);
		}

		// Usage stops only when the pool cannot cover the feature and the autoStopFeatureUsage
		// preference is on. With the preference off, an exhausted pool still goes on to the
		// dialog.
		if (!source.canUseFeature(behavior.getFeature()) && abstractApp.accessPreferences().accessBoolean("autoStopFeatureUsage")) {
			D20LF.Dlg.showInfo(null, "Pool is exhausted!");
			return false;
		}

		// build IP
		FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, creatureInPlay.getUIN(), behavior, source);

		// demand apply Feature
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));
		return true;
	}

	/**
	 * invokes DecisionVC (for GM) to confirm application of Feature and setup targets
	 * 
	 * @param inProgress sole representative of behavior and related to source Feature, may contain targets
	 * @param review
	 * @return always <code>true</code>
	 * @see #demandApplyFeatureDecision(AbstractCreatureInPlay, Feature, FeatureTrigger, Pool)
	 */
	public boolean demandApplyFeatureDecision(FeatureBehaviorInProgress inProgress, boolean review) {
		// demand apply Feature
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, review));
		return true;
	}

	/**
	 * build entity behavior and pass it to {@link DecisionVC_ApplyFeature}
	 */
	public void createFeatureAsGm() {
		FeatureBehavior behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior("Feature");
		// UIN 0, which no creature in play has, stands as caster, and there is no source pool.
		FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, 0L, behavior, null);
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

	}

	/**
	 * prepared Bevior based on subjected {@link Feature} the sole job for all modifications is {@link #buildInProgress(AbstractApp, Long, FeatureBehavior, Pool)}
	 * 
	 * @param parent
	 * @param child
	 * @param settings
	 */
	public void runChildFeature(FeatureEffectInProgress parent, Feature child, FeatureToRunSettings settings) {

		// configure Behavior
		FeatureBehavior behavior = prepareBehavior(child);

		// build inProgress for DecisionVC
		FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, parent.getFeatureBehaviorInProgress().getCasterUIN(), behavior, null);
		// Passing the effect makes target and saving-throw inheritance come from that effect.
		processInheritanceSettings(parent.getFeatureBehaviorInProgress(), parent, settings, inProgress);
		// demand apply Feature DecisionVC
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));
	}

	/**
	 * prepared Bevior based on subjected {@link Feature} the sole job for all modifications is {@link #buildInProgress(AbstractApp, Long, FeatureBehavior, Pool)}
	 * 
	 * @param parent
	 * @param child
	 * @param settings
	 */
	public void runChildFeature(FeatureBehaviorInProgress parent, Feature child, FeatureToRunSettings settings) {

		// configure Behavior
		FeatureBehavior behavior = prepareBehavior(child);

		// build inProgress for DecisionVC
		FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, parent.getCasterUIN(), behavior, null);
		// With no effect, targets come from the parent's own list and saving-throw inheritance is
		// skipped.
		processInheritanceSettings(parent, null, settings, inProgress);

		// demand apply Feature DecisionVC
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));
	}

	/**
	 * search library, take first hit; if none is found or it is disabled a default FeatureBehavior is created
	 * 
	 * @param child
	 * @return
	 */
	private FeatureBehavior prepareBehavior(Feature child) {
		List<FeatureBehavior> behaviors = abstractApp.accessFeatureBehaviorLibrary().findBehaviorsForFeature(child);
		FeatureBehavior behavior;
		if (behaviors.isEmpty()) {
			/**
			 * build default behaviors for library
			 * **/
			behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior(child.getFeatureType());
			behavior.setFeature(child);
		} else {
			// Only the first match is used when the library returns several.
			behavior = behaviors.get(0);
		}

		if (!behavior.isEnabled()) {
			// A disabled match is replaced by a "Spell" default, whatever the child's feature
			// type.
			behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
			behavior.setFeature(child);
		}
		return behavior;
	}

	/**
	 * This method process Parent-Child settings
	 * 
	 * @param parent           parent behavior in progress
	 * @param effectInProgress source of for creating Child, may be <code>null</code>
	 * @param settings         source of parent-child Settings toggled on SpecialAbilitiesWizard
	 * @param inProgress       child that should obtain some data from parent
	 */
	private void processInheritanceSettings(FeatureBehaviorInProgress parent, FeatureEffectInProgress effectInProgress, FeatureToRunSettings settings,
			FeatureBehaviorInProgress inProgress) {

		ChildFeatureData childFeatureData;
		if (effectInProgress != null)
			childFeatureData = new ChildFeatureData(effectInProgress, settings);
		else
			childFeatureData = new ChildFeatureData(parent, settings);

		// Child data is attached even when settings is null.
		inProgress.setChildFeatureData(childFeatureData);

		// ----------- pass cost , pool , duration , parent targets , cost , level
		// data -----------
		if (settings != null) {
			if (settings.isUseParentTargets()) {
				if (effectInProgress != null)
					inProgress.assignTargetsUINS(effectInProgress.getTargetList());
				else
					inProgress.assignTargetsUINS(parent.accessTargetsUINS());
			}

			if (settings.isUseParentPoolSettings()) {
				inProgress.setSourcePool(parent.getSourcePool());
			}

			if (settings.isUseParentCost()) {
				// Cost is copied from the parent's feature onto the child's cloned feature.
				inProgress.getBehavior().getFeature().setCost(parent.getBehavior().getFeature().getCost());
				if (parent.getSourcePool() != null) {
					parent.getSourcePool().findCost(parent.getBehavior().getFeature());
				}
			}

			if (settings.isUseParentDuration()) {
				// inProgress is child
				AppliedFeatureBehavior parentApplied = abstractApp.accessGame().accessAppliedFeatureByInProgressId(parent.getId());
				// When no applied behavior is found for this id, duration comes from the parent's
				// remaining rounds. An instant parent passes no duration.
				if (parentApplied == null) {
					if (!parent.getBehavior().getFeatureUsage().isInstant()) {
						inProgress.getBehavior().getFeatureUsage().setDuration(parent.getRoundsRemaining());
						try {
							inProgress.getBehavior().getFeatureUsage().setDurationMode((String) Rules.getInstance().getFieldValue("Rules.Duration.ROUNDS"));
						} catch (Exception e) {
							// round (s)
							inProgress.getBehavior().getFeatureUsage().setDurationMode("round(s)");
						}
						inProgress.setCalculatedDuration(parent.getRoundsRemaining());
					}
				} else {
					// take the remaining duration of the applied behavior
					if (!parentApplied.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().isInstant()) {
						// Duration, mode and calculated duration are all taken from the applied
						// behavior, so the child ends with it.
						inProgress.getBehavior().getFeatureUsage().setDuration(parentApplied.getRoundsRemaining());
						inProgress.getBehavior().getFeatureUsage().setDurationMode(parentApplied.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getDurationMode());
						inProgress.setCalculatedDuration(parentApplied.getRoundsRemaining());
					}
				}
			}

			if (settings.isUseParentLevel()) {
				inProgress.getBehavior().getFeature().setLevel(parent.getBehavior().getFeature().getLevel());
			}

			if (settings.isDebitParentPool()) {
				// nothing
			}

			// Needs targets and an effect, so only the FeatureEffectInProgress overload of
			// runChildFeature can reach this block.
			if (settings.isUseParentSavingThrow() && inProgress.hasTargets(true) && effectInProgress != null) {
				// get from parent saving throw and effect Impact data
				inProgress.getBehavior().getFeatureUsage().setPrimarySave((SavingThrowDataHolder) ObjectLibrary
						.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getPrimarySave()));
				inProgress.getBehavior().getFeatureUsage().setSecondarySave((SavingThrowDataHolder) ObjectLibrary
						.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getSecondarySave()));
				inProgress.getBehavior().getFeatureUsage()
						.setAttackDataHolder((AttackDataHolder) ObjectLibrary.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getAttackDataHolder()));

				// Must run before the loop, which reads the child's impact map for every target.
				EffectHandlerLauncher.initImpactDataIfNotExist(inProgress, true);
				// assume InProgress is a child
				for (FeatureEffectInProgress newEffect : inProgress.getEffectInProgresses()) {
					// Every child effect is paired with every target. For example, 3 child effects
					// and 2 targets give 6 cloned entries.
					for (Long creatureInPlay : inProgress.accessTargetsUINS()) {

						// every child effect gets a copy of the parent effect's impact data
						CreatureImpactedEffect originalImpacterd = effectInProgress.getFeatureBehaviorInProgress().getImpactDataMap().get(creatureInPlay).getEffectsImpacted()
								.get(effectInProgress.getEffect().getProcessingId());
						CreatureImpactedEffect childImpactedEffect = (CreatureImpactedEffect) ObjectLibrary.deepCloneUsingSerialization(originalImpacterd);
						// The copy is marked as save already calculated and forced save-or-fail.
						childImpactedEffect.setSaveCalculationPerformed(true);
						childImpactedEffect.setForcedSaveOrFail(true);
						inProgress.getImpactDataMap().get(creatureInPlay).getEffectsImpacted().put(newEffect.getEffect().getProcessingId(), childImpactedEffect);
					}
				}
			}
		}

	}

	/**
	 * Invokes {@link DecisionVC_ApplyFeature} with values set form {@link SpellBeingCast}
	 * 
	 * @param spellBeingCast
	 * @return
	 */
	public boolean demandApplySpellDecision(SpellBeingCast spellBeingCast) {
		/**
		 * Find behaviors related to Feature/spell
		 */
		List<FeatureBehavior> behaviors = abstractApp.accessFeatureBehaviorLibrary().findBehaviorsForFeature(spellBeingCast.accessSpell());

		/** Find Behaviors with the same Name */
		if (behaviors.isEmpty())
			behaviors = abstractApp.accessFeatureBehaviorLibrary().findBehaviorForFeatureByName(spellBeingCast.accessSpell().getFeatureName());

		FeatureBehavior behavior;
		if (behaviors.isEmpty()) {
			behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
			behavior.setFeature(spellBeingCast.accessSpell());
		} else {
			behavior = behaviors.get(0);
		}

		if (!behavior.isEnabled()) {
			// don't change one of found behavior -> build default
			behavior = abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
			behavior.setFeature(spellBeingCast.accessSpell());
		}

		// Class and level are written onto the found behavior before buildInProgress clones it.
		behavior.getFeatureUsage().getSpellDataHolder().setSpellcastingClassName(spellBeingCast.accessCreatureClass());
		behavior.getFeatureUsage().getSpellDataHolder().setSpellLevel(spellBeingCast.accessSpell().accessLevel());

		// build IP
		FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, spellBeingCast.accessCaster(abstractApp.accessGame()).getUIN(), behavior, null);

		// demand apply Feature
		abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

		return true;
	}

	/**
	 * Only applies specified effects whose trigger matches passed
	 * 
	 * @param appliedFeatureBehavior
	 * @param trigger
	 * @param delayType
	 */
	public void demandTriggeredDecision(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
		// The dialog gets a clone, so its calculations leave the applied behavior on the creature
		// unchanged.
		AppliedFeatureBehavior clone = makeClone(appliedFeatureBehavior, trigger);
		DecisionVC_ApplyTrigger vc = new DecisionVC_ApplyTrigger(abstractApp, clone.getFeatureBehaviorInProgress(), trigger, delayType);
		// demand apply Feature
		abstractApp.demandDecision(vc);
	}

	/**
	 * Only applies specified effects whose trigger matches passed
	 * 
	 * @param appliedFeatureBehavior
	 * @param trigger
	 * @param initialTargets
	 * @param delayType
	 */
	public void demandTriggeredDecision(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
		AppliedFeatureBehavior clone = makeClone(appliedFeatureBehavior, trigger);

		DecisionVC_ApplyTrigger vc = new DecisionVC_ApplyTrigger(abstractApp, clone.getFeatureBehaviorInProgress(), trigger, initialTargets, delayType);
		// demand apply Feature
		abstractApp.demandDecision(vc);

	}

	/**
	 * Launches Handler for an Execution
	 * 
	 * @param inProgress
	 * @param trigger
	 * @param initialTargets
	 * @param delayType
	 */
	public abstract void executeTriggeredFeature(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType);

	/**
	 * @param inProgress
	 * @param trigger
	 * @param forceRecalculateTargets
	 * @param delayType
	 */
	public void recalculateTriggeredEffects(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean forceRecalculateTargets, TriggerDelayType delayType) {
		handlerLauncher.recalculateTrigger(inProgress, trigger, forceRecalculateTargets, delayType);
	}

	/**
	 * @param creatureInPlay
	 * @param effect
	 */
	public void runAfterCancel(AbstractCreatureInPlay creatureInPlay, AppliedFeatureBehavior effect) {
		handlerLauncher.runCancel(creatureInPlay, effect.getFeatureBehaviorInProgress());
		// Cancel effects run first, then the creature is recalculated without them.
		handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
	}

	public abstract void forceCreatureRecalculation(AbstractCreatureInPlay creatureInPlay);

	/**
	 * runs OnCancel effects and removes the applied behavior from the creature without a decision
	 * 
	 * @param creatureModel          creature the behavior is applied to
	 * @param appliedFeatureBehavior behavior to cancel
	 */
	public void cancelSilent(AbstractCreatureInPlay creatureModel, AppliedFeatureBehavior appliedFeatureBehavior) {
		SwingSafe.runSafeWait(() -> {
			FeatureBehaviorInProgress featureBehaviorInProgress = appliedFeatureBehavior.getFeatureBehaviorInProgress();
			// run OnCancel effects first
			if (featureBehaviorInProgress.hasTrigger(FeatureEffectTrigger.OnCancel)) {
				// Targets are recalculated before the trigger is applied, so OnCancel effects use
				// current targets.
				handlerLauncher.recalculateTrigger(featureBehaviorInProgress, FeatureEffectTrigger.OnCancel, true, TriggerDelayType.NONE);
				handlerLauncher.applyTrigger(featureBehaviorInProgress, FeatureEffectTrigger.OnCancel, true, TriggerDelayType.NONE);
			}
			// Removes every entry sharing this behavior id, both from the list and from the
			// equipped-effects stash. iterator.remove allows removal while the live list is being
			// iterated.
			for (Iterator<AppliedFeatureBehavior> iterator = creatureModel.getAppliedFeatureBehaviorList().iterator(); iterator.hasNext();) {

				AppliedFeatureBehavior applied = iterator.next();

				if (applied.getFeatureBehaviorId().equals(appliedFeatureBehavior.getFeatureBehaviorId())) {
					creatureModel.getTemplate().getStashForEquippedEffects().remove(applied);
					iterator.remove();
				}
			}

			// Runs after removal, so the recalculation no longer sees the cancelled behavior.
			handlerLauncher.runCancel(creatureModel, featureBehaviorInProgress);
			handlerLauncher.recalculateAfterCancel(creatureModel, false);
		});

	}

	/**
	 * @param app      application providing the role
	 * @param caster   UIN of the caster
	 * @param behavior source behavior, it is cloned
	 * @param source   pool the behavior is used from, may be <code>null</code>
	 * @return newly built inProgress
	 */
	private FeatureBehaviorInProgress buildInProgress(AbstractApp app, Long caster, FeatureBehavior behavior, Pool source) {

		FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(behavior);
		// The in-progress holds the clone, so later changes never reach the passed behavior. Only
		// its name is read from the original.
		FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(caster, behavior.getName(), toUse, app.accessRole());

		/** OnCancel effects will not trigger on current round **/
		inProgress.getEffectInProgresses().forEach(e -> {
			// OnCancel effects are flagged so they do not fire in the round the behavior is built.
			if (e.getEffect().getTrigger().equals(FeatureEffectTrigger.OnCancel))
				e.setIgnoreOnCurrentRound(true);
		});

		// Source may be null; callers without a pool pass null.
		inProgress.setSourcePool(source);
		return inProgress;
	}

	public abstract void calculate(FeatureBehaviorInProgress inProgress);

	public abstract void recalculate(FeatureBehaviorInProgress inProgress);

	public abstract void recalculate(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay);

}
