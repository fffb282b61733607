/*
 * Menu action that rolls 1d100 for a creature that is not stabilized: 10 or less stabilizes it,
 * anything higher deals 1 more damage. Both outcomes are written to the game log, and initiative
 * then advances.
 */
package com.calsatro.d20.dm.menu.creature;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AutobleedAction extends AbstractAction {

   private CreatureInPlay _creature;
   private DM _dm;
   private Component _component;
   private Point _location;

   public AutobleedAction(DM dm, CreatureInPlay creature, Component component, Point location) {
      super("Autobleed");

      _creature = creature;
      _dm = dm;
      _component = component;
      _location = location;

      // actionPerformed uses the creature without checks, so the action is disabled when there is
      // no creature or it is already stabilized.
      if (creature == null || creature.getTemplate().isStabilized())
         setEnabled(false);
   }

   public void actionPerformed(ActionEvent e) {

      int result = Dice.roll(1, 100);

      StringBuffer text = new StringBuffer(_creature.getName() + " rolls 1d100, gets a ");
      text.append(result);
      text.append(" and ");

      // A 10 percent chance: a roll of 7 stabilizes, while 42 calls hurt(1).
      if (result <= 10) {
         _creature.getTemplate().setStablized(true);
         text.append(" stabilizes!");
      } else {
         _creature.getTemplate().hurt(1);
         text.append(" slips closer to death.");
      }

      _dm.addToGameLog(GameLogTokenFactory.buildCtr(_creature, text.toString()));
      // Initiative advances after either outcome, so each roll uses up the creature's turn.
      _dm.advanceInitiative();
   }

}
