package com.calsatro.d20.dm.console.creature;

import java.io.Serializable;
import java.util.Map;

/**
 * HP change due to one creature: positive is damage, negative is healing. An override takes the
 * place of the computed value.
 */
public class EffectImpactHPDeltaDue implements Serializable {
   private int baseDelta;

   /**
    * -1 means no override, and while it holds resolveDelta returns baseDelta.
    */
   private int override = -1;

   public EffectImpactHPDeltaDue(int delta) {
      this.baseDelta = delta;
   }

   public boolean hasOverride() {
      return (this.override != -1);
   }

   public void assignOverride(int value) {
      this.override = value;
   }

   public void clearOverride() {
      this.override = -1;
   }

   public int resolveDelta() {
      if (hasOverride()) return this.override;
      return this.baseDelta;
   }

   /**
    * A UIN with no entry resolves to 0.
    */
   public static int resolveHPDeltaDue(Map deltasDue, Long targetUIN) {
      EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) deltasDue.get(targetUIN);
      if (null == due) return 0;
      return due.resolveDelta();
   }
}
