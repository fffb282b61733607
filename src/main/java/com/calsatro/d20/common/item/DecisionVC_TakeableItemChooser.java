/*
 * Decision panel in which a creature picks one of the items in reach to take. The body combines a
 * heading naming the creature with an ItemInPlayTableConstruct over the given list.
 * Double-clicking a row commits through CommitAction, and commit hands the selected item to the
 * app. wantsToReplace lets a newer chooser for the same creature take this one's place.
 */
package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;

public class DecisionVC_TakeableItemChooser extends DecisionVC {
   private static final Dimension ICON_SIZE = new Dimension(32, 32);
   private AbstractApp app;
   private List items;
   private AbstractCreatureInPlay creature;
   private ItemInPlayTableConstruct table;

   public DecisionVC_TakeableItemChooser(AbstractApp app, List items, AbstractCreatureInPlay creature) {
      super("Items in Reach");
      this.app = app;
      this.items = items;
      this.creature = creature;
   }

   protected JComponent buildContent_Body() {
      new PublicItemInPlay(new ItemTemplate()).accessItem().assignName("Selected Item");
      ActorToTargetView heading = new ActorToTargetView(this.app, new D20Actor_AbstractCreatureInPlay(this.creature), "wants to take");
      // The table is created here, and commit reads it, so buildContent_Body has to run before
      // commit.
      this.table = new ItemInPlayTableConstruct(this.app, this.items);
      this.table.addActionListener(new DecisionVC_TakeableItemChooser.CommitAction());
      JComponent body = PanelFactory.newClearPanel(new BorderLayout(0, 4));
      body.setBorder(D20LF.Brdr.padded(4));
      body.add(heading, "North");
      body.add(this.table.buildView(), "Center");
      return body;
   }

   public void commit() throws UserVisibleException, UserCancelledException {
      PublicItemInPlay[] selectedItems = this.table.accessSelectedItems();
      // With nothing selected, commit does nothing; the table allows single selection only, so
      // index 0 is the only possible entry.
      if (selectedItems.length > 0) {
         this.app.declareItemForCreatureToTake(this.creature, selectedItems[0]);
      }
   }

   public void cleanup() {
   }

   /**
    * Returns true only for another item chooser whose creature matches this one under
    * AbstractCreatureInPlay.matches.
    */
   public boolean wantsToReplace(DecisionVC decisionVC) {
      return decisionVC instanceof DecisionVC_TakeableItemChooser ? this.creature.matches(((DecisionVC_TakeableItemChooser)decisionVC).creature) : false;
   }

   private class CommitAction implements ActionListener {
      private CommitAction() {
      }

      public void actionPerformed(ActionEvent e) {
         DecisionVC_TakeableItemChooser.this.doClick_Commit();
      }
   }
}
