/*
 * Drives FeatureBehaviorManager_DM on creatures added to a DM workbench. The first two tests apply
 * and cancel ON_EQUIP trait pools silently; the pools' features come from the creature's own
 * behaviors. They check HP, statuses and the applied and stashed lists, and which behaviors damage
 * ends. The last test goes through the decision queue's Swing views: pressing Each Effect and
 * committing in either order applies the effect once per use. Every HP check starts from 30 with a
 * roll of 7. JudgeBench.set and get reach private fields.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.DecisionQueueVC;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DecisionVCView;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureBehaviorManagerTest {

	@TempDir
	File temp;

	@Test
	void equippingATraitAppliesItsPoolsFeatureToTheCreatureUntilItIsUnequipped() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		// Puts a fresh manager bound to dm into the DM's private field, which
		// accessFeatureBehaviorManager then returns.
		JudgeBench.set(DM.class, dm, "featureBehaviorManager", new FeatureBehaviorManager_DM(dm));

		FeatureEffect burn = new FeatureEffect();
		burn.setModifyTarget(FeatureEffect.HP);
		// A fixed roll of 7 makes the HP exact: 30 − 7 = 23.
		burn.setRoll("7");
		burn.setStatus("Burning");
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setName("Flaming Aura");
		behavior.setFeature(new Feature("Flaming Aura"));
		behavior.getEffects().add(burn);

		// the pool takes the creature's own behavior for its feature, not the library's
		Pool pool = new Pool();
		pool.setName("Aura");
		pool.setUsageType(PoolUsageTypes.ON_EQUIP);
		pool.setFetchFeaturesFromLibrary(false);
		pool.setFeatures(Collections.singletonList(new Feature("Flaming Aura")));
		GenericTrait trait = new GenericTrait();
		trait.setName("Fire Heart");
		trait.setId("fire-heart");
		trait.addPool(pool);

		CreatureTemplate template = new CreatureTemplate();
		template.setName("Salamander");
		template.setHP((short) 30);
		// The pool does not fetch from the library, so "Flaming Aura" is found here among the
		// template's local behaviors.
		template.getLocalBehaviorsContainer().getBehaviors().add(behavior);
		CreatureInPlay salamander = new CreatureInPlay(template);
		dm.accessGameNative().addCreature(salamander);

		dm.accessFeatureBehaviorManager().runApplySilentProcedure(salamander, trait);
		assertEquals(23, template.getHP());
		assertTrue(template.hasStatus("Burning"));
		assertEquals(1, salamander.getAppliedFeatureBehaviorList().size());
		assertEquals(1, template.getStashForEquippedEffects().size());

		// Cancelling removes the status, the applied behavior and the stashed effect, but HP stays
		// at 23: the damage is not given back.
		dm.accessFeatureBehaviorManager().runSilentCancelProcedure(salamander, trait);
		assertFalse(template.hasStatus("Burning"));
		assertTrue(salamander.getAppliedFeatureBehaviorList().isEmpty());
		assertTrue(template.getStashForEquippedEffects().isEmpty());
		assertEquals(23, template.getHP());
	}

	/**
	 * Builds a one-effect behavior in the template's local behaviors and a trait whose ON_EQUIP
	 * pool names it. The name is used for the trait id, the pool and the feature.
	 */
	private static GenericTrait equippedTrait(CreatureTemplate template, String name, FeatureEffect effect) {
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setName(name);
		behavior.setFeature(new Feature(name));
		behavior.getEffects().add(effect);
		template.getLocalBehaviorsContainer().getBehaviors().add(behavior);
		Pool pool = new Pool();
		pool.setName(name);
		pool.setUsageType(PoolUsageTypes.ON_EQUIP);
		pool.setFetchFeaturesFromLibrary(false);
		pool.setFeatures(Collections.singletonList(new Feature(name)));
		GenericTrait trait = new GenericTrait();
		trait.setName(name);
		trait.setId(name);
		trait.addPool(pool);
		return trait;
	}

	@Test
	void damageEndsABehaviorThatEndsOnDamageButKeepsTheStatusAnotherBehaviorGives() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.set(DM.class, dm, "featureBehaviorManager", new FeatureBehaviorManager_DM(dm));
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Goblin");
		template.setHP((short) 30);
		CreatureInPlay goblin = new CreatureInPlay(template);
		dm.accessGameNative().addCreature(goblin);

		FeatureEffect dread = new FeatureEffect();
		dread.setStatus("Shaken");
		FeatureEffect fear = new FeatureEffect();
		fear.setStatus("Shaken");
		// Only Fear ends on damage taken; Dread gives the same status without that condition.
		JudgeBench.set(FeatureEffect.class, fear, "cancelCondition", TriggerCancelCondition.DAMAGE_TAKEN);
		FeatureEffect burn = new FeatureEffect();
		burn.setModifyTarget(FeatureEffect.HP);
		burn.setRoll("7");

		dm.accessFeatureBehaviorManager().runApplySilentProcedure(goblin, equippedTrait(template, "Dread", dread));
		dm.accessFeatureBehaviorManager().runApplySilentProcedure(goblin, equippedTrait(template, "Fear", fear));
		// Fire deals 7 (30 → 23) and that damage ends Fear. That leaves Dread and Fire applied,
		// two in all. Shaken stays because Dread still gives it.
		dm.accessFeatureBehaviorManager().runApplySilentProcedure(goblin, equippedTrait(template, "Fire", burn));

		assertEquals(23, template.getHP());
		assertEquals(2, goblin.getAppliedFeatureBehaviorList().size());
		assertTrue(template.hasStatus("Shaken"));
	}

	@Test
	void eachEffectAndTheWholeFeatureApplyAnEffectOnce() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Goblin");
		template.setHP((short) 30);
		CreatureInPlay goblin = new CreatureInPlay(template);
		// The creature is added on the Swing thread, and the test waits for it there.
		SwingUtilities.invokeAndWait(() -> dm.accessGameNative().addCreature(goblin));

		FeatureEffect burn = new FeatureEffect();
		burn.setModifyTarget(FeatureEffect.HP);
		burn.setRoll("7");
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setName("Fire");
		behavior.setFeature(new Feature("Fire"));
		behavior.getEffects().add(burn);
		// the queue places the decision's view on the Swing thread
		Container queue = (Container) JudgeBench.get(DecisionQueueVC.class, dm.accessMapView().accessDecisionQueue(), "decisionsCont");

		// Each Effect pressed twice, then the effect decision and the whole feature committed
		useFire(dm, goblin, behavior, queue, 2, DecisionVC_ApplyFeatureEffect.class, DecisionVC_ApplyFeature.class);
		// Two presses plus both commits still take only one 7 off: 30 → 23.
		assertEquals(23, template.getHP());
		// Each Effect pressed, then the whole feature committed before its effect decision
		useFire(dm, goblin, behavior, queue, 1, DecisionVC_ApplyFeature.class, DecisionVC_ApplyFeatureEffect.class);
		// The second use takes one more 7 off: 23 → 16.
		assertEquals(16, template.getHP());
	}

	/**
	 * Starts an apply decision for the behavior against the target's UIN. Then, on the Swing
	 * thread, it presses Each Effect presses times and commits every queued view whose decision is
	 * of each class in commitOrder, in that order.
	 */
	private static void useFire(DM dm, CreatureInPlay target, FeatureBehavior behavior, Container queue, int presses, Class<?>... commitOrder) throws Throwable {
		FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(0L, "Fire", behavior, dm.accessRole());
		inProgress.assignTargetsUINS(Collections.singletonList(target.getUIN()));
		dm.accessFeatureBehaviorManager().demandApplyFeatureDecision(inProgress, false);
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton each = (AbstractButton) JudgeBench.find(queue, c -> c instanceof AbstractButton && "Each Effect".equals(((AbstractButton) c).getText()));
			for (int i = 0; i < presses; i++)
				each.doClick();
			for (Class<?> type : commitOrder)
				for (Component view : queue.getComponents())
					if (JudgeBench.get(DecisionVCView.class, view, "vc") instanceof DecisionVC decision && type.isInstance(decision))
						decision.doClick_Commit();
		});
	}
}
