package com.calsatro.d20.common.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

public final class Polygon extends AbstractPolygon
{
        public static enum Types {
                POLYGON_OCCLUDER, 
                POLYGON_BLOCKER, 
                POLYGON_OCCLUDER_BLOCKER, 
                POLYGON_NEITHER;
        }
        
        private static enum Modes {
                Edit,
                None
        }
	
	public static enum NormalTypes {
		NORMAL_INWARD,
		NORMAL_OUTWARD,
		UNDEFINED
	}
        
	private static final long serialVersionUID = 1L;
        
        // this fudge number must roughly match the size of the control points
	private static final double HANDLE_RADIUS = 6;
	/**
	 * Multiplied by the knot icon size to grow the expanded bounds.
	 */
	private static final double EXTENT_FACTOR = 5;	
        
        /**
         * Divisors for the offset length: extendActiveSegment moves by a third of the segment,
         * extrudeActiveSegment by a quarter.
         */
        private static final double SEGMENT_THIRD = 3;
	private static final double SEGMENT_QUARTER = 4;	
        
        
        private final Point2D.Double position = new Point2D.Double();
	private final Point2D.Double anchorTranslation = new Point2D.Double();
	
	private LinkedList<Knot> knots = new LinkedList<Knot>();	
	private LinkedList<Segment> segments = new LinkedList<Segment>();
	private boolean visible = true;
	private boolean translucent = false;
	private boolean translationLock = false;

	/**
	 * Transient fields are not written by Java serialization. After deserialization they hold null
	 * or false, not these initializers, and mode is null.
	 */
	private transient Segment segmentLeft = new Segment();
	private transient Segment segmentRight = new Segment();
	private transient boolean firstKnotActive = false; // false == rear of the list, or last object
	private boolean autoGen;
	private transient Segment activeSegment = new Segment();
	private transient Knot activeKnot = null;
	private transient Line2D scratchLine = new Line2D.Double();
	
	private transient Modes mode = Modes.None;
	
	private Types type = Types.POLYGON_OCCLUDER;
	private NormalTypes normalType = NormalTypes.UNDEFINED;	
	
	/** Flag whether this polygon is currently being translated. */
	private transient boolean beingTranslated = false;
	
	@Deprecated
	public Polygon() {
		position.setLocation(0,0);
		setAnchorTranslation(0,0);
                autoGen = false;
	}
        
        public static Polygon instance() {
                return new Polygon();
        }
	
        
        
        public Types getType() {
                return type;
        }
        
        public void setType(Types type) {
                this.type = type;
        }
        
	
	
	/**
	 * Swaps coordinates rather than Knot objects, so ids and segment references stay attached to
	 * the same objects while the winding flips. With A,B,C,D the coordinates become A,D,C,B. When
	 * the count is even, the last pass swaps the middle knot with itself.
	 */
	public void reverseKnots() {
		// reverse the knots, leaving the first knot in place
		int size = knots.size();
		Knot knotA;
		Knot knotB;
		int indexOfA = 1;
		int indexOfB = size - 1;		
		int swapTotal;
		
		// Even size s gives s/2 passes and odd gives (s-1)/2: 4 knots give 2 passes, 5 knots give
		// 2 passes.
		boolean sizeIsEven = ((size % 2) == 0) ? true : false;
		
		if(sizeIsEven) {
			swapTotal = size / 2;
		}
		else {
			swapTotal = (size -1) / 2;			
		}
		
		do {		
			knotA = knots.get(indexOfA);
			knotB = knots.get(indexOfB);
			
			double aX = knotA.X();
			double aY = knotA.Y();
			
			knotA.setKnot(knotB.X(), knotB.Y());
			knotB.setKnot(aX, aY);
			indexOfA++;
			indexOfB--;			
		}
		while(--swapTotal > 0);
	}
	
	
	// reverse the transparencies
	public void reverseTransparencies() {		
		// cache transparence
		LinkedList<Boolean> cachedTransparencies = new LinkedList<Boolean>();
		
		for(Segment seg : segments) {
			Boolean transparency = new Boolean(seg.isOpaque());
			cachedTransparencies.add(transparency);
		}	
		
		Boolean transparency;
		int segIndex = 0;
		Iterator<Boolean> cit = cachedTransparencies.descendingIterator();
		while (cit.hasNext()) {
			transparency = cit.next();
			Segment segment = segments.get(segIndex);
			if(transparency)
				segment.setOpaque();
			else
				segment.setTransparent();
			segIndex++;
		}
	}

	
	/**
	 * Each call reverses the winding whatever normalType already holds, so calling it twice
	 * restores the original order. Normals are recalculated last because they depend on the new
	 * coordinates.
	 */
	public void setNormalsInward() {
		normalType = NormalTypes.NORMAL_INWARD;
		reverseKnots();
		reverseTransparencies();
		calcNormals();
	}

	
	public void setNormalsOutward() {
		normalType = NormalTypes.NORMAL_OUTWARD;
		reverseKnots();
		reverseTransparencies();
		calcNormals();		
	}
	

	public boolean isInward() {
		return NormalTypes.NORMAL_INWARD == normalType;
	}

	
	public boolean isOutward() {
		return NormalTypes.NORMAL_OUTWARD == normalType;
	}
        
        
        public boolean isBlocker() {
                return type == Types.POLYGON_BLOCKER ||
                        type == Types.POLYGON_OCCLUDER_BLOCKER;
        }
        
        
        public boolean isOccluder() {
                return type == Types.POLYGON_OCCLUDER ||
                        type == Types.POLYGON_OCCLUDER_BLOCKER;
        }
        
        
        public boolean isNeither() {
                return type == Types.POLYGON_NEITHER;
        }
        
        public boolean isOccluderAndBlocker() {
                return type == Types.POLYGON_OCCLUDER_BLOCKER;
        }
	
        
        
	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	
	/**
	 * clear() runs before the lists are replaced, so lists already handed out by getKnots or
	 * getSegments are emptied as well.
	 */
	public void clear() {
            knots.clear();
            knots = new LinkedList<Knot>();

            segments.clear();
            segments = new LinkedList<Segment>();
	}


	public boolean isTranslucent() {
		return translucent;
	}
	
	
	public void setTranslucent(boolean translu) {
		translucent = translu;			
	}
	
	
	public boolean isTranslationLock() {
		return translationLock;
	}


	public void setTranslationLock(boolean translationLock) {
		this.translationLock = translationLock;
	}
	
	
	public Modes getMode() {
		return mode;
	}
	
	
	public boolean isInEditMode() {
		return getMode() == Modes.Edit;
	}

	
	public void exitEditMode() {
		mode = Modes.None;
	}

	
	public void enterEditMode() {
		mode = Modes.Edit;
	}	
	
	
	/**
	 * Set the translation state.
	 * 
	 * @param beingTranslated <code>true</code> if the polygon is being translated.
	 */
	public void beingTranslated(boolean beingTranslated) {
		this.beingTranslated = beingTranslated;
	}
	
	
	/**
	 * Return the value of the translation flag.
	 */
	public boolean isBeingTranslated() {
		return this.beingTranslated;
	}
	
	
	/**
	 * Returns the live field. Mutating it moves the polygon, as getTranslation does.
	 */
	public Point2D.Double getPosition() {
		return position;
	}
	
	
	public void setPosition(Point2D.Double point) {
		position.setLocation(point);
	}
	

	public void translateBy(double offsetX, double offsetY) {
		position.setLocation(position.x + offsetX, position.y + offsetY);
	}

	
	public void translateBy(Point2D.Double point) {
		position.setLocation(position.x + point.x, position.y + point.y);
	}			
	
	
	/**
	 * Moves the polygon so its world bounds' top-left lands on (x,y). Bounds at (10,5) and a
	 * target of (0,0) translate by (-10,-5).
	 */
	public void translateRelativeToBounds(double x, double y) {
		Rectangle2D bounds = getBoundsTransformed();
		translateBy((float)(x - bounds.getX()), (float)(y - bounds.getY()));
	}
	

	public void translateTo(double x, double y) {			
		position.setLocation(x, y);
	}
	

	public Point2D.Double getTranslation() {
		return position;	
	}		
	
	
    public void setAnchorTranslation(double x, double y) {
        anchorTranslation.setLocation(x, y);
    }		
	
	
	public Point2D.Double getAnchorTranslation() {
		return anchorTranslation;
	}
	
	
	/**
	 * Scales the knots about the anchor in local space. With anchor (10,10) and factor 2, knot
	 * (12,10) moves to (14,10). A factor of exactly 1 is skipped.
	 */
	public void scaleBy(float scaleValue) {
		if(scaleValue == 1)
			return;
		
		Point2D anchorPt = getAnchorTranslation();
		
		AffineTransform affineScale = new AffineTransform();
		affineScale.setToIdentity();
		affineScale.translate(anchorPt.getX(), anchorPt.getY());
		affineScale.scale(scaleValue, scaleValue);
		affineScale.translate(-anchorPt.getX(), -anchorPt.getY());
		transformPoints(affineScale);
	}	
	
	
	public void transformPoints(AffineTransform affineScale) {
		LinkedList<Knot> knots = getKnots();
		Point2D.Double destPt = new Point2D.Double();
		
		for(Knot knot : knots) {
			Point2D knotPoint = knot.getPoint();
			// destPt is reused, and the result is written back through the point that getPoint
			// returned.
			affineScale.transform(knotPoint, destPt);
			knotPoint.setLocation(destPt);
		}		
	}
	
	
    public Point2D.Double getAnchorTranslated() {
        return localToWorldSpace(anchorTranslation.x, anchorTranslation.y);
    }		
	
	
	public void centerAnchor() {
		// Reads the cached bounds, so calcBounds must have run first.
		Rectangle2D boundsArea = getBounds();
		setAnchorTranslation((float)boundsArea.getCenterX(), (float)boundsArea.getCenterY());
	}

	
	private void markKnotsOfSegment(Segment segment) {
		Knot knotLeft = segment.getSegStart();
		Knot knotRight = segment.getSegEnd();
		if(knotLeft == null || knotRight == null)
			return;
		
		for(Knot knot : knots) {
			knot.makeAsPartOfSegment(false);
			// is this the start point
			if( knotLeft.X() == knot.X() && knotLeft.Y() == knot.Y() ) {
				// mark it if it part of a segment
				if(knotLeft.isPartOfSegment())
					knot.makeAsPartOfSegment(true);
				
			}
			// is it the right point
			else if( knotRight.X() == knot.X() && knotRight.Y() == knot.Y() ) {
				// mark it if it part of a segment
				if(knotRight.isPartOfSegment())
					knot.makeAsPartOfSegment(true);
				
			}
		}
	}
	
	public boolean determineSegment(Point2D touchPt) {
		boolean touchingSegment = determineSegment(touchPt, activeSegment, true);
		if(touchingSegment) {
			resetSegmentMarks();
			activeSegment.markSegmentActive(true);
		}
		return touchingSegment;
	}
        
        public boolean determineSegmentByClosed(Point2D touchPt) {
		boolean touchingSegment = determineSegment(touchPt, activeSegment, false);
		if(touchingSegment) {
			resetSegmentMarks();
			activeSegment.markSegmentActive(true);
		}
		return touchingSegment;
	}
	
        /**
         * @param open whether to skip the closing segment from the last knot back to the first
         */
	public boolean determineSegment(Point2D touchPt, Segment workingSeg, boolean open) {
		Knot leftKnot = null;
		Knot rightKnot = null;
		boolean touchingSegment = false;

		if( knots.size() > 1 ) {
			leftKnot = knots.get(0);
			for(Knot tmpKnot : knots.subList(1, knots.size())) {
				rightKnot = tmpKnot;
				// Compares touchPt against knot coordinates directly, so it must be in local
				// space. HANDLE_RADIUS is not scaled here.
				scratchLine.setLine(leftKnot.getPoint(), rightKnot.getPoint());
	        
				double pointToLineDist = scratchLine.ptSegDist(touchPt);
				if(  pointToLineDist < HANDLE_RADIUS) {
					touchingSegment = true;
					break;
				}
				leftKnot = tmpKnot;
			}
		}
		
                // With open false the closing edge is also tested, which needs at least one knot
                // in the list.
                if(!open && !touchingSegment) {
		// lastly check the last point and the start point
                leftKnot = knots.get(knots.size() - 1);
                rightKnot = knots.get(0);
		
		scratchLine.setLine(leftKnot.getPoint(), rightKnot.getPoint());
                if(  scratchLine.ptSegDist(touchPt) < HANDLE_RADIUS)
                	touchingSegment = true;
                }

		// the active segment follows the touched one
		if(touchingSegment && workingSeg == activeSegment) {
			Segment touchedSeg = getSegment(leftKnot, rightKnot, false);
			if(touchedSeg != null)
				activeSegment = touchedSeg;
		}
		
		return touchingSegment;
	}
	
	public Segment getActiveSegment() {
		return activeSegment;
	}
	
	/**
	 * activeSegment starts as a new Segment, so this stays true until setActiveSegment(null).
	 */
	public boolean hasActiveSegment() {
		return null != activeSegment;
	}
	
	public void setActiveSegment(Segment activeSegment) { 
		this.activeSegment = activeSegment;
	}
       
    public Segment getSegmentUnderCursor(Point2D mouse, double scale) {
        Segment currSegment = null;
    	Point2D start;
        Point2D end;
    	
        Line2D segLine = new Line2D.Double();
		// Tolerance in world units. HANDLE_RADIUS 6 at scale 2 gives 3. The first segment within
		// range wins, not the closest one.
		double segDist = HANDLE_RADIUS / scale;
		
        for(Segment seg : segments) {
        	start = seg.peekStartPoint();
            end = seg.peekEndPoint();
            segLine.setLine(localToWorldSpace(start.getX(), start.getY()), localToWorldSpace(end.getX(), end.getY()));
            if (segLine.ptSegDist(mouse) < segDist) {
            	// closest segment
                currSegment = seg;
                break;
            }
        }
         
        return currSegment;
    }
    

	/**
	 * Adopts the caller's list by reference; no copy is made.
	 */
	public void setKnots( LinkedList<Knot> oKnots) {
		knots = oKnots;		
	}

        
        
	public void setSegments(LinkedList<Segment> oSegments) {
		segments = oSegments;		
	}

        
        
	public LinkedList<Segment> getSegments() {
		return segments;
	}
        
        
        public int getSegmentCount() {
                return segments.size();
        }


	public Segment getSegment(int startIndex, int endIndex) {
		Segment segment = null;
		Segment tmpseg;
		
		//walk the segments
		// once they are found ask them if they are identical
		// meaning that they have the above starting and ending
		// point
		Iterator<Segment> segmentIt = segments.iterator();
	    while (segmentIt.hasNext()) {
    	   tmpseg = segmentIt.next();
    	   
    	   if(!tmpseg.isAssociatedWith(startIndex))
    		   continue;
    	   
    	   if(tmpseg.isAssociatedWith(endIndex)) {
    		   // success
    		   segment = tmpseg;
    		   break;
    	   }
	    }
		return segment;
	}
	
	
	public Segment getSegment(Knot knotA, Knot knotB, boolean matchDirection) {
		Segment segment = null;
		Segment tmpseg;
		Knot nodeA;
		Knot nodeB;
		
		// walk the segment list
		// check that a knot matches A and B
	    Iterator<Segment> segmentIt = segments.iterator();
	    while (segmentIt.hasNext()) {
	        tmpseg = segmentIt.next();
	        
	        nodeA = tmpseg.getSegStart();
	        nodeB = tmpseg.getSegEnd();
	        
	        // when the direction of the knot is of an importance
	        if(matchDirection) {
	        	if(nodeA.equals(knotA) && nodeB.equals(knotB)) {
	        		segment = tmpseg;
	        		break;
	        	}
	        }
	        // when the direction of the knot is not of an importance
	        else {
	        	if((nodeA.equals(knotA) && nodeB.equals(knotB)) || (nodeA.equals(knotB) && nodeB.equals(knotA))) {
	        		segment = tmpseg;
	        		break;
	        	}
	        }
	    }

	    return segment;
	}

		
	
	public void resetSegmentMarks() {
		for(Knot knot : knots) {
			knot.makeAsPartOfSegment(false);
		}
	}
	
	
	
	public boolean isAnActiveSegment() {
		for(Knot knot : knots) {
			if(knot.isPartOfSegment()) {
				return true;
			}
		}
		return false;
	}	


	public Segment isPointOnRightSideBySegment(Point2D.Double point) {
		// Collinear counts as the right side here, unlike isPointOnRightSideBySide. The first
		// matching segment is returned.
		Segment focusSegment = null;
		int side;
		
		// walk the segment list and determine if the polygon 
		// is intersected by the point
	    for (Segment tempSegment : segments) {
	       side = MathUtilities.whichSideOfSegment(tempSegment, point);
	       // 1 is the right side, 0 is colinear
	       if(side == 1 || side == 0) {
	    	   focusSegment = tempSegment;
	    	   break;
	       }
	    }
		return focusSegment;		
	}


	public Segment isPointOnRightSideBySide(Point2D.Double point) {
		Segment focusSegment = null;		
		// walk the segment list and determine if the polygon 
		// is intersected by the point
	    for (Segment tempSegment : segments) {

	    	   Point2D start = tempSegment.peekStartPoint();
	    	   Point2D end = tempSegment.peekEndPoint();
	    	   int side = MathUtilities.whichSideOfLine(start, end, point);
	    	   
	    	   // 1 is the right side
	    	   if(side == 1) {
	    		   focusSegment = tempSegment;
	    		   break;
	    	   }
	    }
		return focusSegment;		
	}
	
	
	public Segment isPointOnLeftSide(Point2D.Double point) {
		Segment focusSegment = null;		
		// walk the segment list and determine if the polygon 
		// is intersected by the point
	    for (Segment tempSegment : segments) {
	       // -1 is the left side
	       if(MathUtilities.whichSideOfSegment(tempSegment, point) == -1){
	    	   focusSegment = tempSegment;
	    	   break;
	       }
	    }
		return focusSegment;	
	}

	

	/**
	 * Only the newest end knot stays activated. No segment is created here; addKnot does that.
	 */
	public Knot addKnotToEnd(double x, double y, int id ) {
		Knot newKnot = new Knot();
		newKnot.setKnot(x, y);
		newKnot.setId(id);
		newKnot.activate();

                if (knots.size() > 0) {
                        Knot previousKnot = knots.getLast();
                        if (previousKnot != null)
                                previousKnot.deactivate();
                }
		
		knots.addLast(newKnot);
		setLastKnotAsActiveEnd();
                return newKnot;
	}

	
	
	
	public Knot addKnotToStart(double x, double y, int id) {
		Knot newKnot = new Knot();		
		newKnot.setKnot(x, y);
		newKnot.setId(id);
		newKnot.activate();
		
                if(knots.size() > 0) {
                        Knot previousKnot = knots.getFirst();
                        if(previousKnot != null)
                                previousKnot.deactivate();
                }

		
		knots.addFirst(newKnot);
		setFirstKnotAsActiveEnd();
                return newKnot;
	}
        

        /**
         * The point is passed on unchanged; no space conversion happens here.
         */
        public Knot addKnot(Knot data, Knot.Provider provider) {
                Point2D.Double worldSpaceLocation = data.getPoint();

                return addKnot(worldSpaceLocation.x, worldSpaceLocation.y, provider.generateKnotId());
        }

        
        
        public Knot addKnot(double x, double y, Knot.Provider provider) {
                return addKnot( x, y, provider.generateKnotId());
        }


	public Knot addKnot(double x, double y, int id) {
                Knot newKnot = null;
        	
		// New segments go to the same end of the segment list as the new knot, so the segment
		// order follows the knot order, which segmentBefore, segmentAfter and deleteKnot depend
		// on.
		if(isFirstKnotActive()) {
                        // add the point to the start of the list
                        newKnot = addKnotToStart(x, y, id);
                        // if there are two or more points generate a segment
                        if(knots.size() > 1) {
                                Segment aSegment = new Segment();

                                // also the first and second points are the for starting the new segment
                                aSegment.pokeSegment(knots.getFirst(), knots.get(1));
                                segments.addFirst(aSegment);
                        }
		}
		else {
                        // add the new point to the end of the list
                        newKnot = addKnotToEnd(x, y, id);
                        // if there are two or more points generate a segment
                        if(knots.size() > 1) {
                                Segment aSegment = new Segment();

                                final int indexOfPrevious = knots.size() - 2;

                                // also the second to the last and last point define the poke for starting a new segment
                                aSegment.pokeSegment(knots.get(indexOfPrevious), knots.getLast());
                                segments.add(aSegment);
                        }            
		}
                return newKnot;
	}
	
	
	/**
	 * An id not found gives a null knot, which is passed on as is.
	 */
	public void addSegment(int startId, int endId) {
		Knot start = peekKnot(startId);
		Knot end   = peekKnot(endId);
		addSegment(start, end);
	}
	
	
	public void addSegment(Knot start, Knot end) {
		Segment aSegment = new Segment();
		aSegment.pokeSegment(start, end);
		segments.add(aSegment);
	}	
	
	
	/**
	 * theKnot must be non-null; it is dereferenced.
	 */
	public void activateKnot(Knot theKnot) {
		activeKnot = theKnot;
		activeKnot.activate();
	}
	

	public void deleteActiveKnot() {
		if( activeKnot != null)
			deleteKnot(activeKnot);
	}
	
	
	public Knot getActiveKnot() {
		return activeKnot;
	}

	
	// remove the knot and reconnect the segment that followed it
	public void deleteKnot(Knot oKnot) {
		// find the segments on either side of the knot
		markSegmentsAroundKnot(oKnot);

		// an open end knot has only one segment, so there is nothing to reconnect
		if(segmentLeft == null || segmentRight == null) {
			segments.remove(segmentLeft == null ? segmentRight : segmentLeft);
			knots.remove(oKnot);
			return;
		}

		// remove the segment from the segment list
		segments.remove(segmentLeft);		
		knots.remove(oKnot);
                
		// the segment that followed the knot now starts at the knot on its left
		segmentRight.pokeStartKnot(segmentLeft.getSegStart() );
 	}
	
	
	/**
	 * Adds a new last-to-first segment on every call.
	 */
	public void close() {
		Knot beginPt = knots.getFirst();
		Knot endPt = knots.getLast();
		Segment closeSegment = new Segment();
		closeSegment.pokeSegment(endPt, beginPt);
		segments.add(closeSegment);
	}
	
	
	/**
	 * Connects activeKnot to a new knot appended at the tail, so activeKnot must already be set.
	 */
	public void addSegmentBranch(Point2D beginPt, int startID) {
		Segment closeSegment = new Segment();
		Knot lastKnot = addKnotToEnd(beginPt.getX(), beginPt.getY(), startID);
		closeSegment.pokeSegment(activeKnot, lastKnot);
		segments.add(closeSegment);
	}
	
	
        /**
         * Turns the active segment into a rectangular bump. For (0,0)-(8,0) with normal (0,1), the
         * quarter length is 2 and the knots become (0,0),(2,0),(2,2),(6,2),(6,0),(8,0).
         */
        public void extrudeActiveSegment(Knot.Provider provider) {
                Knot startKnot = activeSegment.getSegStart();
                Knot endKnot = activeSegment.getSegEnd();

                // Normal and length are read before the split, because splitting removes
                // activeSegment from the segment list.
                Point2D normal = activeSegment.peekNormal();
                double length = activeSegment.computeLength() / SEGMENT_QUARTER;

                // divide the chosen segment into a left and a right segment
                Knot middleKnot = splitActiveSegment(provider);

                // store the segment values so the segments don't get prematurely changed
                Segment leftSeg = segmentLeft;
                Segment rightSeg = segmentRight;

                // split the left and right segments in halves
                Knot leftKnot = splitSegmentInHalf(leftSeg, provider);
                Knot rightKnot = splitSegmentInHalf(rightSeg, provider);

                // extrude the point towards the normal
                // by a quarter of the segment length
                middleKnot.setKnot(leftKnot.X() + normal.getX() * length, leftKnot.Y() + normal.getY() * length);

                // now split the left side segment in half and barf out a knot
                Knot leftBar = splitSegmentInHalf(segmentLeft, provider);
                // move the new knot out from the right knot along the normal
                leftBar.setKnot(rightKnot.X() + normal.getX() * length, rightKnot.Y() + normal.getY() * length);		
		
                resetSegmentMarks();		
 	}
        
        
	/**
	 * Pushes the segment out along its normal by a third of its length. For (0,0)-(6,0) with
	 * normal (0,1), the path becomes start,(0,2),(6,2),end, and the active segment itself is
	 * reused for (0,2)-(6,2).
	 */
	public void extendActiveSegment(Knot.Provider provider) {
                // can be null so there is a check
		if(activeSegment == null) {
			return;
		}

		Knot startKnot = activeSegment.getSegStart();
		Knot endKnot = activeSegment.getSegEnd();
		int endKnotIndex = knots.indexOf(endKnot);
		int activeIndex = segments.indexOf(activeSegment);
                
		// create two new knots for the extended segment
		Knot newStart = new Knot();
		newStart.setId(provider.generateKnotId());
		Knot newEnd = new Knot();
		newEnd.setId(provider.generateKnotId());
		
		
		// get the segments normal
		Point2D normal = activeSegment.peekNormal();
		double length = activeSegment.computeLength() / SEGMENT_THIRD;
		
		// modify the location of the new knots
		newStart.setKnot(startKnot.X() + normal.getX() * length, 
						 startKnot.Y() + normal.getY() * length);
		newEnd.setKnot(endKnot.X() + normal.getX() * length, 
						endKnot.Y() + normal.getY() * length);		

                // disconnect the old segment from the two knots
                // so the old segment can be recycled
                activeSegment.disAssociate(startKnot, endKnot);
		activeSegment.pokeSegment(newStart, newEnd);
		
		
		// add the new knots to the active segment index
		knots.add(endKnotIndex, newStart);

		// knots are in different places so must requery the index
		endKnotIndex = knots.indexOf(endKnot); 
		knots.add(endKnotIndex, newEnd);

		endKnotIndex = knots.indexOf(endKnot); 
		
        // add a new segment on the left side
        Segment leftSeg = new Segment();
        leftSeg.pokeSegment(startKnot, newStart );
        // Inserting at activeIndex pushes the active segment one place on. indexAfter then returns
        // 0 if that segment is last, which puts rightSeg at the head.
        segments.add(activeIndex, leftSeg);
		
        // add a new segment on the right side		
        // locate the index after the active segment
        int activeEndIndex = indexAfter(activeSegment);				
        Segment rightSeg = new Segment();
        rightSeg.pokeSegment(newEnd, endKnot);
        segments.add(activeEndIndex, rightSeg);

        // get rid of the active marks
        resetSegmentMarks();
	}
	
	
	/**
	 * focus must be in the list: indexOf gives -1 otherwise. Index 0 wraps to the last segment.
	 */
	private Segment segmentBefore(Segment focus) {
		Segment left = null;
		// test for the indexes of the segment
		int index = segments.indexOf(focus);
		if(index == 0) {
			left = segments.getLast();

		}
		else if(index == (segments.size() - 1)) {
			// return the second to the last index
			left = segments.get(segments.size() - 2);
		}
		else {
			// return the before left index
			left = segments.get(index - 1);
		}		
		return left;
	}
	
	
	private Segment segmentAfter(Segment focus) {
		Segment right = null;
		// test for the indexes of the segment
		int index = segments.indexOf(focus);
		if(index == 0) {
			right = segments.get(index+1);

		}
		else if(index == (segments.size() - 1)) {
			right = segments.getFirst();
		}
		else {
			// return the next index
			right = segments.get(index + 1);
		}		
		return right;
	}	
	


	private int indexBefore(Segment focus) {
		int indexLeft = 0;
		// test for the indexes of the segment
		int index = segments.indexOf(focus);
		if(index == 0) {
			indexLeft = segments.size() - 1;
		}
		else if(index == (segments.size() - 1)) {
			indexLeft = index - 1;
		}
		else {
			// return the before left index
			indexLeft = index - 1;
		}		
		return indexLeft;
	}
	
	
	/**
	 * Returns an insertion index. For the last segment this is 0, so an insert goes to the head.
	 */
	private int indexAfter(Segment focus) {
		int indexRight = 0;
		// test for the indexes of the segment
		int index = segments.indexOf(focus);
		if(index == 0) {
			indexRight = index + 1;
		}
		else if(index == (segments.size() - 1)) {
			indexRight = 0;
		}
		else {
			// return the next index
			indexRight = index + 1;
		}		
		return indexRight;
	}
	
	
	// find the segments that end and start at the given knot
	private void markSegmentsAroundKnot(Knot knot) {
		int index = knots.indexOf(knot);
		// get the knot that is on the left side of the active knot
		Knot leftKnot = getKnotToTheLeft(index);
		// get the knot that is on the right side of the active knot
		Knot rightKnot = getKnotToTheRight(index);
		
		segmentLeft = getSegment(leftKnot, knot, true);		
		segmentRight = getSegment(knot, rightKnot, true);
		
	}
	
	
	// figure out which index the KNOT is actually associated with
	private int indexOfKnot(Knot anchorKnot) {
		int index = 0;
		for(Knot curKnot : getKnots()) {
			// valid knot do a comparison
			if( curKnot == anchorKnot)
				break;
			index++;
		}		
		return index;
	}
	
	
	// returns the knot before the index
	// and wraps from the first knot to the last
	public Knot getKnotToTheLeft(int index) {
		if(index == 0) {
			return knots.getLast();
		}
		if(index == (knots.size() - 1)) {
			return knots.get(index - 1);
		}
		return knots.get(index - 1);
	}
        
        
	// returns the knot after the index
	// and wraps from the last knot to the first
	public Knot getKnotToTheRight(int index) {
		if(index == 0) {
			return knots.get(index + 1);
		}
		if(index == (knots.size() - 1)) {
			return knots.getFirst();
		}
		return knots.get(index + 1);
	}	
	
	
	public Knot splitActiveSegment(Knot.Provider provider) {
		return splitSegmentInHalf(activeSegment, provider);
	}
	
	
	/**
	 * Projects the mouse onto the active segment in world space, then converts back to local. The
	 * float casts drop precision.
	 */
	public Knot splitActiveSegmentAt(Point2D.Double worldMouseLocation, Knot.Provider provider) {
		Point2D.Double intersectionPt = MathUtilities.segmentIntersectProjection(
				localToWorldSpace(
						(float)activeSegment.getSegStart().X(),
						(float)activeSegment.getSegStart().Y()),
				localToWorldSpace(
						(float)activeSegment.getSegEnd().X(),
						(float)activeSegment.getSegEnd().Y()), 
				worldMouseLocation);
		
		// split the knot by the intersection Pt 
		Point2D.Double localIntersectionPt = worldToLocalSpace((float) intersectionPt.getX(), (float) intersectionPt.getY());
		return splitSegmentAt(activeSegment, localIntersectionPt, provider);
	}
	
	
	
	/**
	 * Returns null when the segment is null or not in this polygon's list.
	 */
	public Knot splitSegmentAt(Segment _activeSegment, Point2D.Double location, Knot.Provider provider ) {					
		Knot middleKnot = null;
		
		if(_activeSegment == null)
			return middleKnot;
		
		// suck out the index of the active segment
		int activeIndex = segments.indexOf(_activeSegment);		
		if(activeIndex < 0) {
			return middleKnot;
		}
		
		middleKnot = new Knot(location.x, location.y);
		middleKnot.setId(provider.generateKnotId());				
		
		// disassociate the segment from the knots		
		Knot leftKnot = _activeSegment.getSegStart();
		Knot rightKnot = _activeSegment.getSegEnd();
		_activeSegment.disAssociate(leftKnot, rightKnot);
		segments.remove(_activeSegment);					
		
		// setup the right value size		
		int rightIndex = knots.indexOf(rightKnot);		
		// The middle knot goes directly before rightKnot. The knot list stays a walk of the
		// outline only if leftKnot sits immediately before rightKnot.
		knots.add(rightIndex, middleKnot);
		
		// associate the middle segment with the right most segment
		segmentRight = new Segment();
		segmentRight.pokeSegment(middleKnot, rightKnot);
		// Both halves are inserted at the removed segment's old index. Right goes in first, then
		// left pushes it one place on, so the slot ends up holding left then right.
		segments.add(activeIndex, segmentRight);

		// associate the left most segment with the left most knot
		// get the index of the right segment
		int leftMostIndex = segments.indexOf(segmentRight);
        // add the left most segment
        segmentLeft = new Segment();
        segmentLeft.pokeSegment(leftKnot, middleKnot);
        segments.add(leftMostIndex, segmentLeft);
        // clean up the other knot renders
        resetSegmentMarks();		
        
		return middleKnot;
	}	
	
	
	/**
	 * peekMidPoint must return a Point2D.Double, or the cast throws ClassCastException.
	 */
	public Knot splitSegmentInHalf(Segment _activeSegment, Knot.Provider provider) {
		Point2D midPt = _activeSegment.peekMidPoint();
		return splitSegmentAt(_activeSegment, (Point2D.Double)midPt, provider);
	}
	
	
	/**
	 * Split the working polygon at knotT and knotB.
	 * 
	 * @param knotT  - top knot
	 * @param knotB  - bottom knot
	 * @param prov  - tracking knot id generator
	 * @return the new polygon
	 * which is built from knotT to knotB
	 * and the current polygon keeps the remaining knots
	 */
        public Polygon splitPolygon(Knot knotT, Knot knotB, Knot.Provider prov) {
            Polygon confusedPoly = Polygon.instance();

        // knots to remove from this polygon afterwards
        LinkedList<Knot> spontaneousKnots = new LinkedList<Knot>();
        int indexTop = indexOfKnot(knotT);

        LinkedList<Knot> knots = getKnots();
        Knot localKnot;			

        boolean halted = false;
        // copy the polygon starting from the left point to the right point
        do {
                localKnot = knots.get(indexTop);
                confusedPoly.addKnot(localKnot.X(), localKnot.Y(), prov);

                // knotT and knotB stay in this polygon
                if( localKnot != knotT && localKnot != knotB)
                        spontaneousKnots.add(localKnot);

                // we've reached the tail end of this world
                if(localKnot == knotB)
                        halted = true;
                else {
                        if( localKnot == knots.getLast()) {
                                indexTop = 0;
                        }
                        else
                                indexTop++;
                }
        }
        while(!halted);


        confusedPoly.close();
        confusedPoly.calcBounds();
        confusedPoly.centerAnchor();

        // remove all the knots
        for(Knot killKnot : spontaneousKnots) 
                deleteKnot(killKnot);

        calcBounds();
        centerAnchor();

        return confusedPoly;				
	}

        
        
	/**
	 * Returns 0 when no segment is shared, and then leaves both polygons untouched. Otherwise it
	 * returns 1, because the search stops at the first match. The donor is never modified.
	 */
	public int fusePolygonWith(Polygon dontSoap, Knot.Provider provider) {
		Point2D.Double ptA = new Point2D.Double();
		Point2D.Double ptB = new Point2D.Double();

		Point2D.Double ptC = new Point2D.Double();
		Point2D.Double ptD = new Point2D.Double();

		LinkedList<Segment> recievingSegments = getSegments();
		LinkedList<Segment> donoirSegments = dontSoap.getSegments();

		int totalMatches = 0;
		Segment collistonRecevierSegment = null;
		Segment collistonDonoirSegment = null;

		// look for a segment shared by both polygons
		for(Segment recevingSeg : recievingSegments) {
	            localToWorldSpace(recevingSeg.getSegStart().getPoint(), ptA);
	            localToWorldSpace(recevingSeg.getSegEnd().getPoint(), ptB);				

                        // walk the donor looking for a collision point
                        for(Segment donoirSeg : donoirSegments) {
                                dontSoap.localToWorldSpace(donoirSeg.getSegStart().getPoint(), ptC);
                                dontSoap.localToWorldSpace(donoirSeg.getSegEnd().getPoint(), ptD);				

                                // Endpoints are compared in world space, in either direction,
                                // since the two polygons can have different positions and
                                // windings.
                                if( MathUtilities.areEqual(ptA, ptC) && MathUtilities.areEqual(ptB, ptD) ||
                                        MathUtilities.areEqual(ptA, ptD) && MathUtilities.areEqual(ptB, ptC)) {
                                        totalMatches++;

                                        // capture the colliding segments
                                        collistonRecevierSegment = recevingSeg;
                                        collistonDonoirSegment = donoirSeg;
                                        break;
                                }
                        }

                        if(totalMatches > 0)
                                break;
                }

                if(totalMatches > 0) {
                        Polygon newFusePolygon = Polygon.instance();

                        LinkedList<Knot> recievingKnots = getKnots();
                        int caughtIndex = indexOfKnot(collistonRecevierSegment.getSegEnd());
                        int headStartIndex = caughtIndex;

                        int recievingKnotLastIndex = indexOfKnot(recievingKnots.getLast());

                        // copy every receiving knot, starting at the end of the shared segment and wrapping around
                        do {
                                newFusePolygon.addKnot(recievingKnots.get(caughtIndex), provider );

                                // catch the index of the last point and move the index the top
                                if(caughtIndex == recievingKnotLastIndex) {
                                        caughtIndex = -1;
                                }
                        }
                        while(++caughtIndex != headStartIndex);


                        // add the donor knots that are not part of the shared segment
                        LinkedList<Knot> donoirKnots = dontSoap.getKnots();
                        int furReballIndex = dontSoap.indexOfKnot(collistonDonoirSegment.getSegStart());
                        int donoirStartIndex = furReballIndex;
                        int donoirEndIndex = dontSoap.indexOfKnot(collistonDonoirSegment.getSegEnd());

                        int donoirKnotLastIndex = dontSoap.indexOfKnot(donoirKnots.getLast());

                        do {			
                                // skip the knots of the shared segment
                                if(furReballIndex != donoirStartIndex && furReballIndex != donoirEndIndex ) {							
                                        // Donor knots are converted into this polygon's local
                                        // space because these lists are adopted below under this
                                        // polygon's position.
                                        dontSoap.localToWorldSpace( donoirKnots.get(furReballIndex).getPoint(), ptB);
                                        worldToLocalSpace(ptB, ptA);

                                        newFusePolygon.addKnot(ptA.x, ptA.y, provider);
                                }

                                // wrap around at the last knot
                                if( furReballIndex == donoirKnotLastIndex) {
                                        furReballIndex = -1;
                                }
                        }
                        while(++furReballIndex != donoirStartIndex);

                        newFusePolygon.close();

                        // instead of removing the segments one by one
                        // take over the lists of the fused polygon
                        setKnots(newFusePolygon.getKnots());
                        setSegments(newFusePolygon.getSegments());

                        calcBounds();
                        calcNormals();

                        // Keeps only the part before the first underscore when one exists past
                        // index 0: "wall_3" becomes "wall_fuse", and "wall" becomes "wall_fuse".
                        String assignedName = getName();
                        int index = assignedName.indexOf('_');
                        if(index > 0)
                                assignedName = assignedName.substring(0, index);

                        assignedName += "_fuse";
                        setName(assignedName);
                }
                return totalMatches;
	}

	
	
	public int fusePolygonWith2(Polygon dontSoap, Knot.Provider provider) {
		Point2D.Double ptA = new Point2D.Double();
		Point2D.Double ptB = new Point2D.Double();

		Point2D.Double ptC = new Point2D.Double();
		Point2D.Double ptD = new Point2D.Double();

		LinkedList<Segment> recievingSegments = getSegments();
		LinkedList<Segment> donoirSegments = dontSoap.getSegments();

		int totalMatches = 0;
		Segment collistonRecevierSegment = null;
		Segment collistonDonoirSegment = null;

		// look for a segment shared by both polygons
		for(Segment recevingSeg : recievingSegments) {
			System.out.println("rec seg " + recevingSeg);
			localToWorldSpace(recevingSeg.getSegStart().getPoint(), ptA);
			localToWorldSpace(recevingSeg.getSegEnd().getPoint(), ptB);				
			System.out.println("rec 1,2 " + ptA + " : " + ptB);
			// walk the donor looking for a collision point
			for(Segment donoirSeg : donoirSegments) {
				System.out.println("don seg " + donoirSeg);

				dontSoap.localToWorldSpace(donoirSeg.getSegStart().getPoint(), ptC);
				dontSoap.localToWorldSpace(donoirSeg.getSegEnd().getPoint(), ptD);				
				System.out.println("don 3,4 " + ptC + " : " + ptD);				
                                
				if( MathUtilities.areEqual(ptA, ptC) && MathUtilities.areEqual(ptB, ptD) ||
					MathUtilities.areEqual(ptA, ptD) && MathUtilities.areEqual(ptB, ptC)) {
					
					System.out.println("rec " + ptA + " : " + ptB +
							" -- " +
							"don " + ptC + " : " + ptD);					
					
					totalMatches++;

					// capture the colliding segments
					collistonRecevierSegment = recevingSeg;
					collistonDonoirSegment = donoirSeg;
					break;
				}
			}

			if(totalMatches > 0)
				break;
		}

		if(totalMatches > 0) {			
                    eraseSegment(collistonRecevierSegment);


                    for(Segment donoirSegment : dontSoap.getSegments()) {
                        // grab the points from the donoir segment
                        // and get their local to world space
                        dontSoap.localToWorldSpace(donoirSegment.getSegStart().getPoint(), ptA );
                        worldToLocalSpace(ptA, ptB);

                        dontSoap.localToWorldSpace(donoirSegment.getSegEnd().getPoint(), ptC );
                        worldToLocalSpace(ptC, ptD);								
                    }
                    
                    // Donor knots are added in donor list order, skipping the shared segment's two
                    // ends, at whichever end firstKnotActive selects.
                    for(Knot dKnot : dontSoap.getKnots()) {
                        // skip the knots of the shared segment
                        if( dKnot.equals(collistonDonoirSegment.getSegStart()) ||
                                dKnot.equals(collistonDonoirSegment.getSegEnd()) ) { 
                                continue;
                        }

                        System.out.println("copy don knot: " + dKnot);							
                        dontSoap.localToWorldSpace(dKnot.getPoint(), ptB);
                        worldToLocalSpace(ptB, ptA);								

                        addKnot(ptA.x, ptA.y, provider);								
                    }

                    // once we have attached our donoirKnot to the receiver polygon
                    // close it!
                    close();

                    calcBounds();
                    calcNormals();
		}
		
		return totalMatches;
	}
	
	
	/**
	 * Removes the active segment's end knot and always returns false.
	 */
	public boolean deleteActiveSegment() {
		resetSegmentMarks();
		Knot endKnot = activeSegment.getSegEnd();
		
		// remove the knot;
		deleteKnot(endKnot);
		
		return false;
	}
        
        
        public void eraseSegment(Segment seg) {
            resetSegmentMarks();
            Knot endKnot = seg.getSegEnd();
            Knot startKnot = seg.getSegStart();

            // disassociate the segment for its end points
            seg.disAssociate(startKnot, endKnot);
            segments.remove(seg);
        }

	
	/**
	 * Replaces the active segment with one knot at its midpoint. The neighbouring segments are
	 * repointed to it, and the old end knots are removed from the knot list.
	 */
	public void collapseActiveSegment() {
		Point2D midPt = activeSegment.peekMidPoint();
		
		Knot midKnot = new Knot(midPt.getX(), midPt.getY());
		
		Segment left = segmentBefore(activeSegment);		
		Segment right = segmentAfter(activeSegment);
		
		Knot start = activeSegment.getSegStart();
		Knot end = activeSegment.getSegEnd();
		activeSegment.disAssociate(start, end);
		
		// disconnect the middle knot
		start = left.getSegEnd();
		end = right.getSegStart();		
		activeSegment.disAssociate(start, end);
		
		// save the index of the end knot
		int rightIndex = knots.indexOf(end);
		// add the new knot to that index
		knots.add(rightIndex, midKnot);
		
		// remove the the segmentEnd and right segmentStart knots from the knots		
		knots.remove(start);
		knots.remove(end);
				
		// associate the midKnot with right and left
		left.pokeEndKnot(midKnot);
		right.pokeStartKnot(midKnot);		
		
		// remove the active segment
		segments.remove(activeSegment);
		
		// get rid of any segment associations
		resetSegmentMarks();
	}	
	
	
	/**
	 * True when the active segment ends at the last knot or starts at the first knot.
	 */
	public boolean isEndSegment() {
		if(activeSegment.getSegEnd().equals(knots.getLast())) {			
			return true;
		}
		else if(activeSegment.getSegStart().equals(knots.getFirst())) {
			return true;
		}		
		return false;
	}
	
	
	public boolean isFirstKnotActive() {
		return firstKnotActive;
	}	
	
	
	public void setFirstKnotAsActiveEnd() {
		// new knots are added before the first knot
		firstKnotActive = true;
	}
	
	
	public void setLastKnotAsActiveEnd() {
		// new knots are added after the last knot
		firstKnotActive = false;
	}
	
	
	/**
	 * With a single knot, first and last are the same object, so both branches leave it
	 * deactivated.
	 */
	public void toggleActiveEndKnot() {
		// toggle the state
		firstKnotActive = !firstKnotActive;
		
		if(firstKnotActive) {
			if(knots.size() > 0) {
				Knot firstKnot = knots.getFirst();
				if(firstKnot != null)
					firstKnot.activate();
				
				// deactivate the previously active last knot
                Knot lastKnot = knots.getLast();
				if(lastKnot != null)
					lastKnot.deactivate();
			}
		}
		else {
			if(knots.size() > 0) {
                Knot lastKnot = knots.getLast();
				if(lastKnot != null)
					lastKnot.activate();
				
				// deactivate the previously active first knot
                Knot firstKnot = knots.getFirst();
				if(firstKnot != null)
					firstKnot.deactivate();
			}			
		}
	}
        
        
        public int size() {
            return knots.size();
        }
	
	
	
	public LinkedList<Knot> getKnots() {
		return knots;
	}

	
	/**
	 * Copies each knot with copyKnot, unlike getKnots, which returns the live list.
	 */
	public LinkedList<Knot> copyKnots() {
            LinkedList<Knot> newList = new LinkedList<Knot>();
            for (Knot kNot : knots) {
                newList.add(kNot.copyKnot());
            }
            return newList;
	}	
	
	
	// grab the knot with the specified id key associated with it
	public Knot peekKnot(int knotNumber) {
		Iterator<Knot> iterator;
		Knot soughtKnot = null;
		
		iterator = knots.iterator();		
		while(iterator.hasNext()) {
			Knot curKnot = iterator.next();
			if(curKnot.getId() == knotNumber) {
				soughtKnot = curKnot;
				break;
			}
		}		
		// return value can be null
		return soughtKnot;
	}

  
	
	public Knot peekKnotByIndex(int index) {
		return knots.get(index);
	}

	
	// returns the number of knots
	public int peekKnotCount() {
		return knots.size();
	}

	
    public void setKnotSize(int size) {
            _knotIconSize = size;
    }

    // find the knot whose icon lies under the mouse
    public Knot getKnotUnderCursor(Point2D mouse) {
        return getKnotUnderCursor(mouse, 1d);
    }

    public Knot getKnotUnderCursor(Point2D mouse, double scale) {
        Knot currKnot = null;
        Point2D.Double worldMouseLocation;

        Iterator<Knot> iterator = knots.iterator();
        double halfWidth;

            // detector for grabbed knot
            Knot detectedKnot;
            
        // check the points against the bounds for the knot side length
        halfWidth = _knotIconSize / scale;

        while(iterator.hasNext()) {
                detectedKnot = iterator.next();

                // world location of the knot icon
                worldMouseLocation = localToWorldSpace((float) detectedKnot.X(), (float) detectedKnot.Y());

                // p(x, y) within bounds
                _pickingRectangle.setFrameFromCenter(worldMouseLocation.getX(), worldMouseLocation.getY(), worldMouseLocation.getX() + halfWidth, worldMouseLocation.getY() + halfWidth );

                if(_pickingRectangle.contains(mouse)) {
                        currKnot = detectedKnot;
                        break;
                }
        }

        return currKnot;
    }

	
	public Rectangle2D getBounds() {
		return _bounds;
	}
	
	
	/**
	 * Local bounds shifted by position, stored as floats.
	 */
	public Rectangle2D getBoundsTransformed() {
		Rectangle2D boundsT = new Rectangle2D.Float();
		boundsT.setFrame(_bounds.getMinX() + position.x, _bounds.getMinY() + position.y, _bounds.getWidth(), _bounds.getHeight() );
		return boundsT;
	}	
	
	
	public Rectangle2D getExpandedBounds() {
		return _expandedBounds;
	}	
	
	
	// this has to be called if the polygons knots change
	@Override
	public Rectangle2D calcBounds() {
	// iterate the knots and determine the rectangle 
		double minX = Long.MAX_VALUE;
		double minY = Long.MAX_VALUE;	
		
		double maxX = -Long.MAX_VALUE;
		double maxY = -Long.MAX_VALUE;
		
		double knotX;
		double knotY;
		
		Iterator<Knot> iterator = knots.iterator();
		while(iterator.hasNext()) {
			Knot tmpPt = iterator.next();
			// once the points X value is greater or less
			// drop the new value into minX and maxX
			knotX = tmpPt.X();
			if(knotX < minX) {
				minX = knotX;
			}
		
			knotY = tmpPt.Y();	
			if(knotY < minY) {
				minY = knotY;
			}
		
			if(knotX > maxX) {
				maxX = knotX;
			}
		
			if(knotY > maxY) {
				maxY = knotY;
			}
		}
	
		// set minExtent
		_minExtent.setLocation(minX, minY);

		// set maxExtent
		_maxExtent.setLocation(maxX, maxY);
		// getBounds, centerAnchor and the bounds tests read this cached rectangle, so it is stale
		// until this runs after knot edits.
		_bounds.setFrameFromDiagonal(_minExtent, _maxExtent);	
		return _bounds;
	}
	
	
@Override
public Rectangle2D calcExpandedBounds() {			
	// extend the bounds by the EXTENT_FACTOR
	
	// update the bounds
	calcBounds();
	
	// Truncated to int: an icon size of 6 gives 30 units of growth on every side.
	int tranversalDistance = (int)(_knotIconSize * EXTENT_FACTOR);
	
	// Overwrites the extents set by calcBounds, so they match the expanded rectangle until
	// calcBounds runs again.
	_minExtent.setLocation(_minExtent.getX() - tranversalDistance, _minExtent.getY() - tranversalDistance);
	_maxExtent.setLocation(_maxExtent.getX() + tranversalDistance, _maxExtent.getY() + tranversalDistance);
	
	_expandedBounds.setFrameFromDiagonal(_minExtent, _maxExtent);
	return _expandedBounds;
}

	

	// is the world point within the polygon bounds
	public boolean isPointInBounds(double x, double y) {
		return isPointInExpandedBounds(x, y, 0);
	}
	
	
	// is the world point within the polygon bounds grown by safeZoneDistance
	public boolean isPointInExpandedBounds(double x, double y, double safeZoneDistance) {
		Rectangle2D expandRect = new Rectangle2D.Float();
		// The cached local bounds, grown by safeZoneDistance, are moved to world space. x and y
		// are world coordinates.
		Point2D.Double minPt = localToWorldSpace((float)_bounds.getMinX() - safeZoneDistance, (float)_bounds.getMinY() - safeZoneDistance);
		Point2D.Double maxPt = localToWorldSpace((float)_bounds.getMaxX() + safeZoneDistance, (float)_bounds.getMaxY() + safeZoneDistance);
		Point2D.Double mouseLoc = new Point2D.Double(x, y);
		expandRect.setFrameFromDiagonal(minPt, maxPt);
		return expandRect.contains(mouseLoc);
	}	
	

	// is the local point inside the polygon, using the even-odd ray casting test
	public boolean isPointInPolygonLocalSpace(double x, double y) {
		int knotsTotal = peekKnotCount();
		boolean oddNodes = false;

		Point2D pointX;
		Point2D pointXPlus;
		for(int indexX = 0; indexX < knotsTotal; indexX++) {
			int indexP = indexX - 1;
			if(indexP < 0)
				indexP = knotsTotal - 1;

			pointX = knots.get(indexX).getPoint();
			pointXPlus = knots.get(indexP).getPoint();

			// Even-odd ray casting. Each edge joins knot indexX to the previous knot, wrapping at
			// 0. The half-open test on y counts a vertex exactly on the ray once, and guarantees
			// the two Ys differ before the division.
			if (((pointX.getY() < y) && (pointXPlus.getY() >= y)) ||  ((pointXPlus.getY() < y) && (pointX.getY() >= y))) {
				// Edges lying wholly to the right of the point cannot cross the leftward ray and
				// are skipped.
				if ((pointX.getX() <= x ) || (pointXPlus.getX() <= x)) {

					double conditional = pointX.getX()+ ( y -  pointX.getY()) / (pointXPlus.getY() - pointX.getY()) * (pointXPlus.getX() - pointX.getX());

					if (conditional < x) {
						oddNodes = !oddNodes;
					}

				}
			}
				
		}
		return oddNodes;
	}
	

	// is the world point inside the polygon
	public boolean isPointInPolygon(double x, double y) {						
		Point2D.Double locatedLoc = worldToLocalSpace(x, y);
		return isPointInPolygonLocalSpace(locatedLoc.x, locatedLoc.y);
	}	
	
	
	
	// local space is the coordinates of the inner knots
	// world space is the coordinates of the polygon offset by its position
	public Point2D.Double localToWorldSpace(double x, double y) {
		return new Point2D.Double(x + position.x, y + position.y);
	}
	
	
	public void localToWorldSpace(Point2D.Double local, Point2D.Double dest) {
		dest.setLocation(local.x + position.x, local.y + position.y);
	}
	
	
	// local coordinates is the coordinates that reside inside the polgyons coordinate space
	public Point2D.Double worldToLocalSpace(double x, double y) {
		return new Point2D.Double(x - position.x, y - position.y);
	}		
	
	
	public void worldToLocalSpace(Point2D.Double world, Point2D.Double dest) {
		dest.setLocation(world.x - position.x, world.y - position.y);	
	}	
	
	
	/**
	 * The same mapping as localToWorldSpace.
	 */
	public Point2D localToViewSpace(double x, double y) {
		return new Point2D.Double(x + position.x, y + position.y);
	}
	
	
	
	public Point2D viewToLocalSpace(double x, double y) {
		return new Point2D.Double(x - position.x, y - position.y);
	}
	
	public void calcNormals() {
		for(Segment segment : segments)
			segment.calcNormal();
	}
	
	
	
	// deactivate all the knots
	public void clearAllKnots() {
		Iterator<Knot> knotEnum = knots.iterator();
		while(knotEnum.hasNext())
			knotEnum.next().deactivate();
	}	
	
	
	@Override
	public String toString() {
		String printMessage = getName() + " ";
		
		if(MathUtilities.isCCW(this))
			printMessage += " CCW";
		else
			printMessage += " CW";
		
		
		printMessage += "\n";
		for(Knot knot : knots) {
			printMessage += knot + "\n";
		}
		
		printMessage += "\n";
		for(Segment seg : segments) {
			printMessage += seg + "\n";
		}
		
		return printMessage;
	}




	public boolean isAutoGen() {
		return autoGen;
	}

        
	public void setAutoGen(boolean autoGen) {
            this.autoGen = autoGen;
	}


}
