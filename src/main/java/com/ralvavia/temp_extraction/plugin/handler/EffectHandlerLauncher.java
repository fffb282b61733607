package com.ralvavia.temp_extraction.plugin.handler;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.ralvavia.temp_extraction.plugin.handler.usage.PoolHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Works out and applies what a feature behavior in progress does to its targets, and runs the
 * feature handlers (the pool handler debits the pool a feature is used from).
 * <p>
 * An effect that modifies HP changes each target's hit points by its roll (a healing effect gives
 * them back); a target that makes the behavior's saving throw takes half when the effect still
 * applies on a passed save, else nothing. An effect's status is given to the targets it falls on
 * and taken away again when the behavior is cancelled.
 */
public class EffectHandlerLauncher {
	private final AbstractApp app;
	private final List<FeatureEffectHandler> handlers = new ArrayList<FeatureEffectHandler>();

	public EffectHandlerLauncher(AbstractApp app) {
		this.app = app;
		FeatureEffectHandler pools = new PoolHandler();
		pools.init(app);
		this.handlers.add(pools);
	}

	/**
	 * Gives each creature the behavior's effects fall on an impact entry, if it has none: the
	 * initial targets, or with initialTargets false the targets of each effect's trigger.
	 */
	public static void initImpactDataIfNotExist(FeatureBehaviorInProgress inProgress, boolean initialTargets) {
		for (Long uin : findTargets(inProgress, inProgress.getEffectInProgresses(), initialTargets))
			inProgress.getImpactDataMap().computeIfAbsent(uin, absent -> new CreaturesFeatureImpactData());
	}

	private static Set<Long> findTargets(FeatureBehaviorInProgress inProgress, List<FeatureEffectInProgress> effects, boolean initialTargets) {
		Set<Long> targets = new LinkedHashSet<Long>();
		if (initialTargets)
			targets.addAll(inProgress.accessTargetsUINS());
		for (FeatureEffectInProgress effect : effects)
			targets.addAll(findTargets(effect, initialTargets));
		return targets;
	}

	private static List<Long> findTargets(FeatureEffectInProgress effect, boolean initialTargets) {
		if (initialTargets && !effect.getEffect().isTargetCaster())
			return effect.getFeatureBehaviorInProgress().accessTargetsUINS();
		return effect.getTargetList();
	}

	/**
	 * Works out the OnApply effects on the initial targets.
	 */
	public void calculateBeforeApply(FeatureBehaviorInProgress inProgress) {
		calculate(inProgress, onApply(), true, null);
	}

	public void recalculateBeforeApply(FeatureBehaviorInProgress inProgress) {
		calculate(inProgress, onApply(), true, null);
	}

	/**
	 * Works out the OnApply effects on that one creature again.
	 */
	public void recalculateBeforeApply(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay) {
		calculate(inProgress, onApply(), true, creatureInPlay.getUIN());
	}

	private static Predicate<FeatureEffectInProgress> onApply() {
		return effect -> effect.getEffect().getTrigger() == FeatureEffectTrigger.OnApply;
	}

	/**
	 * Works out the effects that run on the trigger with that delay. The impact entries then hold
	 * those effects only.
	 */
	public void recalculateTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
		calculate(inProgress, effect -> effect.getEffect().getTrigger() == trigger && effect.getEffect().getDelayType() == delayType, initialTargets, null);
	}

	/**
	 * Works out that one effect. The impact entries then hold it only.
	 */
	public void recalculateEffect(FeatureEffectInProgress effect, boolean initialTargets) {
		String id = effect.getEffect().getProcessingId();
		calculate(effect.getFeatureBehaviorInProgress(), other -> other.getEffect().getProcessingId().equals(id), initialTargets, null);
	}

	/**
	 * Effects left out in the current round are not worked out. Impact entries of creatures no
	 * longer targeted, and of other effects, are dropped.
	 */
	private void calculate(FeatureBehaviorInProgress inProgress, Predicate<FeatureEffectInProgress> which, boolean initialTargets, Long only) {
		List<FeatureEffectInProgress> effects = new ArrayList<FeatureEffectInProgress>();
		Set<String> ids = new HashSet<String>();
		for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses())
			if (which.test(effect) && !effect.isIgnoreOnCurrentRound()) {
				effects.add(effect);
				ids.add(effect.getEffect().getProcessingId());
			}

		Map<Long, CreaturesFeatureImpactData> impacts = inProgress.getImpactDataMap();
		Set<Long> targets = findTargets(inProgress, effects, initialTargets);
		impacts.keySet().retainAll(targets);
		for (Long uin : targets)
			impacts.computeIfAbsent(uin, absent -> new CreaturesFeatureImpactData()).getEffectsImpacted().keySet().retainAll(ids);

		for (FeatureEffectInProgress effect : effects)
			for (Long uin : findTargets(effect, initialTargets))
				if (null == only || only.equals(uin))
					calculate(inProgress, effect.getEffect(), impacts.get(uin), this.app.accessCreature(uin));
	}

	private void calculate(FeatureBehaviorInProgress inProgress, FeatureEffect effect, CreaturesFeatureImpactData data, AbstractCreatureInPlay target) {
		CreatureImpactedEffect impacted = data.getEffectsImpacted().computeIfAbsent(effect.getProcessingId(), absent -> new CreatureImpactedEffect());
		// A forced result (inherited from a parent feature) is kept.
		if (!impacted.isSaveCalculationPerformed() || !impacted.isForcedSaveOrFail()) {
			impacted.setSavePassed(null != target && makesSave(inProgress.getBehavior().getFeatureUsage().getPrimarySave(), target));
			impacted.setSaveCalculationPerformed(true);
		}

		int amount = roll(effect.getRoll());
		boolean applies = !impacted.isSavePassed() || effect.isApplyOnSavePassed();
		if (impacted.isSavePassed())
			amount = applies ? amount / 2 : 0;
		impacted.setModifyTarget(effect.getModifyTarget());
		impacted.setDelta(effect.isHealing() ? -amount : amount);
		impacted.setStatus(applies ? effect.getStatus() : null);
	}

	/**
	 * A maximum roll saves even below the DC, a minimum roll fails even above it. A save type that
	 * is no saving throw's name (Fort, Fortitude, ...) makes no save.
	 */
	private static boolean makesSave(SavingThrowDataHolder save, AbstractCreatureInPlay target) {
		if (null == save || !save.hasSavingThrow())
			return false;
		byte type = -1;
		for (byte id : D20Rules.Save.IDS)
			if (D20Rules.Save.NAMES[id].equalsIgnoreCase(save.getSaveType()) || D20Rules.Save.FULL_NAMES[id].equalsIgnoreCase(save.getSaveType()))
				type = id;
		if (type < 0)
			return false;
		DiceRollResult result = target.rollSave(type);
		return (result.isMax() || result.resolveResult() >= roll(save.getDc())) && !result.isMin();
	}

	/**
	 * A number, or dice such as "2d6+1"; none or a malformed roll gives 0.
	 */
	private static int roll(String roll) {
		if (null == roll || roll.trim().isEmpty())
			return 0;
		try {
			return Integer.parseInt(roll.trim());
		} catch (NumberFormatException notANumber) {
			try {
				return new Dice(roll).simpleRoll();
			} catch (DiceFormatException e) {
				LoggingManager.warn(EffectHandlerLauncher.class, "Ignoring malformed roll: " + roll);
				return 0;
			}
		}
	}

	/**
	 * Applies the worked-out OnApply effects, then runs the usage handlers. Returns the record of
	 * the applied behavior; an equipped behavior is kept on its targets at once.
	 */
	public AppliedFeatureBehavior apply(FeatureBehaviorInProgress inProgress) {
		applyImpacts(inProgress);
		for (FeatureEffectHandler handler : this.handlers)
			if (handler.getHandlerType() == FeatureEffectHandler.HandlerType.USAGE && handler.isCompatible(inProgress))
				handler.afterFirstExecution(inProgress);

		AppliedFeatureBehavior applied = new AppliedFeatureBehavior(inProgress);
		if (inProgress.isEquipped())
			for (AbstractCreatureInPlay target : inProgress.accessTargets(this.app)) {
				target.getAppliedFeatureBehaviorList().add(applied);
				target.getTemplate().getStashForEquippedEffects().add(applied);
			}
		return applied;
	}

	/**
	 * Applies the effects of the trigger as recalculateTrigger worked them out. A lasting behavior
	 * that ends on a passed save ends on each creature that made its save.
	 */
	public void applyTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
		for (AbstractCreatureInPlay saved : applyImpacts(inProgress)) {
			runCancelByCondition(saved, inProgress, TriggerCancelCondition.SAVE_PASSED);
			recalculateAfterCancel(saved, false);
		}
	}

	/**
	 * @return the creatures that made a save
	 */
	private List<AbstractCreatureInPlay> applyImpacts(FeatureBehaviorInProgress inProgress) {
		List<AbstractCreatureInPlay> saved = new ArrayList<AbstractCreatureInPlay>();
		for (Map.Entry<Long, CreaturesFeatureImpactData> entry : inProgress.getImpactDataMap().entrySet()) {
			AbstractCreatureInPlay creature = this.app.accessCreature(entry.getKey());
			if (null == creature)
				continue;
			CreatureTemplate template = creature.getTemplate();
			int hp = entry.getValue().getHpDelta();
			if (hp > 0)
				template.hurt(hp);
			else if (hp < 0)
				template.heal(-hp, false);
			boolean savePassed = false;
			for (CreatureImpactedEffect impacted : entry.getValue().getEffectsImpacted().values()) {
				if (null != impacted.getStatus() && !template.hasStatus(impacted.getStatus()))
					template.addStatus(impacted.getStatus());
				savePassed |= impacted.isSavePassed();
			}
			if (savePassed)
				saved.add(creature);
			if (hp > 0) {
				for (AppliedFeatureBehavior applied : new ArrayList<AppliedFeatureBehavior>(creature.getAppliedFeatureBehaviorList()))
					runCancelByCondition(creature, applied.getFeatureBehaviorInProgress(), TriggerCancelCondition.DAMAGE_TAKEN);
				recalculateAfterCancel(creature, false);
			}
		}
		return saved;
	}

	/**
	 * Takes away the statuses the behavior's effects give; recalculateAfterCancel gives back those
	 * that other behaviors on the creature give.
	 */
	public void runCancel(AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
		for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
			String status = effect.getEffect().getStatus();
			if (null != status && creatureInPlay.getTemplate().hasStatus(status))
				creatureInPlay.getTemplate().removeCreatureStatus(status);
		}
	}

	/**
	 * Gives the creature again the statuses of the behaviors still applied to it, which a cancel
	 * may have taken away; refreshView redraws the map.
	 */
	public void recalculateAfterCancel(AbstractCreatureInPlay creatureInPlay, boolean refreshView) {
		CreatureTemplate template = creatureInPlay.getTemplate();
		for (AppliedFeatureBehavior applied : creatureInPlay.getAppliedFeatureBehaviorList()) {
			CreaturesFeatureImpactData data = applied.getFeatureBehaviorInProgress().getImpactDataMap().get(creatureInPlay.getUIN());
			if (null != data)
				for (CreatureImpactedEffect impacted : data.getEffectsImpacted().values())
					if (null != impacted.getStatus() && !template.hasStatus(impacted.getStatus()))
						template.addStatus(impacted.getStatus());
		}
		if (refreshView && null != this.app.accessMapView())
			this.app.accessMapView().refresh();
	}

	/**
	 * Ends the behavior on the creature when one of its effects is cancelled by the condition.
	 */
	public void runCancelByCondition(AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, TriggerCancelCondition cancelCondition) {
		boolean cancelled = false;
		for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses())
			cancelled |= effect.getEffect().getCancelCondition() == cancelCondition;
		if (!cancelled)
			return;
		Predicate<AppliedFeatureBehavior> same = applied -> applied.getFeatureBehaviorId().equals(inProgress.getId());
		creatureInPlay.getAppliedFeatureBehaviorList().removeIf(same);
		creatureInPlay.getTemplate().getStashForEquippedEffects().removeIf(same);
		runCancel(creatureInPlay, inProgress);
	}
}
