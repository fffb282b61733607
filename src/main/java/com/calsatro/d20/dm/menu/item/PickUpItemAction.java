/*
 * Moves an item from the map into a creature's inventory. A chooser dialog lists the given
 * creatures; unless it is cancelled, the item is removed from the console view's map model, its
 * template is added to the chosen creature's items, and the map view is repainted.
 */
package com.calsatro.d20.dm.menu.item;

import com.calsatro.d20.common.creature.view.GenericCreatureChooser;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

public class PickUpItemAction extends AbstractAction {

   private DM _dm;
   private ItemInPlay _item;
   /**
    * Candidate creatures, passed unchanged to the chooser.
    */
   private List _creatures;

   public PickUpItemAction(DM dm, ItemInPlay item, List creatures) {
      super("Pick Up");

      _dm = dm;
      _item = item;
      _creatures = creatures;
   }

   public void actionPerformed(ActionEvent ae) {
      GenericCreatureChooser chooser = new GenericCreatureChooser(
            _dm, _creatures, false, _dm.isCreatureIDShowing());
      chooser.showDialog(_dm.accessMaps());

      // On cancel nothing changes: the item stays on the map.
      if (!chooser.isCancelled()) {
         CreatureInPlay creature = (CreatureInPlay) chooser.getChosenCreature();

         DMMapConsoleView mapView = _dm.accessMaps().accessConsoleView();

         ((DMMapModel) mapView.accessGenericMapModel()).removeItem(_item);

         // The creature receives the item's template, not the ItemInPlay that was on the map.
         ItemTemplate template = _item.accessItem();

         creature.getTemplate().getItems().addItem(template);

         // The inner map view is repainted, not the console view itself.
         GenericMapView view = mapView.accessGenericMapView();
         
         view.repaint();
      }
   }

}
