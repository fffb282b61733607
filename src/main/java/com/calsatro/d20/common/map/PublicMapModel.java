/*
 * Holds a serializable map snapshot (floor grids, walls, items, templates, markers, fog-of-war
 * data and colors) plus a transient, ordered list of the creatures on that map. setCreatures fills
 * the creature list: it drops creatures whose map UIN differs from this map's UIN, then rebuilds
 * the list in the order given by naturalCreatureOrder. creatureToFront and creatureToBack then
 * move one creature to the end or the start of that list. Lookups by cell scan from the end of the
 * list, so the last entry acts as the top-most. The transient fields are not serialized and are
 * null after deserialization until they are set again.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class PublicMapModel implements GenericMapModel, Serializable {
    private final String name;
    private final short[][] floor;
    private final short[][] floor0;
    private final ArrayList<GenericMapWall> walls;
    private final ArrayList<PublicItemInPlay> items;
    private final AutoScalingImageBundle bundle;
    private final ArrayList<MapTemplate> templates;
    private final ArrayList<MapMarker> markers;
    private final Long uin;
    private final Color gridColor;
    private final Color canvasColor;
    private final Color maskColor;
    /**
     * Creature UINs in the order creatures should be listed; setCreatures rebuilds the creature
     * list from it, so a creature whose UIN is absent here is left off the list.
     */
    private List<Long> naturalCreatureOrder;
    /**
     * Draw and hit-test order of the creatures on this map; it is transient, so setCreatures
     * rebuilds it. It stays null until getCreatures or setCreatures runs.
     */
    private transient ArrayList<AbstractCreatureInPlay> creatures;
    /**
     * UIN of the creature most recently brought to front, kept for callers; the constructor clears
     * it and it is not serialized.
     */
    private transient Long creatureToFront;

    private final LinkedList<Polygon> fowPolygons;
    private final boolean hideNegativeSpace;

    private final boolean[][] easyFOW;

    public PublicMapModel(String name, Long uin, short[][] floor, short[][] floor0, LinkedList<Polygon> fowPolygons, boolean[][] easyFOW, boolean hideNegativeSpace, ArrayList<GenericMapWall> walls, ArrayList<PublicItemInPlay> items, AutoScalingImageBundle bundle, ArrayList<MapTemplate> templates, ArrayList<MapMarker> markers, Color gridColor, Color canvasColor, Color maskColor, List<Long> naturalCreatureOrder) {
        this.name = name;
        this.uin = uin;
        this.floor = floor;
        this.floor0 = floor0;
        this.fowPolygons = fowPolygons;
        this.easyFOW = easyFOW;
        this.hideNegativeSpace = hideNegativeSpace;
        this.walls = walls;
        this.items = items;
        this.bundle = bundle;
        this.templates = templates;
        this.markers = markers;
        this.gridColor = gridColor;
        this.canvasColor = canvasColor;
        this.maskColor = maskColor;
        this.naturalCreatureOrder = naturalCreatureOrder;
        this.creatureToFront = null;
    }

    public Long getCreatureToFront() {
        return creatureToFront;
    }

    /**
     * Replaces only the order; the current creature list is not reordered until the next
     * setCreatures call.
     */
    public void setNaturalCreatureOrder(List<Long> naturalCreatureOrder, Long creatureToFront) {
        this.naturalCreatureOrder = naturalCreatureOrder;
        this.creatureToFront = creatureToFront;
        LoggingManager.debug(PublicMapModel.class, "Bringing creature to front as part of setNaturalCreatureOrder: " + creatureToFront);
    }

    public void setCreatureToFront(Long creatureToFront) {
        this.creatureToFront = creatureToFront;
        LoggingManager.debug(PublicMapModel.class, "Setting creature to front: " + creatureToFront);
    }

    public List<Long> getNaturalCreatureOrder() {
        return naturalCreatureOrder;
    }

    /**
     * Width is the length of the first row and height is the number of rows, so a grid of 20 rows
     * of 30 cells gives 30x20; a floor with zero rows throws on floor[0].
     */
    public Dimension getSize() {
        return new Dimension(floor[0].length, floor.length);
    }

    public String getName() {
        return name;
    }

    public short[][] peekFloor() {
        return floor;
    }

    /**
     * Creates an empty list on the first call, so it never returns null; the returned list is the
     * live field, so changes made by the caller alter this model.
     */
    public ArrayList<AbstractCreatureInPlay> getCreatures() {
        if (null == creatures)
            creatures = new ArrayList<AbstractCreatureInPlay>();

        return creatures;
    }

    /**
     * Scans from the last creature backwards, so where footprints overlap, the creature brought to
     * front wins. Each entry is cast to PublicCreatureInPlay, so another subclass throws
     * ClassCastException. It reads creatures directly, so setCreatures or getCreatures must have
     * run first.
     */
    public GenericCreatureModel getCreature(Point cell) {
        for (int i = creatures.size() - 1; i >= 0; i--) {
            PublicCreatureInPlay publicCreatureInPlay = (PublicCreatureInPlay) creatures.get(i);
            if (publicCreatureInPlay.getFootprint().contains(cell))
                return publicCreatureInPlay;
        }

        return null;
    }

    public ArrayList<PublicItemInPlay> getItems() {
        return items;
    }

    /**
     * Collects every item covering the cell, last-listed first: items [A, B, C] with A and C
     * covering the cell give [C, A]; an empty list means none.
     */
    public ArrayList<PublicItemInPlay> getItems(Point cell) {
        final int size = items.size();
        ArrayList<PublicItemInPlay> itemList = new ArrayList<PublicItemInPlay>();
        for (int i = size - 1; i >= 0; i--) {
            PublicItemInPlay item = items.get(i);
            if (item.getFootprint().contains(cell))
                itemList.add(item);
        }
        return itemList;
    }

    /**
     * Unlike the list variant, scans from the front and returns the first match, the bottom-most
     * item, or null.
     */
    public PublicItemInPlay getItem(Point cell) {
        for (PublicItemInPlay item : items) {
            if (item.getFootprint().contains(cell))
                return item;
        }

        return null;
    }

    public ArrayList<GenericMapWall> getWalls() {
        return walls;
    }

    /**
     * Copies only creatures whose map UIN equals this map's UIN, logging each rejected one, then
     * reorders them by naturalCreatureOrder. The raw double cast lets the loop treat each element
     * as PublicCreatureInPlay, so another subclass throws ClassCastException. A null uin throws
     * NullPointerException.
     */
    public void setCreatures(ArrayList<AbstractCreatureInPlay> creature_source) {
        this.creatures = new ArrayList<AbstractCreatureInPlay>(creature_source.size());

        for (PublicCreatureInPlay publicCreatureInPlay : (ArrayList<PublicCreatureInPlay>) (ArrayList) creature_source) {
            if (uin.equals(publicCreatureInPlay.getMapUIN()))
                creatures.add(publicCreatureInPlay);
            else
                LoggingManager.severe(PublicMapModel.class, "Denied attempt to add creature " + publicCreatureInPlay + " for wrong map");
        }

        applyNaturalCreatureOrder();
    }

    /**
     * Indexes the current creatures by UIN, empties the list and refills it in
     * naturalCreatureOrder sequence. Creatures missing from the order are dropped, UINs with no
     * creature are logged and skipped, and a repeated UIN adds the same creature twice. For
     * example, creatures {7, 9} with order [9, 4, 7] give [9, 7] and a warning for 4. A null order
     * throws.
     */
    private void applyNaturalCreatureOrder() {
        Map<Long, AbstractCreatureInPlay> lookup = new HashMap<Long, AbstractCreatureInPlay>();
        for (AbstractCreatureInPlay publicCreatureInPlay : this.creatures) {
            lookup.put(publicCreatureInPlay.getUIN(), publicCreatureInPlay);
        }

        this.creatures.clear();
        for (Long uinNatural : this.naturalCreatureOrder) {
            final AbstractCreatureInPlay creature = lookup.get(uinNatural);
            if (null != creature)
                this.creatures.add(creature);
            else
                LoggingManager.warn(PublicMapModel.class, "Creature in natural order not found: " + uinNatural);
        }
    }

    public AutoScalingImageBundle accessBundle_AutoScalingImage() {
        return bundle;
    }

    /**
     * Moves the creature to the end of the list, the top position for the reverse scan in
     * getCreature, and records its UIN. Removal uses equals and throws IllegalStateException if
     * the creature is not present.
     */
    public void creatureToFront(AbstractCreatureInPlay lpc) {
        if (!creatures.remove(lpc)) {
            throw new IllegalStateException("Creature " + lpc.toString() + " can't be brought toFront, it's not on this map");
        }

        creatures.add(lpc);
        creatureToFront = lpc.getUIN();
        LoggingManager.debug(PublicMapModel.class, "Bringing creature to front: " + lpc);
    }

    /**
     * Moves the creature to index 0, the bottom position; the recorded creatureToFront is left
     * unchanged.
     */
    public void creatureToBack(AbstractCreatureInPlay lpc) {
        if (!creatures.remove(lpc)) {
            throw new IllegalStateException("Creature " + lpc.toString() + " can't be brought toBack, it's not on this map");
        }

        creatures.add(0, lpc);
    }

    public ArrayList<MapTemplate> getTemplates() {
        return templates;
    }

    public List<MapMarker> accessMarkers() {
        return markers;
    }

    public final Long getUIN() {
        return uin;
    }

    @Override
    public Color getCanvasColor() {
        return canvasColor;
    }

    @Override
    public Color getGridColor() {
        return gridColor;
    }

    @Override
    public Color getMaskColor() {
        return maskColor;
    }

    @Override
    public LinkedList<Polygon> getFOWPolygons() {
        return fowPolygons;
    }

    @Override
    public boolean isHideNegativeSpace() {
        return hideNegativeSpace;
    }

    public short[][] peekFloor0() {
        return floor0;
    }

    public boolean[][] peekEasyFOW() {
        return easyFOW;
    }

    /**
     * Treats any two creatures with positive template HP as equal; otherwise it returns the HP
     * difference, so with HP -3 and 5 the first sorts ahead.
     */
    private class CreatureHPComparator implements Comparator<AbstractCreatureInPlay> {
        public int compare(AbstractCreatureInPlay one, AbstractCreatureInPlay two) {
            short aHPA = one.getTemplate().getHP();
            short aHPB = two.getTemplate().getHP();
            if (aHPA > 0 && aHPB > 0)
                return 0;
            return aHPA - aHPB;
        }
    }

    /**
     * Sorts by descending template size: compare(size 4, size 2) returns 2 - 4 = -2, so the larger
     * creature comes first.
     */
    private class CreatureSizeComparator implements Comparator<AbstractCreatureInPlay> {
        public int compare(AbstractCreatureInPlay one, AbstractCreatureInPlay two) {
            byte sizeOne = one.getTemplate().getSize();
            byte sizeTwo = two.getTemplate().getSize();
            return sizeTwo - sizeOne;
        }

    }

    private static final long serialVersionUID = 9204112236122929070L;
}
