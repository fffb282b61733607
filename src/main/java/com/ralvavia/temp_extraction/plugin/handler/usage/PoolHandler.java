/*
 * Usage handler, registered under the key POOL_COUNTER for every game system, feature type, target
 * and group, that charges a feature's cost to a pool after its first execution. Nothing is charged
 * when the spell data says to skip cost debiting. A child feature only debits its parent pool, and
 * only when its settings ask for it. Otherwise the caster's pool matching the source pool is
 * charged, and an exhausted consumable pool is then consumed or rested.
 */
package com.ralvavia.temp_extraction.plugin.handler.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.UUID;

public class PoolHandler extends BasicFeatureEffectHandler {

  @Override
  public void init(AbstractApp app) {
    // "ALL" in each compatibility list makes the handler match everything.
    super.init(app);
    this.compatibleGameSystems.add("ALL");
    this.compatibleFeatureTypes.add("ALL");
    this.compatibleModifyTargets.add("ALL");
    this.compatibleModifyGroups.add("ALL");
    this.key = "POOL_COUNTER";
    this.handlerType = FeatureEffectHandler.HandlerType.USAGE;
  }

  @Override
  public void afterFirstExecution(FeatureBehaviorInProgress inProgress) {
    // The else belongs to the inner child-data check, so the source pool is charged only when
    // there is no child feature data.
    if (!inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().isSkipCostDebiting()) if (inProgress.getChildFeatureData() != null) {
      if (inProgress.getChildFeatureData().getSettings().isDebitParentPool()) {
        inProgress.getChildFeatureData().getParentPool().debitPool(inProgress.getBehavior().getFeature());
      }
    } else if (inProgress.getSourcePool() != null) {
      AbstractCreatureInPlay caster = app.accessCreature(inProgress.getCasterUIN());

      // When no creature matches the caster UIN, this prints the creatures in play and stops.
      if (caster == null) {
        app.accessGame().getAllCreatures()
          .forEach(c -> System.out.println("UIN: " + c.getUIN() + " name " + c.getName()));
        return;
      }

      // A pool without an id gets a fresh UUID, written to both the caster's equal pool and the
      // source pool so that directPoolFetch can find it; pools that already have ids keep them.
      if (inProgress.getSourcePool().getId() == null) {
        for (Pool pool : caster.getTemplate()
          .getCreaturePoolContainer()
          .getAllPools()) {
          if (pool.equals(inProgress.getSourcePool()) && pool.getId() == null) {
            String uid = UUID.randomUUID().toString();
            pool.setId(uid);
            inProgress.getSourcePool().setId(uid);
          }
        }
      }
      String id = inProgress.getSourcePool().getId();
      if (id != null) {
        if (caster.getTemplate() != null
          && caster.getTemplate().getCreaturePoolContainer() != null) {
          if (caster.getTemplate().getCreaturePoolContainer().directPoolFetch(id) != null) {
            // directPoolFetch returns an Optional, and useFeature is told whether the spell is
            // overcast.
            caster.getTemplate().getCreaturePoolContainer().directPoolFetch(id).ifPresent(directPool -> {
              directPool.useFeature(
                inProgress.getBehavior().getFeature(),
                inProgress.getBehavior()
                  .getFeatureUsage()
                  .getSpellDataHolder()
                  .isOvercasting()
              );
            });
          }
        }
      }

      if (inProgress.getSourcePool().isConsumable() && inProgress.getSourcePool().isExhausted()) {
        // If consumeTrigger returns false for the pool's source link, rest() is called on the pool
        // instead.
        if (!caster.getTemplate().getFeatureTriggersManager().consumeTrigger(inProgress.getSourcePool().getSourceLink())) {
          inProgress.getSourcePool().rest();
        }
      }
    }
  }
}
