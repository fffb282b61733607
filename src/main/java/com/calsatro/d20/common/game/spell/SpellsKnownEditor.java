/*
 * Shows two spell tables, known above possible, built from the intersection and the complement of
 * a universe with the learned names. Activating a spell in either table moves it to the other
 * table, then notifies the single optional ActionListener with the command "Learn" or "Unlearn".
 * The known table is the state that accessSpellsKnown and accessKnownUniverse read back.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SpellsKnownEditor extends JComponent {
   private GenericSpellTable knownTable;
   private GenericSpellTable possibleTable;
   private ActionListener actionListener;

   public SpellsKnownEditor(SpellUniverse allKnownSpells, String[] learnedSpellNames) {
      this.knownTable = new GenericSpellTable(allKnownSpells.spawnIntersection(learnedSpellNames));
      this.knownTable.setSpellActivationListener(new SpellsKnownEditor.UnlearnSpell());
      this.possibleTable = new GenericSpellTable(allKnownSpells.spawnComplement(learnedSpellNames));
      this.possibleTable.setSpellActivationListener(new SpellsKnownEditor.LearnSpell());
      // From here the local names knownTable and possibleTable mean the scroll panes; the fields
      // are reached through this.
      JScrollPane knownTable = D20LF.Spcl.sPane(this.knownTable);
      JScrollPane possibleTable = D20LF.Spcl.sPane(this.possibleTable);
      this.setLayout(new GridLayout(2, 1, 0, 2));
      this.add(D20LF.Spcl.areaTitled("Spells Known", knownTable, Color.BLACK, D20LF.C.Init.activeBG()));
      this.add(D20LF.Spcl.areaTitled("Spells Possible", possibleTable, Color.BLACK, D20LF.C.Init.activeBG()));
      PanelFactory.fixHeight(this, 400);
      // Until setActionListener is called, fireAction does nothing; a later call replaces any
      // earlier listener.
      this.actionListener = null;
   }

   public void setActionListener(ActionListener listener) {
      this.actionListener = listener;
   }

   private void fireAction(String cmd) {
      if (this.actionListener != null) {
         this.actionListener.actionPerformed(new ActionEvent(this, 0, cmd));
      }

   }

   public String[] accessSpellsKnown() {
      return this.knownTable.accessSpellNames();
   }

   public SpellUniverse accessKnownUniverse() {
      // A new universe is built on each call from the known table's current spells.
      return new SpellUniverse(this.knownTable.accessSpells());
   }

   private class LearnSpell implements SpellActivationListener {
      private LearnSpell() {
      }

      public void recognizeSpellActivated(GenericSpell activated) {
         // Removal comes before addition and the event fires last, so a listener sees both tables
         // already updated.
         SpellsKnownEditor.this.possibleTable.removeSpell(activated);
         SpellsKnownEditor.this.knownTable.addSpell(activated);
         SpellsKnownEditor.this.fireAction("Learn");
      }
   }

   private class UnlearnSpell implements SpellActivationListener {
      private UnlearnSpell() {
      }

      public void recognizeSpellActivated(GenericSpell activated) {
         SpellsKnownEditor.this.knownTable.removeSpell(activated);
         SpellsKnownEditor.this.possibleTable.addSpell(activated);
         SpellsKnownEditor.this.fireAction("Unlearn");
      }
   }
}
