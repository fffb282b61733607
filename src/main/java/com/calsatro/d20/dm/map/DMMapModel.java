/*
 * Holds the Dungeon Master's full state for one map: tile grids, walls, creatures, items,
 * templates, markers, fog-of-war polygons, an optional per-square easy fog grid, colors and view
 * state. All grids are indexed [y][x], and getSize reads its dimensions from floor, so floor must
 * exist before any size-dependent call; the sized constructor allocates it before calling reset.
 * Creatures and items are kept in draw order: list position 0 is the back, and point lookups scan
 * from the end so the topmost object wins. Grids travel as gzip plus Base64 strings through paired
 * encode and decode accessors. Fog coverage tests combine easy fog, visible polygons and a lazily
 * cached negative-space area.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.decision.DecisionVC_AbstractPortable;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.instrument.fow.FogOfWarRegion;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.res.server.ResWiring;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class DMMapModel implements Knot.Provider, GenericMapModel, Serializable, CryptUtil.Encryptable {
	/**
	 * Next id handed out by generateKnotId, which returns the current value and then increments
	 * it, so the first knot gets 0.
	 */
	private volatile int knotCount = 0;

    private String name;

    private String moduleName;

    /**
     * Main tile grid; a Dimension of 20x10 gives floor.length 10 and floor[0].length 20, and
     * getSize derives the map size from it.
     */
    private short[][] floor;

    /**
     * @see #setFloor0Encoded(String)
     */
    private short[][] floor0;

    /**
     * @see #setFloorMaskEncoded(String)
     */
    @Deprecated // to be converted to FoW regions
    private int[][] legacyFloorMask;

    /**
     * Simple FOW
     */
    private boolean[][] easyFOW;

    private ArrayList<GenericMapWall> walls;

    private ArrayList<AbstractCreatureInPlay> creatures;

    private ArrayList<ItemInPlay> items;

    private AutoScalingImageBundle bundleASI;

    private ArrayList<MapTemplate> templates;

    private ArrayList<MapMarker> markers;

    /**
     * Counter shared by every instance in this JVM; assignUIN takes the current value and then
     * advances it, so the first map created gets 1.
     */
    private static long nextUIN = 1;

    /**
     * Transient, so it is not part of the serialized state and must be given again through
     * assignUIN; equals and toString both depend on it being set.
     */
    private transient Long uin;

    /**
     * Fog regions in map coordinates; the cached negativeSpace is built from these and from the
     * map size.
     */
    private LinkedList<Polygon> fowPolygons;

    private boolean hideNegativeSpace;

    private GenericMapViewState viewState;

    private Short referenceID;

    private Color gridColor;

    private Color canvasColor;

    private Color maskColor;

    private String version;

    private boolean encrypted;

    @Deprecated
    public DMMapModel(){
        assignUIN();

        this.hideNegativeSpace = false;

        this.name = "?";
        this.moduleName = "";

        this.walls = new ArrayList<GenericMapWall>();
        this.creatures = new ArrayList<AbstractCreatureInPlay>();
        this.items = new ArrayList<ItemInPlay>();
        this.bundleASI = new AutoScalingImageBundle();
        this.templates = new ArrayList<MapTemplate>();

        fowPolygons = new LinkedList<Polygon>();

        this.markers = null;

        referenceID=null;

        this.canvasColor = Color.BLACK;
        // The mask starts equal to the canvas color; the sized constructor then sets white canvas
        // and black mask.
        this.maskColor = this.canvasColor;
        this.gridColor = D20LF.C.Map.grid();

        this.viewState = new GenericMapViewState();

        this.version = D20.VERSION;
    }

    /**
     * floor and floor0 are allocated before reset, because reset reads getSize and zeroes both
     * grids; reset then replaces the collections and view state that the default constructor
     * created.
     */
    public DMMapModel( String name, String moduleName, Dimension size){
        this();
        this.name = name;
        this.moduleName = moduleName;

        this.floor = new short[size.height][size.width];
        this.floor0 = new short[size.height][size.width];
        this.legacyFloorMask = null;
        // With easyFOW null, hasEasyFOW is false and reset leaves easy fog off.
        this.easyFOW = null;

        this.canvasColor = Color.WHITE;
        this.maskColor = Color.BLACK;

        this.reset();

        this.encrypted = false;
    }

	@Override
	public int generateKnotId() {
		return this.knotCount++;
	}

	/**
	 * @deprecated
	 * Only used for serialization.
	 */
	@Deprecated
	public int getKnotCount(){
		return this.knotCount;
	}

	/**
	 * @deprecated
	 * Only used for serialization.
	 */
	@Deprecated
	public void setKnotCount( int knotCount ){
		this.knotCount = knotCount;
	}

	public Long getUIN(){
		return this.uin;
	}

	public void assignUIN(){
		// Each call gives this map a new id, so calling it again changes equals and toString for
		// this instance.
		this.uin = new Long(nextUIN++);
	}

	/**
	 * Zeroes floor and floor0 in place, so arrays obtained earlier from peekFloor or peekFloor0
	 * see the cleared values. Polygons are cleared and the cached negative space dropped; an
	 * existing easy fog grid is re-covered entirely rather than removed. Markers, colors, name and
	 * encryption flag are kept.
	 */
	public void reset(){
		Dimension size = this.getSize();
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				this.floor[y][x] = 0;
				this.floor0[y][x] = 0;
			}
		}

        this.fowPolygons.clear();
        this.resetNegativeSpace();
        if( this.hasEasyFOW() )
        	this.establishEasyFOW();

		this.creatures = new ArrayList<AbstractCreatureInPlay>();
		this.walls = new ArrayList<GenericMapWall>();
		this.items = new ArrayList<ItemInPlay>();
		this.bundleASI = new AutoScalingImageBundle();
		this.templates = new ArrayList<MapTemplate>();

		this.viewState = new GenericMapViewState();

		this.referenceID=null;
	}

	public GenericMapViewState getViewState(){
		return this.viewState;
	}

	public Dimension getSize(){
		// Width comes from the first row, so the floor must have at least one row.
		return new Dimension( this.floor[0].length, this.floor.length );
	}

	/**
	 * Accepts 0..width-1 and 0..height-1; on a 20x10 map (19,9) is inside and (20,0) is outside.
	 */
	public boolean containsCoordinate( Point loc ){
		Dimension size = this.getSize();
		return loc.x >= 0 && loc.x < size.width
			&& loc.y >= 0 && loc.y < size.height;
	}

    /**
     * Checks run in order: the creature must not be bound to a different map name, must not
     * already be in the list, and must land inside the grid. Only then is it bound to this map by
     * name and UIN and appended at the front of the draw order.
     */
    public void addCreature( CreatureInPlay creature, Point location ){
    	String mapName = creature.getMapName();
    	if( null!=mapName && !mapName.equals(this.name) )
    		throw new IllegalStateException("This creature still belongs to another map "+mapName);

    	if( this.creatures.contains(creature))
    		throw new IllegalStateException("This map already has this creature");

        if( !containsCoordinate( location ) )
        	throw new IllegalArgumentException("Creature "+creature+" has invalid location "+location+" for map "+this.name);

        creature.setMapName(this.getName());
        creature.setMapUIN(this.getUIN());
        creature.setLocation(location);
        this.creatures.add(creature);
    }

	/**
	 * Uses matches rather than list identity or equals, so a different object that matches a
	 * listed creature also counts.
	 */
	public boolean hasCreature(AbstractCreatureInPlay creature) {
		if (creature == null) {
			return false;
		}

		for (AbstractCreatureInPlay current : this.creatures) {
			if (creature.matches(current)) {
				return true;
			}
		}

		return false;
	}

    /**
     * An unlisted creature raises IllegalArgumentException before putInLimbo is called, so a
     * failed removal leaves the creature untouched.
     */
    public void removeCreature( CreatureInPlay creature ){
    	if( !this.creatures.remove(creature))
    		throw new IllegalArgumentException("Creature "+creature+" can't be removed from map "+this.name);

		creature.putInLimbo();
    }

    /**
     * Hands over the live list and installs a fresh empty one, so later changes to the map do not
     * affect the returned list.
     */
    public ArrayList<AbstractCreatureInPlay> pullCreatures(){
    	ArrayList<AbstractCreatureInPlay> onMap = this.creatures;
    	this.creatures = new ArrayList<AbstractCreatureInPlay>();
    	return onMap;
    }

    /**
     * The end of the list is drawn last and is found first by getCreature, so moving a creature
     * there brings it to the front.
     */
    public void creatureToFront( AbstractCreatureInPlay creature ){
        boolean didExist = this.creatures.remove( creature );
        if( didExist )
        	this.creatures.add( creature );
        else
        	throw new IllegalStateException("Creature "+creature.toString()+" can't be brought toFront, it's not on this map");
    }

    /**
     * Reinserting at index 0 puts the creature behind all others.
     */
    public void creatureToBack( AbstractCreatureInPlay creature ){
        boolean didExist = this.creatures.remove( creature );
        if( didExist )
        	this.creatures.add( 0, creature );
        else
        	throw new IllegalStateException("Creature "+creature.toString()+" can't be brought toBack, it's not on this map");
    }

    /**
     * Scans from the end so that, where footprints overlap, the creature drawn on top is returned.
     */
    public GenericCreatureModel getCreature( Point coordinate ){
    	if( null==coordinate )
    		return null;

        ArrayList<AbstractCreatureInPlay> creatures = this.creatures;
        for( int i=creatures.size()-1; i>=0; i--){
            AbstractCreatureInPlay creatureRef = creatures.get(i);
            if(creatureRef.getFootprint().contains(coordinate))
                return creatureRef;
        }

        return null;
    }

    public ArrayList<ItemInPlay> getItems(){
        return this.items;
    }

    /**
     * The uin argument must not be null, since it is unboxed for the comparison.
     */
    public ItemInPlay accessItem( Long uin ){
    	for( ItemInPlay item : this.items )
    		if( item.getUIN() == uin.longValue() )
    			return item;

    	return null;
    }

    /**
     * The location is stored as given and the item is appended; unlike addCreature, no bounds or
     * duplicate check is made here.
     */
    public void addItem( ItemInPlay item, Point location ){
    	item.setLocation(location);
    	item.setMapUIN(this.uin);
        this.items.add(item);
    }

    public void removeItem( ItemInPlay item ){
    	if( !this.items.remove(item) )
    		throw new IllegalArgumentException("Tried to delete nonexistent item: "+item);

    	// Clearing the map UIN happens only after a successful removal.
    	item.setMapUIN(null);
    }

    public PublicItemInPlay getItem( Point coordinate ){
        ArrayList<ItemInPlay> items = this.items;
        for( int i=items.size()-1; i>=0; i--){
            ItemInPlay itemRef = items.get(i);
            if(itemRef.getFootprint().contains(coordinate))
                return itemRef;
        }

        return null;
    }

	public ItemInPlay getItem(long uin) {
		for (ItemInPlay current : this.items)
			if (uin == current.getUIN())
				return current;

		return null;
	}

    /**
     * Collects every item whose footprint contains the point, topmost first.
     */
    public ArrayList<ItemInPlay> getItems( Point coordinate ){
        int itemCount = this.items.size();
        ArrayList<ItemInPlay> gathered = new ArrayList<ItemInPlay>();
        for( int i=itemCount-1; i>=0; i--){
            ItemInPlay itemRef = this.items.get(i);
            if(itemRef.getFootprint().contains(coordinate))
               gathered.add(itemRef);
        }

        return gathered;
    }

	public String getName(){
		return this.name;
	}

	public void setName(String name ){
		this.name = name;
	}

	public void setModuleName( String moduleName ){
		this.moduleName = moduleName;
	}

	public String getModuleName(){
		return this.moduleName;
	}

	public short[][] peekFloor(){
		return this.floor;
	}

	public void pokeFloor(short[][]floor){
		this.floor = floor;
	}

	/**
	 * Serializes the grid, gzips it and Base64-encodes the bytes; any failure is rethrown
	 * unchecked.
	 */
	private static String encodeFloor( short[][] floor ){
        try {
            return ObjectLibrary.base64EncodeBytes(ObjectLibrary.gzipObject(floor) );
        } catch (Exception e) {
            throw new RuntimeException( "Unable to encode floor", e);
        }
	}

    private static short[][] decodeFloor( String text ) {
        try {
            return decodeArray( text, short[][].class );
        } catch (Exception e) {
            throw new RuntimeException( "Unable to decode floor", e);
        }
    }

    /**
     * Reverses the encoding: Base64 decode, gunzip, then read one serialized object and cast it to
     * the requested array type.
     */
    private static <T> T decodeArray( String text, final Class<T> type ) throws Exception {
        ObjectInputStream in = new ObjectInputStream( new GZIPInputStream( new ByteArrayInputStream( ObjectLibrary.base64DecodeString(text) ) ) ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                String className = desc.getName();
                // Only the requested array class and its component class are resolved; for
                // short[][] these are the names "[[S" and "[S", and any other class in the stream
                // raises InvalidClassException before it is loaded.
                if( !className.equals(type.getName()) && !className.equals(type.getComponentType().getName()) )
                    throw new InvalidClassException( className, "Unexpected class in encoded array" );
                return super.resolveClass(desc);
            }
        };
        try {
            // type.cast throws ClassCastException if the object read is not of the requested type;
            // the finally block closes the stream in that case too.
            return type.cast( in.readObject() );
        } finally {
            in.close();
        }
    }

	/**
	 * Not to be confused with the legacy
	 * {@link #getFloor0Encoded()}.
	 */
	public String getFloorEncoded(){
		return encodeFloor(this.floor);
	}

	/**
	 * Not to be confused with the legacy
	 * {@link #setFloor0Encoded(String)}.
	 */
	public void setFloorEncoded( String text ){
		this.floor = decodeFloor(text);
	}

	/** @deprecated */
	@Deprecated
	public String getFloor0Encoded(){
		return encodeFloor(this.floor0);
	}

	/** @deprecated */
	@Deprecated
	public void setFloor0Encoded( String text ){
		this.floor0 = decodeFloor(text);
	}

    /**
     * Unions every polygon, visible or not, into one Area; returns null when there are none, which
     * also keeps combineShapes from being called with an empty list.
     */
    public Shape combinedFogOfWarRegions(){
        if(!this.fowPolygons.isEmpty()){
            List<Shape> shapes = buildShapes();
            return combineShapes(shapes);
        }
        else
            return null;
    }

	public List<FogOfWarRegion> buildRegions(){
		LinkedList<Polygon> polys = this.fowPolygons;
		ArrayList<FogOfWarRegion> regions = new ArrayList<FogOfWarRegion>(polys.size());

		for( Polygon poly : polys )
			regions.add(new FogOfWarRegion(poly));

		return regions;
	}

    public List<Shape> buildShapes(){
		LinkedList<Polygon> polys = this.fowPolygons;
		ArrayList<Shape> shapes = new ArrayList<Shape>(polys.size());

		for( Polygon poly : polys )
			shapes.add(GenericMapView.normalize(poly));

		return shapes;
    }

    /**
     * Squares outside the grid count as uncovered.
     */
    private boolean isEasyFOWCovered( int x, int y ){
    	if( x<0 || y<0 || x>=this.easyFOW[0].length || y>=this.easyFOW.length )
    		return false;
    	else
    		return this.easyFOW[y][x];
    }

    /**
     * Walks every square of the rectangle; one uncovered or off-grid square gives false. A
     * rectangle with zero width or height runs no iterations and gives true while easy fog exists;
     * with no easy fog grid the answer is always false.
     */
    private boolean isEasyFOWCoveringRect( Rectangle tracker ){
    	if( this.hasEasyFOW() ){
    		for( int x=tracker.x+tracker.width; x-->tracker.x; )
    			for( int y=tracker.y+tracker.height; y-->tracker.y; )
    				if( !this.isEasyFOWCovered(x,y) )
    					return false;
    				
    		return true;
    	}else
    		return false;
    }

	/**
	 * Easy fog is checked first and answers true on full coverage; otherwise the test shrinks the
	 * unit footprint and asks whether the union of intersecting visible polygons, plus negative
	 * space when hidden, contains it.
	 */
	public boolean doesFogOfWarCompleteCoverUnit(GenericMapObject unit, DMMapView mapView) {
		Rectangle unitBounds = unit.getFootprint();

		{
			// Easy FOW regions are a single Rect
			if (this.isEasyFOWCoveringRect(unitBounds))
				return true;
		}

		List<Shape> fogShapes = null;
		// The inset is 5% of the width on each side, and the same width-based inset is applied
		// vertically. For a 2x2 footprint at (3,4) the offset is 0.1 and the tested rectangle is
		// (3.1, 4.1, 1.8, 1.8), so fog that stops at the unit's edge still counts as covering it.
		double offset = unitBounds.width * 0.05;
		double offset_wide = offset * 2;
		Rectangle2D.Double slimTracker = new Rectangle2D.Double(unitBounds.x + offset, unitBounds.y + offset, unitBounds.width - offset_wide, unitBounds.height - offset_wide);
		for (Polygon p : this.fowPolygons) {
			if (!p.isVisible())
				continue;
			Shape fogShape = GenericMapView.normalize(p);
			// Only polygons touching the shrunken rectangle are gathered, keeping the Area union
			// small.
			if (fogShape.intersects(slimTracker)) {
				if (fogShapes == null) {
					fogShapes = new ArrayList<Shape>();
				}
				fogShapes.add(fogShape);
			}
		}
		// fogShapes is non-null only when at least one shape was added, which meets combineShapes'
		// need for a non-empty list.
		if (fogShapes != null) {
			Area fogArea = combineShapes(fogShapes);
			if (this.isHideNegativeSpace()) {
				fogArea.add(this.getNegativeSpace());
			}
			return fogArea.contains(slimTracker);
		} else if (this.isHideNegativeSpace()) {
			return this.getNegativeSpace().contains(slimTracker);
		}
		return false;
	}

	// Keep in map space, just squares 0,0 to width,height
	private transient Area negativeSpace = null;

	/**
	 * Built on first use from the current size and polygons, then cached until resetNegativeSpace
	 * clears it; reset and resize both clear it. The lock keeps concurrent callers from building
	 * it twice.
	 */
	private Area getNegativeSpace() {
		synchronized (this) {
			if (null == this.negativeSpace) {
				LoggingManager.debug(DMMapModel.class, "Rebuilding negative space");
				this.negativeSpace = GenericMapView.buildNegativeAreaInMapSpace(this.getSize(), fowPolygons);
			}
			return this.negativeSpace;
		}
	}

	public void resetNegativeSpace() {
		synchronized (this) {
			this.negativeSpace = null;
		}
	}

    /**
     * The list must hold at least one shape, since the first next() call has no guard. A single
     * shape is wrapped directly; further shapes are added into the same Area.
     */
    private static Area combineShapes(final List<Shape> toAdd) {
        Iterator<Shape> iterator = toAdd.iterator();
        Shape shape = iterator.next();

        if(!iterator.hasNext()) return new Area(shape);

        Area area = new Area(shape);

        while(iterator.hasNext()) {
            shape = iterator.next();

            area.add(new Area(shape));
        }

        return area;
    }

	/** @deprecated */
	@Deprecated
	public String getFloorMaskEncoded(){
        // A null mask encodes to null, and setFloorMaskEncoded maps null back to null.
        if( null==this.legacyFloorMask )
            return null;

        try {
            return ObjectLibrary.base64EncodeBytes(ObjectLibrary.gzipObject( this.legacyFloorMask ) );
        } catch (Exception e) {
            throw new RuntimeException( "Unable to encode floor", e);
        }
	}

	/** @deprecated */
	@Deprecated
	public void setFloorMaskEncoded( String text ){
        if( null==text )
            this.legacyFloorMask = null;
        else
            try {
                // Decodes through the same class-restricted reader, here accepting only int[][]
                // and int[].
                this.legacyFloorMask = decodeArray( text, int[][].class );
            } catch (Exception e) {
                throw new RuntimeException( "Unable to decode floor", e);
            }
	}

	public LinkedList<Polygon> getFOWPolygons(){
		return this.fowPolygons;
	}

    /** @deprecated */
    @Deprecated
	public void setFOWPolygons(LinkedList<Polygon> fowPolygons) {
		this.fowPolygons = fowPolygons;
	}

	public boolean isHideNegativeSpace() {
		return hideNegativeSpace;
	}

	public void setHideNegativeSpace(boolean hideNegativeSpace) {
		this.hideNegativeSpace = hideNegativeSpace;
	}

	public ArrayList<GenericMapWall> getWalls(){
		return this.walls;
	}

	/**
	 * A wall equal to an existing one replaces it at the same index, keeping list order; otherwise
	 * it is appended, so equal walls never appear twice through this method.
	 */
	public void addWall( GenericMapWall wall ){
		final int wallCount = this.walls.size();
		for( int w=0; w<wallCount; w++ ){
			GenericMapWall wallCurrent = this.walls.get(w);
			
			if( wall.equals(wallCurrent) ){
				this.walls.set(w, wall);
				return;
			}
		}

		this.walls.add( wall );
	}

	/**
	 * Matches in either direction, so a wall from (1,2) to (5,2) is removed by (1,2,5,2) and by
	 * (5,2,1,2); every matching wall is removed, not just the first.
	 */
	public void removeWall( int startX, int startY, int endX, int endY ){
		for( Iterator<GenericMapWall> iter = this.walls.iterator(); iter.hasNext(); ){
			GenericMapWall wall = iter.next();

	        if( wall.equals(startX, startY, endX, endY ) || wall.equals(endX, endY, startX, startY ) )
				iter.remove();
		}
	}

	public ArrayList<AbstractCreatureInPlay> getCreatures(){
		return this.creatures;
	}

	public AutoScalingImageBundle accessBundle_AutoScalingImage(){
		return this.bundleASI;
	}

    @Override
    public boolean equals( Object other ){
        if( other instanceof DMMapModel )
            return this.uin.equals(((DMMapModel)other).uin);
        else
            return false;
    }

    /**
     * The item category is looked up once and shared, because creatures carry items that need the
     * same id mapping as loose items.
     */
    public void rewire( ResWiring resWiring ){
    	CategoryImportEntities itemEntities = resWiring.get("ITEM");
    	rewireFloor(resWiring.get("FLR"));
    	rewireCreatures(resWiring.get("CTR"), itemEntities);
    	rewireItems(itemEntities);
    }

	private void rewireFloor(CategoryImportEntities entities) {
		Dimension mapSize = getSize();
    	short[][] floor = peekFloor();
    	
    	for( int y=0; y<mapSize.height; y++ )
    		for( int x=0; x<mapSize.width; x++ )
    			if( floor[y][x]>256 )
    				try{
    					floor[y][x] = entities.getNewIDFromOldID(floor[y][x]);
    				}catch(UnknownEntityException e){
    					LoggingManager.severe(DMMapModel.class, e.getMessage());
    				}
    	
    	// Image bundles reference the same floor category, so they are remapped with the same
    	// entities.
    	this.bundleASI.rewire(entities);
	}

	private void rewireCreatures(CategoryImportEntities entities, CategoryImportEntities itemEntities) {
		DecisionVC_AbstractPortable.rewireCreatures(this.getCreatures(), entities, itemEntities);
	}

	private void rewireItems(CategoryImportEntities itemEntities){
		DecisionVC_AbstractPortable.rewireItems(this.getItems(), itemEntities);
	}

	public ArrayList<MapTemplate> getTemplates() {
		return this.templates;
	}

	/**
	 * When the legacy mask holds anything of interest, the user picks a mode: Easy replaces it
	 * with a fully covered easy fog grid, Primitive or Fused convert it into polygons, and
	 * conversion failures are shown in a dialog instead of being thrown. The hint is shown after
	 * any choice.
	 */
	public void handleLegacyFogOfWar(DM dm, BlockerView dialogView) {
		if (LegacyFoWConverter.isInteresting(this.legacyFloorMask)) {
			LegacyFoWConverter.Mode mode = LegacyFoWConverter.showConfirmation(dialogView);

			if (mode == LegacyFoWConverter.Mode.Easy) {
				this.establishEasyFOW();
			} else if (mode == LegacyFoWConverter.Mode.Primitive || mode == LegacyFoWConverter.Mode.Fused) {
				try {
					LegacyFoWConverter.convertLegacyFoW(dm, this, this.legacyFloorMask, dialogView, mode == LegacyFoWConverter.Mode.Fused);
				} catch (Exception x) {
					D20LF.Dlg.showError(dialogView, "Failed to convert Legacy Fog of War.", x);
				}
			}
			dm.triggerHint("legacy_fow_convert", dialogView);
		}

		// The legacy mask is dropped in every case, so this conversion runs at most once per
		// loaded map.
		this.legacyFloorMask = null;
	}

	/**
	 * Restores links after loading: creatures are checked and bound to this map, creatures missing
	 * from the game-wide registry are re-added, items are bound, and each polygon's bounds,
	 * normals and anchor are recomputed.
	 */
	public void sanityCheck(DM dm, BlockerView owner) {
		GameModel gameModel = dm.accessGameNative();
		Map accessMapOfAllCreatures = gameModel.accessMapOfAllCreatures();
		// The list is declared with the abstract type but is read here as CreatureInPlay; a
		// different subtype in it would fail with ClassCastException.
		for (CreatureInPlay currentCreature : (ArrayList<CreatureInPlay>) (ArrayList) this.creatures) {
			currentCreature.sanityCheck(dm);

			currentCreature.assignMap(this);

			// The game model's registry is keyed by boxed creature UIN, so the lookup key is boxed
			// the same way.
			Long creatUin = new Long(currentCreature.getUIN());
			if (!accessMapOfAllCreatures.containsKey(creatUin)) {
				LoggingManager.severe(DMMapModel.class, "Creature " + currentCreature.getName() + " on Map but not in CreatureBar, fixing.");
				gameModel.addCreature(currentCreature);
			}
		}

		for (ItemInPlay currentItem : this.items) {
			currentItem.assignMap(this);
		}

		for( Polygon poly : fowPolygons ){
			poly.calcBounds();
			poly.calcNormals();
			poly.centerAnchor();
		}
	}

	public final Short getReferenceID() {
		return referenceID;
	}

	public final void setReferenceID(Short referenceID) {
		this.referenceID = referenceID;
	}

	@Override
	public String toString(){
		return "Map_"+this.uin.toString();
	}

	/**
	 * Returns a read-only view, or an empty list when the markers field is null.
	 */
	public synchronized List<MapMarker> accessMarkers() {
		if (null == this.markers)
			return Collections.emptyList();
		else
			return Collections.unmodifiableList(this.markers);
	}

	public synchronized boolean deleteMarker(MapMarker.MarkerKey key) {
		if (null == this.markers)
			return false;

		final int size = this.markers.size();
		for (int i = 0; i < size; i++) {
			MapMarker current = this.markers.get(i);
			if (key.matches(current)) {
				this.markers.remove(i);
				// An emptied list is set back to null so that a map with no markers keeps the same
				// form as a new one.
				if (this.markers.isEmpty())
					this.markers = null;
				return true;
			}
		}
		return false;
	}

	public synchronized boolean replaceMarker(MapMarker.MarkerKey key, MapMarker replacementFor) {
		if (null == this.markers)
			return false;

		final int size = this.markers.size();
		for (int i = 0; i < size; i++) {
			MapMarker current = this.markers.get(i);
			if (key.matches(current)) {
				// The replacement goes into the matched slot, keeping its position; the key is not
				// checked against other markers.
				this.markers.set(i, replacementFor);
				return true;
			}
		}

		return false;
	}

	/**
	 * With basedOffFocus, the marker is placed at the view focus clamped into the grid; on a 20x10
	 * map a focus of (25,-3) becomes (19,0). The clamped values are written into the Point
	 * returned by getFocus.
	 */
	public synchronized boolean addMarker(MapMarker marker, boolean basedOffFocus) {
		if (basedOffFocus) {
			final Point focus = this.viewState.getFocus();
			final Dimension size = this.getSize();

			if (focus.x < 0)
				focus.x = 0;
			else if (focus.x >= size.width)
				focus.x = size.width - 1;

			if (focus.y < 0)
				focus.y = 0;
			else if (focus.y >= size.height)
				focus.y = size.height - 1;

			marker.setX(focus.x);
			marker.setY(focus.y);
		}

		// The first marker goes into a new list without a key check, as there is nothing to
		// compare against.
		if (null == this.markers) {
			this.markers = new ArrayList<MapMarker>(2);
			this.markers.add(marker);
			return true;
		}

		// A marker whose key matches an existing one is rejected and false is returned; otherwise
		// it is inserted at the front of the list.
		MapMarker.MarkerKey key = marker.buildKey();
		final int size = this.markers.size();
		for (int i = 0; i < size; i++) {
			MapMarker current = this.markers.get(i);
			if (key.matches(current))
				return false;
		}

		this.markers.add(0, marker);
		return true;
	}

	public String getVersion(){
		return this.version;
	}

	public void setVersion( String version ){
		this.version = version;
	}

	/**
	 * Copies the overlap of old and new sizes and leaves the rest zero. Resizing 20x10 to 15x12
	 * copies rows 0 to 9 with their first 15 columns; rows 10 and 11 stay zero.
	 */
	private static short[][] copyFloor(short[][] floor, Dimension dimension) {
		short[][] copy = new short[dimension.height][dimension.width];

		for (int i = 0; i < Math.min(floor.length, dimension.height); i++) {
			short[] floor_r = floor[i];
			System.arraycopy(floor_r, 0, copy[i], 0, Math.min(floor_r.length, dimension.width));
		}
		return copy;
	}

	public void resize(Dimension dimension) {
		this.floor = copyFloor(this.floor, dimension);
		this.floor0 = copyFloor(this.floor0, dimension);
		// The negative space is built from the map size, so it is dropped when the size changes.
		this.resetNegativeSpace();
		
		if( this.hasEasyFOW() ){
			// Built at the new size; rows beyond the old height get no copy and stay fully
			// covered.
			boolean[][] easyFOW_rs = new boolean[dimension.height][dimension.width];
			for( int i=0; i<dimension.height; i++ ){
				// new squares start covered, existing squares keep their state
				Arrays.fill(easyFOW_rs[i], true);
				if( i<easyFOW.length )
					System.arraycopy(easyFOW[i], 0, easyFOW_rs[i], 0, Math.min(easyFOW[i].length, dimension.width));
			}
			this.easyFOW = easyFOW_rs;
		}
	}

	/**
	 * Maps without floor0 get an all-zero grid of the current size on first access, so callers
	 * never receive null here.
	 */
	public short[][] peekFloor0(){
		if( null==this.floor0 ){
			LoggingManager.info(DMMapModel.class, "Initializing legacy map with floor0");
			final Dimension size = this.getSize();
			this.floor0 = new short[size.height][size.width];
		}
		return this.floor0;
	}

	public void pokeFloor0(short[][] floor0){
		this.floor0 = floor0;
	}

	/** @deprecated */
	@Deprecated
	public void setCreatures( ArrayList<AbstractCreatureInPlay> creatures ){
		this.creatures = creatures;
	}

	/** @deprecated */
	@Deprecated
	public void setWalls( ArrayList<GenericMapWall> walls ){
		this.walls = walls;
	}

	/** @deprecated */
	@Deprecated
	public void setItems( ArrayList<ItemInPlay> items ){
		this.items = items;
	}

	/** @deprecated */
	@Deprecated
	public void setBundle_ASI(AutoScalingImageBundle bundleASI) {
		this.bundleASI = bundleASI;
	}

	/** @deprecated */
	@Deprecated
	public AutoScalingImageBundle getBundle_ASI(){
		return this.bundleASI;
	}

	/** @deprecated */
	@Deprecated
	public void setTemplates( ArrayList<MapTemplate> templates ){
		this.templates = templates;
	}

	/** @deprecated */
	@Deprecated
	public void setViewState(GenericMapViewState viewState) {
		this.viewState = viewState;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	public Color getCanvasColor() {
		return canvasColor;
	}

	public void setCanvasColor(Color canvasColor) {
		this.canvasColor = canvasColor;
	}

	public Color getMaskColor() {
		return maskColor;
	}

	public void setMaskColor(Color maskColor) {
		this.maskColor = maskColor;
	}

	/** @deprecated */
	@Deprecated
	public ArrayList<MapMarker> getMarkers() {
		return markers;
	}

	/** @deprecated */
	@Deprecated
	public void setMarkers( ArrayList<MapMarker> markers ){
		this.markers = markers;
	}

	/**
	 * True when this map is flagged, or when any creature's template asks for encryption, so one
	 * such creature is enough to require it for the whole map.
	 */
	public boolean shouldBeEncrypted() {
		if (this.encrypted) {
			return true;
		}

		for (AbstractCreatureInPlay current : this.getCreatures()) {
			if (current.getTemplate().shouldBeEncrypted()) {
				return true;
			}
		}

		return false;
	}

	public boolean isEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(boolean encrypt) {
		this.encrypted = encrypt;
	}

	/** @deprecated */
	@Deprecated
	public String getEasyFOWEncoded(){
		// A null grid encodes to null; setEasyFOWEncoded turns null back into no easy fog.
		if( null==this.easyFOW )
            return null;

        try {
            return ObjectLibrary.base64EncodeBytes(ObjectLibrary.gzipObject( this.easyFOW ) );
        } catch (Exception e) {
            throw new RuntimeException( "Unable to encode easyFOW", e);
        }
	}

	/** @deprecated */
	@Deprecated
	public void setEasyFOWEncoded( String encoded ){
        if( null==encoded )
        	this.easyFOW = null;
        else
            try {
                // Decodes through the class-restricted reader, accepting only boolean[][] and
                // boolean[].
                this.easyFOW = decodeArray( encoded, boolean[][].class );
            } catch (Exception e) {
                throw new RuntimeException( "Unable to decode easyFOW", e);
            }
	}

	public boolean hasEasyFOW(){
		return null != this.easyFOW;
	}

	/**
	 * Replaces any existing grid with one of the current size, every square set to baseline; true
	 * marks a covered square as read by isEasyFOWCovered.
	 */
	public void establishEasyFOW( boolean baseline ) {
		final Dimension size = this.getSize();
		this.easyFOW = new boolean[size.height][size.width];
		for( int i=0; i<size.height; i++ )
			Arrays.fill(this.easyFOW[i], baseline);
	}

	public void establishEasyFOW() {
		this.establishEasyFOW(true);
	}

	public void dismantleEasyFOW(){
		this.easyFOW = null;
	}

	/**
	 * Returns the live grid or null; writes through it change the fog directly.
	 */
	public boolean[][] peekEasyFOW(){
		return this.easyFOW;
	}
}
