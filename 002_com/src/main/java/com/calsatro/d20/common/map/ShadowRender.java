/*
 * Renders map polygons, fog of war, surface normals and lights onto a Graphics2D. The occluder and
 * fog passes save the caller's transform, stroke and colour first. For each polygon they build its
 * outline as a path in view coordinates with applyPolygon, translate the graphics by the polygon's
 * translation mapped to pixels, fill and/or stroke the path, and then reset the transform before
 * the next polygon. The lit region is the union of the visible lights' areas from the
 * ShadowCaster, and subtractFrom cuts it out of mask and door shapes so that lit parts show
 * through. Labels and controls are painted after that reset, in view coordinates, and a PC app
 * shows only public labels.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.image.BufferedImageWrapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class ShadowRender  {

	/**
	 * Boolean.getBoolean is true only when the system property DebugShadows is set to "true",
	 * ignoring case, and it is read once when the class loads.
	 */
	public static final boolean DEBUG_SHADOWS = Boolean.getBoolean( "DebugShadows" );
	
	private static final Logger lg = Logger.getLogger( ShadowRender.class );

	/**
	 * Fills and outlines every polygon not in edit mode, using the polygon's own fill colour in
	 * preference to the fill provider. The outline is drawn only if the segment provider gives a
	 * colour, and edge polygons are outlined only when decorateEdges is set.
	 */
	public static final void drawOccluders( Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline ) {
		// Scratch path and transform, reused for every polygon: applyPolygon resets the path and
		// subtractFrom overwrites the transform.
		GeneralPath shape = new GeneralPath();
		AffineTransform pt = new AffineTransform();
		AffineTransform at = g2.getTransform();
    	Stroke s = g2.getStroke();
    	Color c = g2.getColor();
    	g2.setStroke( new BasicStroke( 3 ) );
    	Area totalVisible = new Area();        
        
    	g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        if( null != polys ) {
    		for( Polygon polygon : polys ) {								    
    			if( polygon.isInEditMode() ) 
    				continue; // no need to walk this polygon in the current mode. 
       				// The path carries no translation; the g2.translate below moves both the fill
       				// and the outline to the polygon's position.
       				applyPolygon( polygon, shape, map );  
    				
        			Point2D t = polygon.getTranslation();
        			Point2D.Double wt = map.mapFromWorldToPixel( t.getX(), t.getY() );
        			
        			Shape fillShape;
        			// Shadow walls, and shadow doors only while visible, are filled with the
        			// subtracted area; hidden doors and other polygons fall to the plain-fill
        			// branch.
        			if( polygon.isShadow() && ( polygon.isWall() || ( polygon.isDoor() && polygon.isVisible() ) ) ) {
        				Area sub = ShadowRender.subtractFrom(shape, pt, totalVisible, wt);
        					      			
        				if (polygon.getFill() != null) {
        			        g2.setColor(polygon.getFill());
        				} else {
                			g2.setColor(fill.apply(polygon));
        				}
        				
        				fillShape = sub;
        			} else {
        			    // Edge polygons are never filled, and a null colour from the provider
        			    // skips the fill while still allowing an outline.
        			    if (!polygon.isEdge()) {
        	    	    	Color color = polygon.getFill() == null 
        	    	    			? fill.apply(polygon)
        	    	    			: polygon.getFill();
        	    	        if (null != color) {
        				    	g2.setColor(color);
        				    	fillShape = shape;
        	    	        } else {
        	    				fillShape = null;
        	    	        }
        			    } else {
        					fillShape = null;
        			    }
        			}
        			
        			g2.translate(wt.getX(), wt.getY());
        			
        			if( null != fillShape )
        				g2.fill(fillShape);
        			
        			Color segmentColor = segment.apply(polygon);
        			if (
        					null != segmentColor
        						&& 
        					(
	        						!polygon.isEdge() 
	        							|| 
	        						decorateEdges
        					)
        			){
            			g2.setColor(segmentColor);
            			
        				// The 3-pixel stroke is centred on the path, so clipping to the fill keeps
        				// only the inner half, about 1.5 pixels; a null fillShape makes
        				// setClip(null) remove the clip, and the full stroke is drawn.
        				if (clipOutline ) {
        					Shape clip = g2.getClip();
        					g2.setClip(fillShape);
        					
        					g2.draw(shape);
        					
        					g2.setClip(clip);
        				} else { 
                			g2.draw(shape);
        				}
        			}
                    
                    // Resetting here keeps translations from adding up: polygons at pixel offsets
                    // (10,0) and (20,0) would otherwise land the second one at (30,0).
                    g2.setTransform(at);
    		} // end foreach
        }
        // Anti-aliasing is left off afterwards rather than restored to whatever the caller had.
        g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        g2.setTransform(at);
    	g2.setStroke(s);
		g2.setColor(c);
	}

    /**
     * Fog-of-war pass: masks and doors are filled with their lit parts removed, so only unlit
     * regions stay covered. Outline visibility depends on decorateEdges, clipOutline and four user
     * preferences, and polygons outside the visible cells are skipped.
     */
    public static final void drawFOW( AbstractApp abstractApp, Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, List<Light> lights, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline ) {
    	GeneralPath shape = new GeneralPath();
    	AffineTransform pt = new AffineTransform();
    	AffineTransform at = g2.getTransform();
    	Stroke s = g2.getStroke();
    	Color c = g2.getColor();
        
        // Holds the provider alpha of the most recent mask or door polygon, starting at 255; later
        // non-mask polygons still see that value when their outline colour is chosen.
        int maskAlpha = 255;

        g2.setStroke( new BasicStroke( 3 ) );
    	Area totalVisible = new Area();
        
        // The union of the areas from every visible light is the region cut out of the masks
        // below.
        if (lights != null)
            for (Light light : lights) {
                if (!light.isVisible())
                    continue;
                Area visible = shadows.peekVisibleArea( light );       
                totalVisible.add(visible);
            }
        
        //Turn on anti-aliasing for FOW edges.
        g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        if( null != polys ) {
    		//Rebuild cache for what cells are visible.
    		abstractApp.accessMapView().rebuildCellsVisible();
			// The cell visibility is rebuilt first so that the culling rectangle matches the
			// current view.
			Rectangle visibleMapBoundingRect = abstractApp.accessMapView().getVisibleCells();    		
    		for( Polygon polygon : polys ) {
    			if( polygon.isInEditMode() ) 
    				continue; // no need to walk this polygon in the current mode. 
    			
    			//Only attempt to draw the polygon if it touches the view area.
    			if( !visibleMapBoundingRect.contains( polygon.getBoundsTransformed() ) && !polygon.getBoundsTransformed().intersects( visibleMapBoundingRect ) ) {
    				continue;
    			}

    			applyPolygon( polygon, shape, map );  
    				
        			Point2D t = polygon.getTranslation();
        			Point2D.Double wt = map.mapFromWorldToPixel( t.getX(), t.getY() );
        			Shape fillShape = null;
        			// Unlike drawOccluders, doors are treated as masks here whether or not they
        			// are visible.
        			if( polygon.isShadow() && ( polygon.isMask() || ( polygon.isDoor() ) ) ) {
	        			Area sub = ShadowRender.subtractFrom(shape, pt, totalVisible, wt);					      			
	        			Color color = polygon.getFill() == null
	        					? fill.apply(polygon)
	        					: polygon.getFill();
	        			// The alpha comes from the provider even when the polygon has its own
	        			// fill.
	        			maskAlpha = fill.apply(polygon).getAlpha();
	        			// For the DM the fill is never more opaque than the provider's: an own
	        			// fill with alpha 200 against a provider alpha of 128 is drawn at 128.
	        			if (abstractApp instanceof DM) {
		        			int alpha = color.getAlpha();
		        			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 
		        					alpha < maskAlpha ? alpha : maskAlpha);
	        			} 
	        			
	        			if (polygon.isMask()) {
	        			    g2.setColor(color);
	        			} else { //polygon.isDoor()
	                		g2.setColor(color);
	        			}
	        			fillShape = sub;
        			} else {
    	        		if (!polygon.isEdge()) {
    	    	        	Color color = polygon.getFill() == null 
    	    	        			? fill.apply(polygon) 
    	    	        			: polygon.getFill();
            		        if (null != color) {
    			    			g2.setColor(color);
    			    			fillShape = shape;
            		        } else {
    			    			fillShape = null;
            		        }
    	        		} else {
        					fillShape = null;
        				}
        			}
        			
        			g2.translate(wt.getX(), wt.getY());
        			
        			if( null != fillShape )
        				g2.fill(fillShape);
        			
        			Color segmentColor = segment.apply(polygon);
        			// The preferences are read again for each polygon, so a change takes effect on
        			// the next repaint.
        			boolean decoratePolyWalls = abstractApp.accessPreferences().accessBoolean("enableFOWShowWalls");
        			boolean decoratePolyMasks = abstractApp.accessPreferences().accessBoolean("enableFOWShowMasks");
        			boolean decoratePolyEdges = abstractApp.accessPreferences().accessBoolean("enableFOWShowEdges");
        			boolean decoratePolyDoors = abstractApp.accessPreferences().accessBoolean("enableFOWShowDoors");
        			if (decorateEdges) {      			
        				if (clipOutline) {        				
	        				// In this branch, edge walls get a fully transparent colour, so the
	        				// draw below leaves no visible line.
	        				if( polygon.isEdge() && polygon.isWall() ) {
	        					//DM does not draw the outlines for edge polygons, they can be seen when the FOW is clicked off
	        					g2.setColor(new Color(0, 0, 0, 0));
	        				} else {
	        					// The segment colour is used only when the last mask alpha is
	        					// fully opaque and the polygon has no own fill. With maskAlpha at
	        					// 128, for example, the outline is transparent.
	        					if (maskAlpha >= 255 && polygon.getFill() == null) {
	        						g2.setColor(segmentColor);
	        					} else
	        					    g2.setColor(new Color(0, 0, 0, 0));
	        				}
	
	        				// Edge polygons are outlined only when the show-edges preference is
	        				// on, and the outline is clipped to the fill so that only its inner
	        				// half shows.
	        				if (!polygon.isEdge() || decoratePolyEdges){	                
		        				Shape clip = g2.getClip();
		        				g2.setClip(fillShape);
		        				
		        				g2.draw(shape);
		        				
		        				g2.setClip(clip);
	        				}
        				} else { 
        				    //For light sources only
        				    g2.setColor(segment.apply(polygon));
                			g2.draw(shape);
        				}
        			} else {
    					// A polygon can be of several types. Each check that finds its type's
    					// preference off sets the same transparent colour, so any one disabled
    					// type hides the outline.
    					g2.setColor(segmentColor);

    					if (!clipOutline) {
    						if (polygon.isWall() && !decoratePolyWalls) {
	        					g2.setColor(new Color(0, 0, 0, 0));
	    					}
    						if( polygon.isEdge() && !decoratePolyEdges ) {
	        					g2.setColor(new Color(0, 0, 0, 0));
	        				}
	                		if (polygon.isDoor() && !decoratePolyDoors) {
	                			g2.setColor(new Color(0, 0, 0, 0));
	                		}
	                		if (polygon.isMask() && !decoratePolyMasks) {
	                			g2.setColor(new Color(0, 0, 0, 0));
	                		}
    					}

    					if (!polygon.isEdge() || decoratePolyEdges) {
	        				Shape clip = g2.getClip();
	        				g2.setClip(fillShape);
	        				
	        				g2.draw(shape);
	        				
	        				g2.setClip(clip);
    					}
        			}
                    
                    g2.setTransform(at);
                    
                    // On a PC a label needs both the show flag and the public flag; any other app
                    // needs only the show flag.
                    boolean drawLabels = false;
                    if( abstractApp instanceof PC ) {
                    	drawLabels = polygon.isShowLabel() && polygon.isPublicLabel();
                    } else {
                    	drawLabels = polygon.isShowLabel();
                    }
                    boolean drawControls = polygon.isShowControl();
                    
                    //Only create center point if we know we are drawing something at this point.
                    if( drawLabels || drawControls ) { 	
                    
	                    // The polygon's centre is taken from its transformed bounds in world space
	                    // and mapped to view coordinates, which matches the transform that was
	                    // just restored.
	                    Point2D.Double bc = new Point2D.Double( polygon.getBoundsTransformed().getCenterX(), polygon.getBoundsTransformed().getCenterY() );
	                    Point2D.Double center = abstractApp.accessMapView().mapFromWorldToView( bc );
	                    
	                    //Labels
	                    if( drawLabels ) {
	                    	int scale = abstractApp.accessMapView().getGridScale();
	            			// The label box is one grid square, scaled: 50 pixels per cell at grid
	            			// scale 2 gives a 100-pixel square running from centre-50 to
	            			// centre+50.
	            			int pixelsPerCell = abstractApp.accessMapView().accessState().getPixelsPerCell() * scale;
	                    	String elevationLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightUpperBounds().doubleValue());
	            			Rectangle2D.Double bounds = new Rectangle2D.Double(center.x - ( pixelsPerCell / 2 ),
	            					center.y - ( pixelsPerCell / 2 ), pixelsPerCell, pixelsPerCell);
	                    	Polygon.paintLabels(g2, bounds, pixelsPerCell, Color.WHITE, polygon.getName(), "Elevation: " +elevationLabel, polygon.getType().name());                   	
	                    }
	                    
	                    
	                    //Controls
	                    if( drawControls ) {
	                    	// The control is half a cell across and is not multiplied by the grid
	                    	// scale: 50 pixels per cell gives a 25-pixel circle, shifted by 12
	                    	// (integer division) to centre it.
	                    	int controlSize = abstractApp.accessMapView().accessState().getPixelsPerCell() / 2;
	                    	Shape circle = new Ellipse2D.Double(0, 0, controlSize, controlSize);  
	            		    Color dc = segment.apply(polygon);
	                    	Color fc = fill.apply(polygon);
	                    	Polygon.drawControl(g2, circle, fc, dc, new Point2D.Double(center.x - (controlSize / 2), center.y - (controlSize/2) ), polygon.isVisible());                    
	                    }
                    }
    		}
        }   
        g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        g2.setTransform(at);
    	g2.setStroke(s);
		g2.setColor(c);
	} 

public static void drawNormals( Graphics2D g2, List<Polygon> polys, SpaceMap map ) {
		
		// Drawing is controlled by the showNormals preference of the app held in the Rules
		// singleton.
		boolean showNormals = Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean( "showNormals" );
		if( !showNormals ) {
			return;
		}
		
		AffineTransform at = g2.getTransform();
		GeneralPath shape = new GeneralPath();
		
		for( Polygon polygon : polys ) {

			ShadowRender.applyPolygon( polygon, shape, map );  
	        Point2D t = polygon.getTranslation();
	        Point2D.Double wt = map.mapFromWorldToPixel( t.getX(), t.getY() );
	        // The graphics are translated by the polygon's pixel translation so that the normals
	        // follow a moved polygon, and the transform is reset after each polygon.
	        g2.translate( wt.getX(), wt.getY() );
	        
	        ShadowRender.drawNormal( g2, polygon, map );
	        
	        //Revert to default affine transform.
    		g2.setTransform( at );
    		
		}
		
		//Revert to default affine transform.
		g2.setTransform( at );
	}

	/**
	 * Draws, for each segment, a short line from its midpoint along its normal: white for opaque
	 * segments, red otherwise. The stroke is set to 2 pixels.
	 */
	private static void drawNormal( Graphics2D g2, Polygon polygon, SpaceMap map ) {      
        Point2D.Double n = new Point2D.Double();
        Point2D.Double mid = new Point2D.Double();
        Line2D.Double line = new Line2D.Double();
       
        g2.setStroke( new BasicStroke( 2 ) );
        
        // The normal from calcNormal2 is multiplied by 9, so the line is 9 view pixels long when
        // that normal has unit length.
        double VISUAL_LENGTH = 9; //always a 9 pixel line,  regardless of zoom level
        
        //Draw normals for each segment.
        LinkedList<Segment> segments = polygon.getSegments();
        for (Segment segment : segments) {
        	//Get knots that comprise this segment.
        	Point2D.Double ks = segment.getSegStart().getPoint();
        	Point2D.Double ke = segment.getSegEnd().getPoint();
        	
            // The endpoints are mapped to view space before the normal is computed, so the line
            // length is independent of world scale.
            Point2D.Double p1 = map.mapFromWorldToView( ks );
            Point2D.Double p2 = map.mapFromWorldToView( ke );
              
            MathUtilities.calcNormal2( 
                p1, 
                p2, 
                n );
                  
            MathUtilities.findMidPointOfSegment( 
                p1, 
                p2, 
                mid );
            
            line.setLine(
                  mid.x, 
                  mid.y, 
                  mid.x + ( n.x * VISUAL_LENGTH ),
                  mid.y + ( n.y * VISUAL_LENGTH ));                  
            
            if( segment.isOpaque() ) {
            	g2.setColor( Color.WHITE );
            } else {            
            	g2.setColor( Color.RED );
            }
            
            g2.draw( line );
        }
        
        
    }

	/**
	 * Rebuilds the path from scratch: it moves to the start knot of the first segment, draws a
	 * line to each segment's end knot in order, then closes the path. Every point is mapped to
	 * view space and shifted by the offset.
	 */
	private static void applyPolygon( Polygon polygon, GeneralPath shape,
			SpaceMap map, Supplier< Point2D.Double > offsetSupply ) {
		//Apply shape to general path using the knots in the polygon.
		LinkedList<Segment> segments = polygon.getSegments();
		
		shape.reset();
		
		// The polygon needs at least one segment, because LinkedList.getFirst throws
		// NoSuchElementException on an empty list. If the first start knot is null, the path holds
		// only closePath.
		Segment segF = segments.getFirst();
		Knot ks = segF.getSegStart();
		if (ks != null) {
			// The supplier is called once per build, and the same offset is added to every point.
			Point2D.Double offset = offsetSupply.get();
			Point2D.Double mks = map.mapFromWorldToView(ks.getPoint());
			
			shape.moveTo(mks.x + offset.x, mks.y + offset.y);
			
			for (Segment segment : segments) {
				Knot ke = segment.getSegEnd();
				// A segment with no end knot adds no point, and the path jumps straight to the
				// next end knot.
				if (ke == null) continue;
				Point2D.Double mke = map.mapFromWorldToView(ke.getPoint());
				
				shape.lineTo(mke.x + offset.x, mke.y + offset.y);
			}
		}
		
		shape.closePath();
	}

	/**
	 * A shared zero offset, so the untranslated build allocates no point per call.
	 */
	static private final Point2D.Double NO_OFFSET = new Point2D.Double( 0, 0 );
	static private final Supplier< Point2D.Double > NO_OFFSET_SUPPLY = () -> NO_OFFSET;

	/**
	 * Builds the untranslated path; callers apply the polygon's translation themselves, through
	 * g2.translate or an AffineTransform.
	 */
	public static void applyPolygon( Polygon polygon, GeneralPath shape, SpaceMap map ) {
	    
	    applyPolygon(polygon, shape, map, NO_OFFSET_SUPPLY);
	}

	/**
	 * @return The calculated path in Pixel Space of the input polygon for the current viewport.
	 */
	public static GeneralPath buildPolygon( Polygon polygon, SpaceMap map ) {
		
		GeneralPath shape = new GeneralPath();		
		// Unlike the overload above, this build bakes the translation, mapped through
		// mapFromWorldToPixel, into each point.
		applyPolygon(polygon, shape, map, () -> {
			Point2D t = polygon.getTranslation();
			return map.mapFromWorldToPixel( t.getX(), t.getY() );
		});
		
		return shape;
	}

	/**
	 * Cuts toSubtract out of shape and returns the result in shape's own local coordinates. The
	 * area is moved by wt into the space of toSubtract, the subtraction is done there, and the
	 * area is moved back by the inverse. With wt = (10,5), the local origin is tested against lit
	 * area at (10,5).
	 */
	public static Area subtractFrom( Shape shape, AffineTransform pt, Area toSubtract, Point2D.Double wt ) {
		Area sub = new Area( shape );
		// pt is scratch state owned by the caller and is overwritten here; a null wt leaves it as
		// the identity.
		pt.setToIdentity();
		
		if (null != wt)
			pt.translate( wt.getX(), wt.getY() );

		sub.transform( pt );
		sub.subtract( toSubtract );
		
		try {
			pt.invert();
		} catch (NoninvertibleTransformException e) {
			lg.warn("Failed to invert", e);
		}
		
		// The inverted transform returns the result to local coordinates, ready to be filled after
		// g2.translate(wt).
		sub.transform( pt );

		return sub;
	}

	/**
	 * Returns the part of the map rectangle not covered by any polygon, with each polygon placed
	 * at its pixel translation.
	 */
	static Area buildNegativeAreaInPixelSpace(Dimension mapSize, List<Polygon> polys, SpaceMap spaceMap) {
		//Build overlap box representing whole map area.
		Point2D.Double mapLR = new Point2D.Double(mapSize.getWidth(), mapSize.getHeight());
		Point2D.Double pmapLR = spaceMap.mapFromWorldToPixel(mapLR.x, mapLR.y);
		Point2D.Double mapUL = new Point2D.Double(0, 0);
		Point2D.Double pmapUL = spaceMap.mapFromWorldToPixel(mapUL.x, mapUL.y);
		// The rectangle's width and height are taken from the mapped lower-right corner.
		Rectangle2D.Double mapRect = new Rectangle2D.Double( pmapUL.x, pmapUL.y, pmapLR.x, pmapLR.y );
		Area mapOverlapShape = new Area(mapRect);
		
		//Apply map offset to box shape.
		Point2D.Double vmapUL = spaceMap.mapFromWorldToView(mapUL);
		AffineTransform aft = new AffineTransform();			          
		aft.setToIdentity();
		// The box is then shifted to where the map origin falls in view space.
		aft.translate(vmapUL.x, vmapUL.y);
		mapOverlapShape.transform(aft);			
		
		//Return the whole overlap box if no polys exist.
		if (polys.isEmpty()) {
			return mapOverlapShape;
		}
		
		//Build collection of all polys.
		GeneralPath     shape = new GeneralPath();
		Area     totalPolyShape = new Area();
		
        //Generate poly areas in world coordinates, transform to pixel offset and add to total poly area.
        for( Polygon polygon : polys ) {
        	ShadowRender.applyPolygon( polygon, shape, spaceMap );
          	Area aShape = new Area( shape );
    		
    		//Do not include visual translation in collision detection.
          	Point2D.Double t = polygon.getTranslation();
    		// Each polygon is moved by its translation mapped to pixels before it joins the union,
    		// and the union is subtracted from the box once, after the loop.
    		Point2D.Double pxt = spaceMap.mapFromWorldToPixel(t.x, t.y );

			aft.setToIdentity();
            aft.translate(pxt.x,  pxt.y );
            aShape.transform( aft );
            
            totalPolyShape.add( aShape );
        }
        
        //Excise total poly area from overlap box and return the resulting shape.
        mapOverlapShape.subtract(totalPolyShape);
        return mapOverlapShape;
	}
	
	
	/**
	 * Lighter fog pass: it only strokes each polygon's outline, with no fill, clipping or culling
	 * to the visible cells, then paints labels and controls as drawFOW does.
	 */
	public static final void drawFOWLite( Graphics2D g2, ShadowCaster shadows, List<Polygon> polys, List<Light> lights, SpaceMap map, ColorProvider fill, ColorProvider segment, boolean decorateEdges, boolean clipOutline ) {
 	GeneralPath shape = new GeneralPath();
 	AffineTransform pt = new AffineTransform();
 	AffineTransform at = g2.getTransform();
 	Stroke s = g2.getStroke();
 	Color c = g2.getColor();
 
 	g2.setStroke( new BasicStroke( 3 ) );
 	Area totalVisible = new Area();        
 	if (lights != null)
 		for (Light light : lights) {
 			if (!light.isVisible())
 				continue;
 			Area visible = shadows.peekVisibleArea( light );       
 			totalVisible.add(visible);
     	}
        
 	g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
 	if( null != polys ) {
 		for( Polygon polygon : polys ) {								    
 			if( polygon.isInEditMode() ) 
 				continue; // no need to walk this polygon in the current mode. 
					applyPolygon( polygon, shape, map );  
				
 		Point2D t = polygon.getTranslation();
        		Point2D.Double wt = map.mapFromWorldToPixel( t.getX(), t.getY() );
        		
    			// The graphics are translated per polygon, and the transform is reset right after
    			// the outline so that labels use view coordinates.
    			g2.translate( wt.getX(), wt.getY() );
        			
    			Color segmentColor = segment.apply(polygon);
    			// The outline is drawn only when the segment provider gives a colour, and edges
    			// only when decorateEdges is set.
    			if (
    					null != segmentColor
    						&& 
    					(
        						!polygon.isEdge() 
        							|| 
        						decorateEdges
    					)
    			){
		        	g2.setColor( segmentColor );
		        	
		        	g2.draw( shape );
    			}
                
                g2.setTransform(at);
    
                /*Render outside the shadow engine*/
 		AbstractApp abstractApp = Rules.getInstance().getAbstractApp();
 		boolean drawLabels = false;
 		if( abstractApp instanceof PC ) {
 			drawLabels = polygon.isShowLabel() && polygon.isPublicLabel();
        	} else {
         	drawLabels = polygon.isShowLabel();
         }
         boolean drawControls = polygon.isShowControl();
                
         //Only create center point if we know we are drawing something at this point.
         if( drawLabels || drawControls ) { 	
                
         	Point2D.Double bc = new Point2D.Double( polygon.getBoundsTransformed().getCenterX(), polygon.getBoundsTransformed().getCenterY() );
         Point2D.Double center = abstractApp.accessMapView().mapFromWorldToView( bc );
                
         //Labels
 		if( drawLabels ) {
         		int scale = abstractApp.accessMapView().getGridScale();
         		// The label box is one cell times the grid scale, as in drawFOW.
         		int pixelsPerCell = abstractApp.accessMapView().accessState().getPixelsPerCell();
         		pixelsPerCell = pixelsPerCell * scale;
                	String elevationLabel = abstractApp.accessPreferences().accessUnits().formatUnits(polygon.getHeightUpperBounds().doubleValue());
         		Rectangle2D.Double bounds = new Rectangle2D.Double(center.x - (pixelsPerCell / 2), center.y - (pixelsPerCell / 2), pixelsPerCell, pixelsPerCell);
             	Polygon.paintLabels(g2, bounds, pixelsPerCell, Color.WHITE, polygon.getName(), "Elevation: " +elevationLabel, polygon.getType().name());                   	
	         }
        
	         //Controls
	         if( drawControls ) {
	         	// The control is half a cell across, without the grid scale, and is centred on the
	         	// polygon.
	         	int controlSize = abstractApp.accessMapView().accessState().getPixelsPerCell() / 2;
	         	Shape circle = new Ellipse2D.Double(0, 0, controlSize, controlSize);  
 			    Color dc = segment.apply(polygon);
	         	Color fc = fill.apply(polygon);
	          	Polygon.drawControl(g2, circle, fc, dc, new Point2D.Double(center.x - (controlSize / 2), center.y - (controlSize/2) ), polygon.isVisible());                    
	         }
         }
 		}
 	}
 	g2.setRenderingHint(  RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
 	g2.setTransform(at);
     	g2.setStroke(s);
 	g2.setColor(c);
}

	/**
	 * Draws each light that is both visible and enabled, first building its custom image when
	 * needed. The caller's transform, stroke and colour are restored afterwards.
	 */
	public static final void drawLights( Graphics2D g2, List<Light> lights, SpaceMap map, ShadowCaster shadows, AbstractApp abstractApp ) {
	// A null or empty list returns before any graphics state is saved.
	if( null==lights || lights.size()==0 )return;
	AffineTransform at = g2.getTransform();
	Stroke s = g2.getStroke();
	Color c = g2.getColor();
		
	for (Light light : lights) {
		if (light.isVisible() && light.isEnabled()) {
			//If the light has a custom image, we need the BufferedImage. Check to see if
			//the BufferedImage exists within BufferedImageWrapper, if it does not, we
			//need to create it from the ImageWrapper.
			if(light.isCustomImage()){
				// The image is built only when the wrapper is empty, and it is stored on the light
				// so that later repaints reuse it.
				if(light.getLightImage().peek() == null){
					BufferedImageWrapper lifw = new BufferedImageWrapper();
					// The image is looked up by the light's custom image id in the LIGHTS group
					// and converted to a BufferedImage.
					BufferedImage bi = ImageProvider.toBufferedImage(abstractApp.accessImageProvider().getImage("LIGHTS", light.getCustomImageId()));
					lifw.poke(bi, bi.getHeight(), bi.getWidth(), 0);
					
					light.setLightImage(lifw);
				}
			}
			
			// Each light draws itself against the shadow caster, which decides what it
			// illuminates.
			light.draw( g2, map, shadows );
		}
	}
			
	//Revert to default affine transform.
	g2.setTransform( at );
	g2.setStroke( s );
	g2.setColor( c ); 
}
	
	

}
