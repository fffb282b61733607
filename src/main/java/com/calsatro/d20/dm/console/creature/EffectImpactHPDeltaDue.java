/*
 * Holds the HP change one creature is due from an effect: a computed base value and an optional
 * manual override, where the override wins whenever one is set.
 */
package com.calsatro.d20.dm.console.creature;

import java.io.Serializable;
import java.util.Map;

public class EffectImpactHPDeltaDue implements Serializable {
   /**
    * Sentinel value for "no override". Assigning exactly Integer.MIN_VALUE is therefore the same
    * as clearing the override.
    */
   private static final int NO_OVERRIDE = Integer.MIN_VALUE;

   private int baseDelta;

   /**
    * NO_OVERRIDE means no override, and while it holds resolveDelta returns baseDelta.
    */
   private int override = NO_OVERRIDE;

   public EffectImpactHPDeltaDue(int delta) {
      this.baseDelta = delta;
   }

   public boolean hasOverride() {
      return (this.override != NO_OVERRIDE);
   }

   public void assignOverride(int value) {
      this.override = value;
   }

   public void clearOverride() {
      this.override = NO_OVERRIDE;
   }

   public int resolveDelta() {
      if (hasOverride()) return this.override;
      return this.baseDelta;
   }

   /**
    * Returns 0 when the map has no entry for the UIN.
    */
   public static int resolveHPDeltaDue(Map deltasDue, Long targetUIN) {
      EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) deltasDue.get(targetUIN);
      if (null == due) return 0;
      return due.resolveDelta();
   }
}
