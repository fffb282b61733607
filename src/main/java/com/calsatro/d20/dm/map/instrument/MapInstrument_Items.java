/*
 * Lets the DM move, copy, destroy and set the visibility of items on the map with the mouse. A
 * left press remembers the item in the clicked cell. Dragging without modifiers moves it, Alt-drag
 * removes items covering the cell under the pointer, and a Ctrl release on another cell adds a
 * copy. The drag and release handlers share the needsBroadcast flag, so the game and map go out
 * once, on release. A right press remembers an item for the popup, whose commands act on that item
 * or on the whole selection when it belongs to it.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class MapInstrument_Items extends MapInstrument_Default {
    private final DM dm;
    private final Console_ItemLibrary library;
    private final MobSelectionModel selection;
    /**
     * Set by a left press from the cell under the pointer and cleared on every left release, so
     * later drags without a new press see null.
     */
    private ItemInPlay pressedItem;
    /**
     * True once a move, copy or destroy has changed the map in the current gesture; reset at each
     * left press and after each release so at most one broadcast goes out per gesture.
     */
    private boolean needsBroadcast;
    /**
     * Item under the last right press, read by launchPopup; null when the press missed every item
     * or its cell could not be resolved.
     */
    private ItemInPlay rightPressedItem;

    public MapInstrument_Items(DM dm, Console_ItemLibrary library) {
        super(dm.accessMapView());
        this.dm = dm;
        this.library = library;
        this.selection = new MobSelectionModel();
    }

    public String getName() {
        return "Items";
    }

    public boolean cancel() {
        return true;
    }

    public Console_Abstract accessLinkedConsole() {
        return library;
    }

    @Override
    protected void leftPressedLogic(MouseEvent e) {
        // Clears any leftover change flag so only changes from this gesture lead to the release
        // broadcast.
        needsBroadcast = false;
        final Point location = resolveLocation_Cell(e, false);
        if (location != null) {
            pressedItem = (ItemInPlay) accessMapView().accessMap().getItem(location);
        }
    }

    @Override
    protected void leftReleasedLogic(MouseEvent e) {
        final GenericMapView viewUntyped = accessMapView();

        // The item does not move during a Ctrl drag, so the copy is made here. For example,
        // pressed at (2,3) and released at (4,3) with Ctrl, a copy is added at (4,3) and the
        // original stays. Releasing on the item's own cell adds nothing but still repaints.
        if (pressedItem != null && e.isControlDown()) {
            final Point location = resolveLocation_Cell(e, false);
            if (location != null && !location.equals(pressedItem.getLocation())) {
                final ItemInPlay copy = pressedItem.makeCopy();
                final DMMapModel model = (DMMapModel) viewUntyped.accessMap();
                model.addItem(copy, location);
                needsBroadcast = true;
            }
            viewUntyped.repaint();
        }

        // One broadcast covers every move, copy or destroy made since the press.
        if (needsBroadcast)
            dm.broadcastGameAndMap();

        pressedItem = null;
        needsBroadcast = false;
    }

    @Override
    protected void mouseMovedLogic(MouseEvent e) {
        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent e) {
        // A plain drag moves the pressed item. Alt destroys whatever covers the cell, whether or
        // not an item was pressed. Ctrl alone does nothing until release, and with Ctrl and Alt
        // both held the Alt destroy applies.
        final Point location = resolveLocation_Cell(e, false);
        final boolean alt = e.isAltDown();
        if (pressedItem != null && location != null) {
            if (!e.isControlDown() && !alt) {
                moveItem(location);
            } else {
                if (alt) {
                    destroyItemsAt(location);
                }
            }
        } else {
            if (alt && location != null) {
                destroyItemsAt(location);
            }
        }
    }

    /**
     * Acts only when the cell differs, so jitter inside one cell causes no repaint or broadcast.
     * For example, an item at (3,4) dragged to (5,4) gives a delta of (2,0): the point from
     * getLocation is shifted to (5,4), and the view is given the new cell.
     */
    private void moveItem(Point newLocation) {
        final GenericMapView viewUntyped = accessMapView();

        Point location = pressedItem.getLocation();
        final Point delta = new Point(newLocation.x - location.x, newLocation.y - location.y);
        if (delta.x != 0 || delta.y != 0) {
            location.translate(delta.x, delta.y);
            viewUntyped.assignMobLocation(pressedItem, newLocation);
            needsBroadcast = true;
            viewUntyped.repaint();
        }
    }

    /**
     * Removes each item whose footprint contains the cell, so stacked items all go at once.
     * Removal goes through the iterator so the loop can continue past removed entries. It repaints
     * even when nothing matched.
     */
    private void destroyItemsAt(Point location) {
        final GenericMapView viewUntyped = accessMapView();
        final DMMapModel model = (DMMapModel) viewUntyped.accessMap();
        for (Iterator i = model.getItems().iterator(); i.hasNext(); ) {
            final ItemInPlay item = (ItemInPlay) i.next();
            if (item.getFootprint().contains(location)) {
                i.remove();
                needsBroadcast = true;
            }
        }

        viewUntyped.repaint();
    }

    protected void rightPressedLogic(MouseEvent e) {
        final Point location = resolveLocation_Cell(e, false);
        rightPressedItem = location == null ? null : (ItemInPlay) accessMapView().accessMap().getItem(location);
    }

    /**
     * An Alt-click takes the right-button path (D20LF.isMacPseudoRightClick), so an Alt-drag that
     * destroyed items is broadcast here.
     */
    protected void rightReleasedLogic(MouseEvent e) {
        rightPressedItem = null;
        if (needsBroadcast)
            dm.broadcastGameAndMap();
        needsBroadcast = false;
    }

    protected void launchPopup(MouseEvent e) {
        if (rightPressedItem != null) {
            final JPopupMenu popup = D20LF.Mn.popup();

            List applyToItems;
            // If the clicked item is in the selection, the commands apply to every selected item
            // on the map; otherwise they apply only to the clicked one.
            boolean isInSelection = selection.isSelected(rightPressedItem);
            if (isInSelection)
                applyToItems = selection.accessSelectedItems(accessMapView().accessMap().getItems());
            else
                applyToItems = Collections.singletonList(rightPressedItem);

            AbstractAction[] actions = new AbstractAction[3];
            actions[0] = new ItemCommandAction_Visible(applyToItems);
            actions[1] = new ItemCommandAction_Invisible(applyToItems);
            actions[2] = new ItemCommandAction_Dynamic(applyToItems);

            final JMenu visMenu = D20LF.Mn.menu("Visiblity");
            for (int a = 0; a < actions.length; a++)
                visMenu.add(D20LF.Mn.menuItem(actions[a]));

            popup.add(visMenu);
            popup.addSeparator();
            popup.add(D20LF.Mn.menuItem(new ItemCommandAction_Destroy(applyToItems)));

            // The popup opens at the right edge of the clicked cell's on-screen rectangle, level
            // with its top.
            final Point loc = resolveLocation_Cell(e, true);
            final GenericMapView map = accessMapView();
            final Rectangle bounds = map.getFootprintBounds(new Rectangle(loc.x, loc.y, 1, 1));
            popup.show(map, bounds.x + bounds.width, bounds.y);
        }
    }

    @Override
    public void draw(Graphics2D g, GenericMapView view) {
        final Dimension size = view.getSize();

        // Marks only items whose footprint's screen rectangle overlaps the view's visible area
        // (0,0,width,height), so off-screen items are skipped.
        for (Iterator i = view.accessMap().getItems().iterator(); i.hasNext(); ) {
            final ItemInPlay item = (ItemInPlay) i.next();
            final Point location = item.getLocation();
            final Rectangle footprintBounds = view.getFootprintBounds(item.getFootprint());
            if (footprintBounds.intersects(0, 0, size.width, size.height))
                D20ImageEffects.drawTarget(g, view, location);
        }
    }

    @Override
    public void drawNotOver(Graphics2D g, GenericMapView view) {
        draw(g, view);
    }

    public MapInstrumentDropBar_Abstract buildDropBar() {
        final MapInstrumentDropBar_Message bar = new MapInstrumentDropBar_Message(this, true);
        bar.assignMessage("Drag = move items; Ctrl = dupe; Alt = destroy");
        return bar;
    }

    /**
     * Base for the popup commands. It applies doAction_Item to each item in the list fixed when
     * the popup was built, then repaints and broadcasts once for the whole batch.
     */
    private abstract class ItemCommandAction_Selected extends AbstractAction {

        private final List _items;

        private ItemCommandAction_Selected(String title, List items) {
            super(title);
            _items = items;
        }

        public void actionPerformed(ActionEvent e) {
            final GenericMapView viewUntyped = accessMapView();

            for (Iterator i = _items.iterator(); i.hasNext(); ) {
                final ItemInPlay item = (ItemInPlay) i.next();
                doAction_Item(item);
            }

            viewUntyped.repaint();

            dm.broadcastGameAndMap();
        }

        protected abstract void doAction_Item(ItemInPlay item);
    }

    /**
     * Each visibility command only sets a mask: Visible uses MASK_NONE, Invisible uses MASK_ALL
     * and Dynamic uses MASK_FOW.
     */
    private class ItemCommandAction_Visible extends ItemCommandAction_Selected {
        private ItemCommandAction_Visible(List items) {
            super("Visible", items);
        }

        protected void doAction_Item(ItemInPlay item) {
            item.setVisibilityMask(DM.MASK_NONE);
        }
    }

    private class ItemCommandAction_Invisible extends ItemCommandAction_Selected {
        private ItemCommandAction_Invisible(List items) {
            super("Invisible", items);
        }

        @Override
        protected void doAction_Item(ItemInPlay item) {
            item.setVisibilityMask(DM.MASK_ALL);
        }
    }

    private class ItemCommandAction_Dynamic extends ItemCommandAction_Selected {
        private ItemCommandAction_Dynamic(List items) {
            super("Dynamic", items);
            putValue(Action.SHORT_DESCRIPTION, "Control visiblity by Fog of War");
        }

        @Override
        protected void doAction_Item(ItemInPlay item) {
            item.setVisibilityMask(DM.MASK_FOW);
        }
    }

    /**
     * Removes each listed item from the map model; the base class then repaints and broadcasts.
     */
    private class ItemCommandAction_Destroy extends ItemCommandAction_Selected {
        private ItemCommandAction_Destroy(List items) {
            super("Destroy", items);
        }

        @Override
        protected void doAction_Item(ItemInPlay item) {
            final GenericMapView viewUntyped = accessMapView();
            final DMMapModel model = (DMMapModel) viewUntyped.accessMap();
            model.removeItem(item);
        }
    }
}
