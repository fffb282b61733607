/*
 * Menu action that removes one item from the map model shown in the DM's console map view and
 * repaints that view.
 */
package com.calsatro.d20.dm.menu.item;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DestroyItemAction extends AbstractAction {

   private DM _dm;
   private ItemInPlay _item;

   public DestroyItemAction(DM dm, ItemInPlay item) {
      super("Destroy");

      _dm = dm;
      _item = item;
   }

   public void actionPerformed(ActionEvent ae) {
      // The cast assumes the console view's model is a DMMapModel.
      DMMapConsoleView mapView = _dm.accessMaps().accessConsoleView();
      ((DMMapModel) mapView.accessGenericMapModel()).removeItem(_item);

      mapView.repaint();
   }
}
