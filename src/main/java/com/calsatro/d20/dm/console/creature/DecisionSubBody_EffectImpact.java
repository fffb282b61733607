/*
 * Shows how one effect lands on each target and computes the hit-point change each target is due.
 * Construction and every updateImpact rebuild the state from scratch: targets are sorted into a
 * made-save group and a failed-save group, the effect's HP deltas are rolled once into
 * deltaAmounts, and a per-creature EffectImpactHPDeltaDue is stored in hpDeltaDues keyed by UIN.
 * updateDelta recomputes a single creature from those same rolled amounts when it changes group,
 * so nothing is re-rolled. The collapsed view and each EffectedCreature icon read the groups and
 * the map live when painted, and DecisionVC_ApplyEffect.commit consumes both when the effect is
 * applied.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectDeltaHP;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Sub-body of DecisionVC_ApplyEffect that owns the save grouping and HP deltas. Its own commit is
 * empty because the parent decision does the applying.
 */
public class DecisionSubBody_EffectImpact extends DecisionVCSubBody {
   private final CreatureBinView binView;

   /**
    * Maps a group label (MADE, then FAIL) to a list of creatures. Because it is a LinkedHashMap,
    * the collapsed view always lists the made-save group first.
    */
   private final LinkedHashMap saveGroups = new LinkedHashMap();

   /**
    * Creature UIN to the HP change it is due. A positive value hurts and a negative value heals
    * when the parent decision commits.
    */
   private final Map<Long, EffectImpactHPDeltaDue> hpDeltaDues = new HashMap<>();

   /**
    * One rolled amount per EffectDeltaHP in the effect's modifiers, in the same index order. It is
    * null when the effect has no HP deltas, and it is shared by every target so all of them see
    * the same roll.
    */
   private int[] deltaAmounts;

   /**
    * These labels are also the map keys. accessSaved and accessFailed look them up by the same
    * literals, so renaming one breaks the lookups.
    */
   public static final String MADE = "Made Save", FAIL = "Failed Save";

   public DecisionSubBody_EffectImpact(DecisionVC_ApplyEffect effectDecision) {
      super(effectDecision, effectDecision);

      // Groups and deltas are filled before the bin view is created, so the view is built over a
      // populated model.
      rebuildImpact();
      this.binView = new CreatureBinView(accessDM(), this);
   }

   private DM accessDM() {
      return (DM) accessEffectDecision().accessApp();
   }

   public boolean hasSave() {
      return accessEffectDecision().accessEffect().hasSavingThrow();
   }

   /**
    * Returns the live map, not a copy. Changes to its entries, such as overrides, carry through to
    * commit and painting.
    */
   public Map<Long, EffectImpactHPDeltaDue> getHPDeltaDueMap() {
      return hpDeltaDues;
   }

   public LinkedHashMap getModel() {
      return this.saveGroups;
   }

   public List accessSaved() {
      // Returns null only if the groups have never been initialised. After any rebuild, both lists
      // exist and may be empty.
      return (List) this.saveGroups.get("Made Save");
   }

   public List accessFailed() {
      return (List) this.saveGroups.get("Failed Save");
   }

   protected String defineTitle() {
      return "Confirm Creature Impact";
   }

   protected boolean suppressDelete() {
      return true;
   }

   protected JComponent buildSubBody() {
      return this.binView;
   }

   /**
    * Clears both the map and the groups first, so creatures that are no longer targets leave no
    * stale entries. An effect without a save puts every target in the failed group.
    */
   private void rebuildImpact() {
      hpDeltaDues.clear();

      this.saveGroups.clear();
      initGroups(this.saveGroups);

      SpellEffectTemplate seTemplate = accessEffectDecision().accessEffect();
      if (seTemplate.hasSavingThrow()) {
         rollSaves(this.saveGroups, seTemplate);
      } else {
         assignAllFailed(this.saveGroups, seTemplate);
      }
      this.deltaAmounts = computeDeltas(this.hpDeltaDues, accessSaved(), accessFailed(), seTemplate.getEffectModifiers(), seTemplate.hasSavingThrow(), seTemplate.getSaveResult(), seTemplate.getSaveType());
   }

   private static void initGroups(LinkedHashMap groups) {
      String[] labels = {DecisionSubBody_EffectImpact.MADE, DecisionSubBody_EffectImpact.FAIL};

      for (int i = 0; i < labels.length; i++) {
         groups.put(labels[i], new ArrayList());
      }
   }

   public void updateImpact() {
      rebuildImpact();
      updateView();
   }

   public void updateView() {
      this.binView.updateView();
      updateCollapsedView();
   }

   /**
    * Resolves each EffectDeltaHP once, then records a per-creature amount for both groups and
    * returns the raw rolls for later use by updateDelta. Returns null and records nothing when the
    * modifiers have no HP deltas.
    */
   private static int[] computeDeltas(Map priorDeltas, List saved, List failed, EffectModifiers modifiers, boolean hasSave, String resultSave, byte typeSave) {
      EffectDeltaHP[] model = modifiers.getDeltaHP();
      if (null != model) {
         int[] deltas = new int[model.length];
         for (int i = 0; i < model.length; i++) {
            deltas[i] = model[i].resolve();
         }

         applyDeltasToGroup(priorDeltas, saved, model, deltas, true, hasSave, resultSave, typeSave);
         applyDeltasToGroup(priorDeltas, failed, model, deltas, false, hasSave, resultSave, typeSave);

         return deltas;
      }
      return null;
   }

   private static void applyDeltasToGroup(Map priorDeltas, List<AbstractCreatureInPlay> targets, EffectDeltaHP[] model, int[] base, boolean saved, boolean hasSave, String resultSave, byte typeSave) {
      for (AbstractCreatureInPlay target : targets) {
         int modded = computeDeltaFor(target, model, base, saved, hasSave, resultSave, typeSave);
         // A later put for the same UIN replaces the earlier one. A creature listed in both groups
         // would end with its failed-save amount, because that group is processed second.
         priorDeltas.put(new Long(target.getUIN()), new EffectImpactHPDeltaDue(modded));
      }
   }

   /**
    * Recomputes one creature against the stored deltaAmounts without re-rolling, for example after
    * it is moved between groups. Any override on the previous entry is lost because a fresh object
    * replaces it.
    */
   public void updateDelta(AbstractCreatureInPlay creature, boolean saved) {
      SpellEffectTemplate template = accessEffectDecision().accessEffect();
      int modded = computeDeltaFor(creature, template.getEffectModifiers().getDeltaHP(), this.deltaAmounts, saved, template.hasSavingThrow(), template.getSaveResult(), template.getSaveType());
      this.hpDeltaDues.put(new Long(creature.getUIN()), new EffectImpactHPDeltaDue(modded));
   }

   /**
    * Sums, over every delta in the model, the rolled amount after save handling and then elemental
    * resistance. Example: rolled 7, saved, no evasion, save result not "negates": 7 / 2 = 3 by
    * integer division, and then any fire resistance is applied.
    */
   private static int computeDeltaFor(AbstractCreatureInPlay creature, EffectDeltaHP[] model, int[] base, boolean saved, boolean hasSave, String resultSave, byte typeSave) {
      int total = 0;
      if (null == model) {
         return total;
      }
      for (int j = 0; j < model.length; j++) {
         EffectDeltaHP deltaModel = model[j];
         int delta = base[j];

         Feat_Evasion evasion = creature.getTemplate().getFeats().accessFeat_Evasion();
         // Only positive amounts (damage) are reduced by saves, so healing passes through
         // unchanged.
         if (delta > 0 && hasSave) {
            if (saved) {
               // With save type 1 and the evasion feat, a made save cancels the amount entirely;
               // otherwise a made save halves it.
               if (typeSave == 1 && null != evasion) {
                  delta = 0;
               } else {
                  delta /= 2;
               }

               // A "negates" save result zeroes the amount on any made save, whatever evasion
               // already did.
               if ("negates".equalsIgnoreCase(resultSave)) {
                  delta = 0;
               }
            } else if (null != evasion && evasion.isImproved() && typeSave == 1) {
               delta /= 2;
            }

         }

         // Each typed delta is passed to the matching resistance accessor. A type not listed here,
         // or an untyped delta, keeps its amount unchanged.
         if (deltaModel.hasType()) {
            CreatureAttackQuality type = deltaModel.getType();
            CreatureElementalResistance er = creature.getTemplate().getER();
            if (type instanceof CreatureAttackQuality_Fire) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessFire());
            } else if (type instanceof CreatureAttackQuality_Cold) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessCold());
            } else if (type instanceof CreatureAttackQuality_Electricity) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessElectricity());
            } else if (type instanceof CreatureAttackQuality_Acid) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessAcid());
            } else if (type instanceof CreatureAttackQuality_Sonic) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessSonic());
            } else if (type instanceof CreatureAttackQuality_Arcane) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessArcane());
            } else if (type instanceof CreatureAttackQuality_Necrotic) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessNecrotic());
            } else if (type instanceof CreatureAttackQuality_Poison) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessPoison());
            } else if (type instanceof CreatureAttackQuality_Psychic) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessPsychic());
            } else if (type instanceof CreatureAttackQuality_Radiant) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessRadiant());
            } else if (type instanceof CreatureAttackQuality_Thunder) {
               delta = CreatureElementalResistance.applyResistance(delta, er.accessThunder());
            }
         }

         total += delta;
      }

      return total;
   }

   /**
    * Used when the effect has no saving throw. Every target goes into the failed group, so each
    * one receives the full amount and any lasting effect.
    */
   private void assignAllFailed(LinkedHashMap bin, SpellEffectTemplate seTemplate) {
      AbstractCreatureInPlay[] targets = accessEffectDecision().accessTargets();
      for (int i = 0; i < targets.length; i++) {
         ((ArrayList) bin.get("Failed Save")).add(targets[i]);
      }
   }

   private void rollSaves(LinkedHashMap bin, SpellEffectTemplate seTemplate) {
      DecisionVC_ApplyEffect effectDecision = accessEffectDecision();
      byte saveType = seTemplate.getSaveType();

      AbstractCreatureInPlay[] targets = effectDecision.accessTargets();
      for (int j = 0; j < targets.length; j++) {
         AbstractCreatureInPlay target = targets[j];
         // Each target rolls its own save for the effect's save type, once per rebuild.
         DiceRollResult drr = target.rollSave(saveType);
         int result = drr.resolveResult();

         LoggingManager.info(DecisionSubBody_EffectImpact.class, "CTR: " + target.getName() + " rolls a " + result);

         // A roll that reports isMax succeeds even below the DC, and a roll that reports isMin
         // fails even at or above it. Example with DC 15: 14 fails, 15 passes, and a 20 that
         // reports isMin fails.
         if ((drr.isMax() || result >= seTemplate.getSaveDC()) && !drr.isMin()) {
            ((ArrayList) bin.get("Made Save")).add(targets[j]);
         } else {
            ((ArrayList) bin.get("Failed Save")).add(targets[j]);
         }
      }
   }

   /**
    * Compact strip of creature icons, each tagged with its save outcome. Shows a "no targets"
    * label instead when the decision has no targets.
    */
   protected JComponent accessCollapsedView() {
      DecisionVC_ApplyEffect decision = accessEffectDecision();

      if (decision.accessTargets().length == 0) {
         JComponent noTargets = D20LF.L.labelCommon("no targets", SwingConstants.LEFT, 16);
         noTargets.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
         return noTargets;
      }

      // A GridLayout with one row and zero columns adds one column per icon, so the strip grows
      // sideways with the target count.
      JComponent accumulator = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));

      boolean hasSave = decision.accessEffect().hasSavingThrow();
      Iterator keys = this.saveGroups.entrySet().iterator();
      while (keys.hasNext()) {
         Map.Entry entry = (Map.Entry) keys.next();

         String groupTitle = (String) entry.getKey();

         // A save-result code for paintSaveResult; SAVE_NONE when the effect has no save.
         byte typeOfSave;
         if (hasSave) {
            typeOfSave = "Made Save".equals(groupTitle) ? GameLogEntryToken_ImageIcon.SAVE_MADE : GameLogEntryToken_ImageIcon.SAVE_FAIL;
         } else {
            typeOfSave = GameLogEntryToken_ImageIcon.SAVE_NONE;
         }

         List<AbstractCreatureInPlay> targets = (List<AbstractCreatureInPlay>) entry.getValue();
         for (AbstractCreatureInPlay target : targets) {
            accumulator.add(new EffectedCreature(target, typeOfSave));
         }
      }

      accumulator.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
      // Wrapped in a sliding panel so a long row of icons can be scrolled horizontally, 50 pixels
      // per step.
      SlidingPanel sliding = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(accumulator));
      sliding.setDeltaX(50);
      return sliding;
   }

   /**
    * Creature portrait scaled to 32x32, overlaid with its HP change, its save marker and,
    * optionally, its UIN.
    */
   private class EffectedCreature extends JLabel {
      private final Long uin;

      private final byte saveResult;

      private EffectedCreature(AbstractCreatureInPlay target, byte perception) {
         super(IconFactory.newImageIcon(accessEffectDecision().accessApp().accessImageProvider().getCreatureImage(target.getImageID()), new Dimension(32, 32), D20LF.OBS));
         this.uin = new Long(target.getUIN());
         this.saveResult = perception;
      }

      protected void paintComponent(Graphics g) {
         super.paintComponent(g);

         Dimension size = getSize();
         size.height -= 4;

         Graphics2D g2 = (Graphics2D) g;

         // The lookup happens at paint time, so after updateImpact a repaint shows the new amount.
         // No delta is drawn when the map has no entry for this UIN.
         EffectImpactHPDeltaDue due = DecisionSubBody_EffectImpact.this.hpDeltaDues.get(this.uin);
         if (null != due) {
            GameLogEntryToken_ImageIcon.paintDelta(g2, due);
         }

         GameLogEntryToken_ImageIcon.paintSaveResult(g2, this.saveResult);

         if (DecisionSubBody_EffectImpact.this.accessEffectDecision().accessApp().isCreatureIDShowing()) {
            // The UIN text is drawn over a rectangle 2 pixels from the top, using the height less
            // 4, at half that height.
            D20LF.FX.paintMessageOverAlpha(g2, this.uin.toString(), new Rectangle(0, 2, size.width, size.height), size.height / 2);
         }
      }
   }

   private DecisionVC_ApplyEffect accessEffectDecision() {
      return (DecisionVC_ApplyEffect) accessDecision();
   }

   public void commit() throws UserVisibleException, UserCancelledException {
   }
}
