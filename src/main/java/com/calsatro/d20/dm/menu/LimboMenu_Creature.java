/*
 * Popup menu for a creature with a single Destroy entry, which asks for confirmation and then
 * removes the creature from the DM's game.
 */
package com.calsatro.d20.dm.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20MenuProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class LimboMenu_Creature extends D20MenuProvider {

   private DM _dm;

   private CreatureInPlay _creature;

   public LimboMenu_Creature(DM dm, CreatureInPlay creature) {
      _dm = dm;
      _creature = creature;
   }

   private Component _component;

   private Point _location;

   public void showMenu(Component component, int x, int y) {
      _component = component;
      // Screen position of the invoking component, moved below by the click offset.
      _location = _component.getLocationOnScreen();

      JPopupMenu menu = D20LF.Mn.popup();
      menu.add(D20LF.Mn.menuItem(new DestroyAction()));

      _location.translate(x, y);
      // The menu is centred horizontally on the click point and opened 10 pixels above it.
      menu.show(component, x - (menu.getPreferredSize().width / 2), y - 10);
   }

   private class DestroyAction extends AbstractAction {
      private DestroyAction() {
         super("Destroy");
      }

      public void actionPerformed(ActionEvent e) {
         String msg = "Permanently destroy " + _creature.toString() + "?";
         // The dialog is parented to the component stored by showMenu, so the menu must have been
         // shown before this action runs.
         boolean destroy = D20LF.Dlg.showConfirmation(_component, msg);
         if (destroy)
            _dm.accessGameNative().removeCreature(_creature, true);
      }
   }
}
