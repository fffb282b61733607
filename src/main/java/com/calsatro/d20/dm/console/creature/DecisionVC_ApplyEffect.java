/*
 * Dialog that applies a special ability's or a spell's effect from a SpecialAbilityInProgress to
 * its targets. The body combines a name field, an editable effect sub-body and an impact sub-body,
 * and any change to the edited effect makes the impact sub-body re-roll saves and deltas. The
 * order of commit matters: it checks and stores the name, spends the ability use or the spell,
 * attaches a lasting effect to creatures that failed their save, applies each creature's HP
 * change, logs, refreshes every target, then broadcasts the game and plays a sound. The
 * EditEffectProvider methods let the edit sub-body read, copy, replace or reset the effect held by
 * the progress object.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.console.creature.DecisionSubBody_EditEffect;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EditEffectProvider;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DecisionVC_ApplyEffect extends DecisionVC implements EditEffectProvider {
   private final DM dm;

   private final SpecialAbilityInProgress progress;

   private DecisionSubBody_EditEffect editBody;

   private DecisionSubBody_EffectImpact impactBody;

   private JTextField nameField;

   public DecisionVC_ApplyEffect(DM dm, SpecialAbilityInProgress progress) {
      super("Apply " + progress.getOwner() + " Effect");

      this.dm = dm;
      this.progress = progress;
   }

   /**
    * The left labels and the right components are paired by index: action word with name field,
    * effect with the edit summary, target with the impact summary.
    */
   protected JComponent buildContent_Body() {
      JComponent layout = PanelFactory.newClearPanel(new BorderLayout(0, 2));
      layout.add(new ActorBannerView(this.dm, this.progress.getActorUIN()), "North");

      String[] labels = {progress.getActionWord(), "effect", "target"};
      JComponent[] left = new JComponent[labels.length];
      for (int i = 0; i < labels.length; i++) {
         left[i] = D20LF.L.labelCommon(labels[i]);
         PanelFactory.fixWidth(left[i], 50);
      }

      this.nameField = D20LF.T.field(this.progress.getDisplayName(), 18);

      // The edit body must exist before the impact body is registered as its listener, and both
      // must exist before their collapsed views are built.
      this.editBody = new DecisionSubBody_EditEffect(this, this, false);
      this.impactBody = new DecisionSubBody_EffectImpact(this);

      this.editBody.addChangeListener(new EffectMonitor());

      JComponent[] right = {this.nameField, this.editBody.buildCollapsedView(), this.impactBody.buildCollapsedView()};

      JComponent space = PanelFactory.newClearPanel(new BorderLayout(0, 6));
      space.setBorder(D20LF.Brdr.padded(2));
      space.add(layout, "North");
      space.add(D20LF.Pnl.labeled(left, right), "Center");

      space.setPreferredSize(DecisionVC_UseSpecialAbility.defineSize());

      return space;
   }

   /**
    * Each edit to the effect rebuilds the impact, so saves and HP deltas are re-rolled against the
    * new values.
    */
   private class EffectMonitor implements ChangeListener {
      public void stateChanged(ChangeEvent e) {
         DecisionVC_ApplyEffect.this.impactBody.updateImpact();
      }
   }

   /**
    * Instant effects only change HP and leave nothing in play. Other effects are attached to the
    * given targets as one EffectInPlay.
    */
   private void addEffectToGame(SpellEffectTemplate seTemplate, List targets) {
      if (!seTemplate.isInstant()) {
         EffectInPlay effects = new EffectInPlay(seTemplate);
         effects.assignToTargets(targets);

         this.dm.accessGameNative().addEffect(effects);
      }
   }

   public void commit() throws UserVisibleException, UserCancelledException {
      // A blank or whitespace-only name focuses the field and aborts before any game state
      // changes.
      String str = this.nameField.getText().trim();
      if (str.length() < 1) {
         this.nameField.requestFocus();
         throw new UserVisibleException("Please enter a name");
      }
      this.progress.setDisplayName(str);
      // The name is set on the effect before it is added to the game, so the EffectInPlay built
      // from it carries the name.
      accessEffect().setName(str);

      AbstractCreatureInPlay channeler = this.dm.accessCreature(this.progress.getActorUIN());

      SpellBeingCast spellBeingCast = this.progress.getSpellBeingCast();
      // A progress without a spell being cast is treated as a special ability use; otherwise the
      // spell is debited.
      if (null == spellBeingCast) {
         useAbilityFor(channeler, this.progress);
      } else {
         debitSpellFor(this.dm.accessGame(), spellBeingCast);
      }

      // Only creatures that failed their save receive the lasting effect. Creatures that made it
      // are affected only through their HP entry.
      List<AbstractCreatureInPlay> victims = this.impactBody.accessFailed();
      addEffectToGame(accessEffect(), victims);

      Set<Long> touched = new HashSet<>();
      // Collects the UINs whose HP was handled, so finishTargets does not update their prior HP a
      // second time.
      applyHPDeltas(touched);

      finishTargets(touched);

      this.dm.accessGameNative().notifyPopulationChanged();
      this.dm.broadcastGame();
      this.dm.playSoundOnGMandPCs(D20Sound.ID.CAST_SPELL);
   }

   /**
    * Does nothing when the actor can no longer be found. A null result from useAbility means the
    * ability name is unknown, which is logged as a warning only.
    */
   private static void useAbilityFor(AbstractCreatureInPlay channeler, SpecialAbilityInProgress progress) {
      if (null == channeler) {
         return;
      }
      if (null == channeler.getTemplate().getSpecialAbilities().useAbility(progress.getTrueName())) {
         LoggingManager.warn(DecisionVC_ApplyEffect.class, "useSpecialAbility called on unknown ability: " + progress.getDisplayName());
      }
   }

   private static void debitSpellFor(GenericInitModel game, SpellBeingCast spellBeingCast) {
      if (null != spellBeingCast) {
         // The caster provider is assigned before spellcasting is looked up for the game.
         spellBeingCast.assignCreatureProvider_Caster();
         try {
            spellBeingCast.accessSpellcasting(game).debitSpell(spellBeingCast.accessSpell(), spellBeingCast.accessMetadata());
         } catch (ObjectNotFoundException oe) {
            LoggingManager.severe(DecisionVC_ApplyEffect.class, "Failed to debitSpell", oe);
            // A failed lookup is logged and the spell is not debited, but commit still goes on to
            // apply the effect.
            return;
         }
      }
   }

   /**
    * Positive amounts hurt and negative amounts heal by their absolute value, so -6 calls heal(6,
    * false). Zero only refreshes prior HP. The whole map is then animated on the map.
    */
   private void applyHPDeltas(Set<Long> alteredHP) {
      Map priorDeltas = this.impactBody.getHPDeltaDueMap();

      for (Iterator iterator = priorDeltas.entrySet().iterator(); iterator.hasNext(); ) {
         Map.Entry entry = (Map.Entry) iterator.next();

         AbstractCreatureInPlay target = this.dm.accessCreature((Long) entry.getKey());
         EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) entry.getValue();
         int amount = due.resolveDelta();
         if (amount > 0) {
            target.getTemplate().hurt(amount);
         } else if (amount < 0) {
            target.getTemplate().heal(-amount, false);
         } else {
            target.getTemplate().updatePriorHP();
         }

         alteredHP.add(target.getUIN());
      }

      MapAnimationFactory.playHPDeltas(this.dm, priorDeltas);
   }

   private void finishTargets(Set<Long> alteredHP) {
      // The log entry is built from the same HP map that was just applied.
      this.dm.addToGameLog(GameLogTokenFactory.buildAppliedEffect(this.dm, this.progress, this.impactBody.getHPDeltaDueMap()));

      AbstractCreatureInPlay[] targets = accessTargets();
      for (int i = 0; i < targets.length; i++) {
         AbstractCreatureInPlay target = targets[i];

         // Targets with no HP entry still get their prior HP refreshed, so every target is updated
         // once and every target's condition is explained.
         if (!alteredHP.contains(target.getUIN())) {
            target.getTemplate().updatePriorHP();
         }
         this.dm.explainCreatureCondition(target);
      }
   }

   public void cleanup() {
   }

   public AbstractApp accessApp() {
      return this.dm;
   }

   public EffectModifiers copyEffectModifiers() {
      // A deep copy made through serialization, so edits to it leave the live modifiers unchanged
      // until assignEffectModifiers is called.
      return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(this.progress.getEffect().getEffectModifiers());
   }

   public EffectModifiers accessEffectModifiers() {
      return this.progress.getEffect().getEffectModifiers();
   }

   public void assignEffectModifiers(EffectModifiers newImpact) {
      this.progress.getEffect().setEffectModifiers(newImpact);
   }

   public SpellEffectTemplate accessEffect() {
      return this.progress.getEffect();
   }

   public void resetEffect() {
      this.progress.setEffect(SpellEffectTemplate.buildDefault());
   }

   /**
    * Returns an empty array rather than null when there are no targets, so callers can loop
    * without checks.
    */
   public AbstractCreatureInPlay[] accessTargets() {
      if (this.progress.hasTargets()) {
         return this.progress.accessTargets(this.dm);
      }
      return new AbstractCreatureInPlay[0];
   }
}
