/*
 * Edits a set of damage qualities in place, shown as a horizontal row of tokens with one token per
 * quality, followed by a Create button. Clicking a token's label opens a popup to swap that
 * quality for another, its small X button removes it, and Create opens a popup to add one. Both
 * popups list only the known qualities not already in the set, sorted. Every change mutates the
 * set passed to the constructor, rebuilds the row and then notifies change listeners, so listeners
 * see a row that already matches the set.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20PopupGumpChild;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class AttackQualityVC extends D20AbstractMVC {
   /**
    * Shared with the caller, not copied, so edits made here are visible to whoever owns the set.
    */
   private final LinkedHashSet<CreatureAttackQuality> qualities;
   private final D20PopupGump popupGump;

   /**
    * Created in buildContent_Initial; rebuildTokens relies on it and so must not run before that.
    */
   private JComponent tokenRow;

   public AttackQualityVC(final LinkedHashSet<CreatureAttackQuality> qualitySet, final D20PopupGump popupGump) {
      this.qualities = qualitySet;
      this.popupGump = popupGump;
   }

   protected JComponent buildContent_Initial() {
      this.tokenRow = Box.createHorizontalBox();

      this.rebuildTokens();

      return this.tokenRow;
   }

   /**
    * Discards all tokens and recreates them from the set in its iteration order, with a 2-pixel
    * gap after each, then appends the Create button. Revalidate and repaint make Swing lay out and
    * draw the new children.
    */
   private void rebuildTokens() {
      tokenRow.removeAll();

      for (CreatureAttackQuality quality : this.qualities) {
         tokenRow.add(new QualityToken(quality));
         tokenRow.add(Box.createHorizontalStrut(2));
      }
      tokenRow.add(LAF.Button.common(new NewQualityAction()));
      tokenRow.revalidate();
      tokenRow.repaint();
   }

   private void refreshAndNotify() {
      this.rebuildTokens();

      this.notifyChangeListeners();
   }

   private class QualityToken extends JComponent implements ActionListener {
      private final CreatureAttackQuality quality;

      private QualityToken(final CreatureAttackQuality quality) {
         this.quality = quality;

         setLayout(new BorderLayout());
         // Left padding of 10 pixels separates the label from the previous token.
         setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
         add(buildContent_Label(quality));

         add(LAF.Button.miniXInWrapper(new RemoveQualityAction()), BorderLayout.EAST);
      }

      protected JComponent buildContent_Label(final CreatureAttackQuality quality) {
         JLabel marker = D20LF.L.labelCommon(quality.declareName());
         marker.setCursor(new Cursor(Cursor.HAND_CURSOR));
         // The adapter makes the label behave like a button, calling this token's actionPerformed
         // on click.
         new ButtonMimicAdapter(marker, this);
         return marker;
      }

      @Override
      protected void paintComponent(final Graphics g) {
         Dimension d = getSize();

         // Alpha 50 out of 255 gives a faint dark tint over whatever lies behind the token.
         Color fcolor = new Color(0, 0, 0, 50);

         g.setColor(fcolor);
         g.fillRect(0, 0, d.width, d.height);

         g.drawRect(0, 0, d.width, d.height);
      }

      public void actionPerformed(final ActionEvent e) {
         NewQualityGump_Change gump = new NewQualityGump_Change(this.quality);
         // The clicked label is passed as the popup's anchor component.
         AttackQualityVC.this.popupGump.showChild(gump, (JComponent) e.getSource());
      }

      private class RemoveQualityAction extends AbstractAction {
         public void actionPerformed(final ActionEvent e) {
            // Removal uses the set's equality, and the row is then rebuilt without this token.
            AttackQualityVC.this.qualities.remove(QualityToken.this.quality);
            AttackQualityVC.this.refreshAndNotify();
         }
      }
   }

   private class NewQualityAction extends AbstractAction {
      private NewQualityAction() {
         super("Create");

         putValue(SHORT_DESCRIPTION, "Creates a new quality for this line of damage");
      }

      public void actionPerformed(final ActionEvent e) {
         NewQualityGump_New gump = new NewQualityGump_New();
         AttackQualityVC.this.popupGump.showChild(gump, (JComponent) e.getSource());
      }
   }

   /**
    * Shared popup body for adding and changing; each subclass decides in commit what to do with
    * the chosen quality.
    */
   private abstract class NewQualityGump extends D20PopupGumpChild {
      private JList choiceList;

      private NewQualityGump() {
         super(AttackQualityVC.this.popupGump);
      }

      protected JComponent buildContent() {
         List<CreatureAttackQuality> available = new ArrayList<CreatureAttackQuality>();
         // Presence is checked with the set's contains, so a table entry is hidden only if it
         // equals an entry already in the set.
         for (int i = 0; i < ALL_QUALITIES.length; i++) {
            CreatureAttackQuality current = ALL_QUALITIES[i];
            if (!qualities.contains(current))
               available.add(ALL_QUALITIES[i]);
         }

         // Sorting needs CreatureAttackQuality to be Comparable, and the list follows that natural
         // ordering, not the table order.
         Collections.sort(available);

         // When every known quality is already used there is nothing to pick, so the popup is
         // marked to close and an empty panel is returned.
         if (available.isEmpty()) {
            markForDeath();
            return new JPanel();
         }

         choiceList = D20LF.Spcl.list(available.toArray(new CreatureAttackQuality[0]));
         choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

         // The gopher watches the selection and uses isSelectionValid to decide whether a choice
         // can be committed.
         choiceList.getSelectionModel().addListSelectionListener(new Gopher());

         return choiceList;
      }

      @Override
      protected JComponent buildContent_Console() {
         return null;
      }

      protected CreatureAttackQuality accessSelected() {
         // Null when nothing is selected; both commit methods check for that before changing the
         // set.
         return (CreatureAttackQuality) choiceList.getSelectedValue();
      }

      private class Gopher extends D20PopupGump.SelectionGopher {
         @Override
         protected boolean isSelectionValid() {
            return NewQualityGump.this.accessSelected() != null;
         }
      }
   }

   private class NewQualityGump_Change extends NewQualityGump {
      private final CreatureAttackQuality replaced;

      private NewQualityGump_Change(final CreatureAttackQuality origin) {
         this.replaced = origin;
      }

      protected void commit(final D20PopupGump gump) {
         CreatureAttackQuality cause = accessSelected();
         if (null != cause) {
            // Removing first and then adding puts the chosen quality at the end of the set's
            // insertion order, so its token appears last rather than where the old one was.
            qualities.remove(this.replaced);
            qualities.add(cause);
            refreshAndNotify();
         } else
            LoggingManager.severe(AttackQualityVC.class, "Ignoring attempt to add quality when none are selected");
      }
   }

   private class NewQualityGump_New extends NewQualityGump {
      private NewQualityGump_New() {
      }

      protected void commit(final D20PopupGump gump) {
         CreatureAttackQuality cause = accessSelected();
         if (null != cause) {
            qualities.add(cause);
            refreshAndNotify();
         } else
            LoggingManager.severe(NewQualityGump.class, "Ignoring attempt to add quality when none are selected");
      }
   }

   /**
    * Every quality offered in the popups; a quality type absent from this table can never be added
    * through this view.
    */
   private static final CreatureAttackQuality[] ALL_QUALITIES = { new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Bash(), new CreatureAttackQuality_Pierce(), new CreatureAttackQuality_Magic(), new CreatureAttackQuality_Fire(), new CreatureAttackQuality_Electricity(), new CreatureAttackQuality_Cold(), new CreatureAttackQuality_Acid(), new CreatureAttackQuality_Sonic(), new CreatureAttackQuality_Critical(),
         new CreatureAttackQuality_Nonlethal(), new CreatureAttackQuality_Good(), new CreatureAttackQuality_Evil(), new CreatureAttackQuality_Lawful(), new CreatureAttackQuality_Chaotic(), new CreatureAttackQuality_Epic(), new CreatureAttackQuality_Silver(), new CreatureAttackQuality_Cold_Iron(), new CreatureAttackQuality_Admantine(), new CreatureAttackQuality_Mithral(), new CreatureAttackQuality_Force(),
         new CreatureAttackQuality_Arcane(), new CreatureAttackQuality_Necrotic(), new CreatureAttackQuality_Poison(), new CreatureAttackQuality_Psychic(), new CreatureAttackQuality_Radiant(), new CreatureAttackQuality_Thunder() };
}
