/*
 * Converts a legacy fog of war, a grid of per-square mask values, into polygon regions on a
 * DMMapModel, after asking the user how to handle it. showConfirmation opens a modal dialog whose
 * choice becomes a Mode. convertLegacyFoW turns each fully hidden square into a unit-square Blob,
 * optionally merging squares that share an edge. consolidate then merges the resulting blobs
 * repeatedly, and addPolygons traces each blob's outline into a locked "Legacy" polygon. Progress
 * messages go to a BlockerView between stages.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

final class LegacyFoWConverter {
	static enum Mode {
		Easy, Primitive, Fused, Discard;
		
		private static final Mode[] MODES = new Mode[]{ Easy, Primitive, Fused, Discard };
	}

	/**
	 * The result is read once showDialog returns; it stays Discard unless OK was pressed, because
	 * ConfirmationWRP only sets it in recognizePressedOK.
	 */
	static Mode showConfirmation(Component parent){
		ConfirmationWRP confirm = new ConfirmationWRP();
		confirm.showDialog(parent);
		return confirm.result;
	}

	/**
	 * Used only for verbose logging; each entry shows the segment type code and only the first
	 * coordinate pair.
	 */
	private static String describeArea(Area area){
		StringBuilder description = new StringBuilder(area.toString());
		PathIterator pathIt = area.getPathIterator(null);
		description.append("\nArea Segments: [ ");
		while ( !pathIt.isDone() ){
			double[] coords = new double[6];
			description.append(pathIt.currentSegment(coords)).append(": ");
			description.append("(").append(" ").append(coords[0]).append(", ").append(coords[1]).append(" )");
			pathIt.next();
			if ( !pathIt.isDone() )
				description.append(", ");
		}
		description.append(" ]");
		return description.toString();
	}

	/**
	 * Scans for squares fully hidden by the legacy mask.
	 * 
	 * @param is
	 *            the 2D array of legacy mask values
	 * @return true if any square equals {@link DM#MASK_ALL}
	 */
	static boolean isInteresting( int[][] is ){
		if ( null != is ) {
			// Width comes from the first row and height from the row count, so rows are assumed to
			// be of equal length.
			Dimension dim = new Dimension( is[0].length, is.length );
			for (int h = 0; h < dim.height; h++)
				for (int w = 0; w < dim.width; w++)
					if( is[h][w] == DM.MASK_ALL )
						return true;
		}
	
		return false;
	}

	/**
	 * @param model the {@link DMMapModel} to be converted
	 * @param is the 2D array of legacy bits to convert
	 * @param mask the {@link BlockerView} showing progress
	 * @param largeSquares if true, fuse adjacent squares into larger regions
	 */
	static void convertLegacyFoW( DM dm, DMMapModel model, int[][] is, BlockerView mask, boolean largeSquares) {
		LoggingManager.debug(DMMapModel.class, "Converting legacy FoW");
		// Bounds come from the model size, not the array, so the array must have at least that
		// many rows and columns or buildBlobs will index past it.
		Dimension dim = model.getSize();
	
		boolean loggingVerbose = LoggingManager.isLoggingEnabled(LegacyFoWConverter.class, 10000);
		
        MinPause paceKeeper = new MinPause( 500 );

        final String message = "FoW Upgrade ";
		mask.updateMessage(message+"Converting...");
		List<Blob> areas = buildBlobs(is, dim, loggingVerbose, largeSquares);

		LoggingManager.debug(LegacyFoWConverter.class,
				"Created " + areas.size() + " initial masses.");
        paceKeeper.conclude();

		// Consolidation only applies to fused conversion, since unfused squares are kept one per
		// polygon.
		if(largeSquares) {
			mask.updateMessage(message+"Consolidating...");
			areas = consolidate(areas);
            paceKeeper.conclude();
		}

		// create a new polygon to match each mass of hidden area computed above.
		mask.updateMessage(message+"Completing...");
		addPolygons(model, areas);
        paceKeeper.conclude();

		// A failing console refresh is logged but not rethrown; the polygons already added to the
		// model stay.
		try {
			Console_FogOfWar fow = dm.demandFogOfWarConsole();
			if( null != fow )
				fow.refresh();
		} catch( Exception x ) {
			LoggingManager.warn( DMMapModel.class, "Failed to refresh after FoW convert", x );
		}
	}

	/**
	 * Names are right-aligned to width 4: area 7 becomes "   7" and area 12345 becomes "12345".
	 * Move and line points become knots; close() ends the outline. An area with more than one
	 * outline, such as a hole, is joined to its first outline's start and back along the same line.
	 * Normals and bounds are computed after closing.
	 */
	private static void addPolygons(DMMapModel model, List<Blob> areas) {
		int areaNum =1;
		for( Blob area: areas ){
			Polygon poly = Polygon.instance();
			String polyName = String.format("%4d", areaNum);
			poly.setName( polyName );
			poly.setGroup( "Legacy" );
			// Translation lock is set on every converted region.
			poly.setTranslationLock( true );
            
			LoggingManager.debug(LegacyFoWConverter.class, "Adding area "+polyName+": "+area);
			PathIterator pathIt = area.area.getPathIterator(null);
			Point2D.Double first = null, start = null;
			while( !pathIt.isDone() ) {
				double[] coords = new double[6];
				int type = pathIt.currentSegment(coords);
				switch ( type ) {
				case PathIterator.SEG_MOVETO:
					// a further outline, such as a hole, is reached from the first outline's start
					// and left back to it along the same line, so the two lines cancel out; its
					// point then becomes a knot as a line point does
					if( null != first )
						poly.addKnot(first.x, first.y, model);
					start = toPoint(coords);
					if( null == first )
						first = start;
				// Falls through from SEG_MOVETO on purpose so the move point is also added as a
				// knot.
				case PathIterator.SEG_LINETO:
					poly.addKnot(coords[0], coords[1], model);
					break;
				case PathIterator.SEG_CLOSE:
					// a further outline is closed here; close() closes the first one
					if( start != first )
						poly.addKnot(start.x, start.y, model);
					break;
				}
				// Other segment types are ignored; unions of unit squares only produce straight
				// edges.
				pathIt.next();
			}
			poly.close();
			poly.calcNormals();
			poly.calcBounds();
			model.getFOWPolygons().add( poly );
			areaNum++;
		}
	}

	private static List<Blob> buildBlobs( int[][] is, Dimension dim, boolean loggingVerbose, boolean largeSquares) {
		List<Blob> areas = new ArrayList<Blob>();
		for (int h = 0; h < dim.height; h++) {
			for (int w = 0; w < dim.width; w++) {
				// Cell (w, h) becomes the 1x1 rectangle from (w, h) to (w+1, h+1), in grid units.
				if( is[h][w] == DM.MASK_ALL ){
					Rectangle2D.Double shape = 
						new Rectangle2D.Double(w, h, 1, 1);
					Area area = new Area(shape);
					if(loggingVerbose)
						LoggingManager.debug(LegacyFoWConverter.class, describeArea(area));
					if(largeSquares){
						boolean absorbed = false;
						// The square joins the first blob with a shared edge; if it touches two
						// separate blobs it bridges only the first, which is why consolidate runs
						// afterwards.
						for(Blob mass : areas) {
							if(mass.absorb(area)){
								absorbed = true;
								break;
							}
						}
						if(!absorbed)
							areas.add(new Blob(area));
					} else
						areas.add(new Blob(area));
				}
			}
		}
		return areas;
	}

	/**
	 * Merges blobs until no pair shares an edge; an empty input returns an immutable empty list.
	 */
	private static List<Blob> consolidate(List<Blob> combined) {
		if(combined.isEmpty())
			return Collections.emptyList();
		
		List<Blob> areas = new ArrayList<Blob>(combined);
		
		boolean resetOuterLoop=true;
		int outer=0;
		while(resetOuterLoop){
			LoggingManager.debug(LegacyFoWConverter.class, "Performing consolidation loop");
			resetOuterLoop=false;

			Blob A = areas.get(outer);
			int inner=outer+1;
			while(inner<areas.size()){
				Blob B = areas.get(inner);
				LoggingManager.debug(LegacyFoWConverter.class, "Comparing "+outer+" to "+inner);
				// After a merge, A has grown, so resetOuterLoop repeats the scan with the same
				// outer blob. For example, with [X, Z, Y], where Z touches only Y, Z first fails,
				// then Y joins X, and the rescan now lets Z join too.
				if(A.absorb(B)){
					areas.remove(inner);
					resetOuterLoop=true;
				} else {
					inner++;
				}
			}
			
			// Only when a full pass merged nothing does the outer index move on; the loop ends
			// once the last outer blob has a pass with no merge.
			if(!resetOuterLoop && outer+1<areas.size()) {
				outer++;
				resetOuterLoop=true;
			}
		}
		
		return areas;
	}

	/**
	 * Pairs a growing Area with every edge of every square it absorbed, including shared interior
	 * edges, so adjacency tests match against all of them.
	 */
	private final static class Blob {
		private final List<Segment> segments;
		private final Area area;
		
		private Blob(Area area) {
			this.area = area;
			segments = new ArrayList<Segment>(toSegments(area));
		}
		
		/**
		 * Linear contains per edge, so each test costs the product of both edge counts.
		 */
		private static boolean anyShared(List<Segment> set, List<Segment> compare) {
			for(Segment B : compare) {
				if( set.contains(B) )
					return true;
			}
			
			return false;
		}

		private boolean anyShared(List<Segment> compare) {
			return anyShared(this.segments, compare);
		}

		private boolean anyShared(Blob B){
			return anyShared(this.segments, B.segments);
		}
		
		/**
		 * Only squares sharing a full unit edge merge; squares touching at a corner alone have no
		 * equal segment and stay apart.
		 */
		private boolean absorb(Area B) {
			List<Segment> segmentsB = toSegments(B);
			
			if(anyShared(segmentsB)){
				area.add(B);
				segments.addAll(segmentsB);
				return true;
			}
				
			return false;
		}
		
		private boolean absorb(Blob B) {
			if(anyShared(B)){
				area.add(B.area);
				segments.addAll(B.segments);
				return true;
			}
			
			return false;
		}
	}

	private static Point2D.Double toPoint(double[] coords) {
		return new Point2D.Double(coords[0], coords[1]);
	}

	/**
	 * Only called on single-square Areas. Each line point closes a segment from the previous
	 * point, and a final segment runs from the last line point back to the first point.
	 */
	private static List<Segment> toSegments(Area area){
		ArrayList<Segment> segments = new ArrayList<Segment>();
		PathIterator pathIt = area.getPathIterator(null);
		double[] coords = new double[6];
		pathIt.currentSegment(coords);

		Point2D.Double anchor = toPoint(coords), head = anchor;
		Point2D.Double tail = null;
		while ( !pathIt.isDone() ) {
			int type = pathIt.currentSegment(coords = new double[6]);
			switch ( type ) {
			case PathIterator.SEG_LINETO:
				tail = toPoint(coords);
				segments.add(new Segment(head, tail));
				head = tail;
				break;
			}
			pathIt.next();
		}

		// connect tail back to the starting point, add if needed
		if( null != tail )
			segments.add(new Segment(tail, anchor));

        if( segments.size() != 4){
        	// a legacy square has four sides
        	LoggingManager.warn(LegacyFoWConverter.class, "Unexpected number of segments");
        }
		
		return segments;
	}

	private static class Segment {
		private final Point2D.Double start;
		private final Point2D.Double end;
		
		Segment( Point2D.Double start, Point2D.Double end ){
			this.start = start;
			this.end = end;
		}
		
		@Override
		public int hashCode() {
			return 37 * start.hashCode() + end.hashCode();
		}
		
		/**
		 * Matches in either direction, so a shared edge is found whichever way each neighboring
		 * square's outline runs along it.
		 */
		public boolean equals(Segment that) {
			return (this.start.equals(that.start) && this.end.equals(that.end)) || 
					(this.start.equals(that.end) && this.end.equals(that.start));
		}
		
		public boolean equals(Object obj) {
			if(obj instanceof Segment)
				return equals((Segment)obj);
			
			return false;
		}
	}

	private static class ConfirmationWRP extends D20OKReadyPanel {
		private static final String DESCRIPTION = 
				"This Map contains a legacy Fog of War layer.\n\n"+
				"The legacy FoW was on the map as individual square level. "+
				"The new FoW system is Region based. Regions are polygons that "+
				"that may have any number of sides and aren't required to snap "+
				"to the grid.\n"+
				"To preserve FoW, the legacy squares must be converted to "+
				"Regions. You may also choose whether to fuse adjacent Regions "+
				"together or to leave them as individual squares.";
		
		/**
		 * Discard is the default, kept if the dialog closes without OK.
		 */
		private Mode result = Mode.Discard;
		private final JRadioButton clearAllButton;
		private final JRadioButton fillButton;
		private final JRadioButton preserveButton;
		private final JCheckBox fuseBox;
		
		private ConfirmationWRP(){
			// Fill and clear disable the fuse box, and only preserve enables it, since fusing
			// applies only to preserved squares.
			fillButton = LAF.Radio.dialog( new AbstractAction( "Reset using Fill (recommended)" ) {
				@Override
				public void actionPerformed( ActionEvent event ) {
					fuseBox.setEnabled( false );
				}
			} );
			fillButton.setToolTipText( "Fills the Map with uniform squares. Small maps will have 1x1 squares, medium size maps will use 2x2 etc." );
			
			clearAllButton = LAF.Radio.dialog( new AbstractAction( "Clear all Fog of War" ){
				@Override
				public void actionPerformed( ActionEvent event ) {
					fuseBox.setEnabled( false );
				}
			} );
			clearAllButton.setToolTipText( "Clears the slate so you can add FoW anew." );
			
			preserveButton = LAF.Radio.dialog( new AbstractAction( "Preserve Fog of War" ) {
				@Override
				public void actionPerformed( ActionEvent event ) {
					fuseBox.setEnabled( true );
				}
			} );
			preserveButton.setToolTipText( "Converts the legacy FoW, perserving the shape of the originally hidden squares" );

			ButtonGroup radios = new ButtonGroup();
			radios.add( fillButton );
			radios.add( clearAllButton );
			radios.add( preserveButton );
			// Starts with Fill selected and the fuse box checked but disabled until Preserve is
			// chosen.
			fillButton.setSelected( true );
			
			fuseBox = LAF.Check.dialog( "Fuse adjacent Regions" );
			fuseBox.setSelected( true );
			fuseBox.setEnabled( false );
			
			JComponent _preserveUnit = LAF.Area.clear( new GridLayout( 1, 2 ) );
			_preserveUnit.add( preserveButton );
			_preserveUnit.add( fuseBox );
			
			JComponent _buttonHolder = LAF.Area.clear( new GridLayout( 0, 1, 0, 2 ) );
			_buttonHolder.add( fillButton );
			_buttonHolder.add( clearAllButton );
			_buttonHolder.add( _preserveUnit );
			
			setLayout( new BorderLayout( 0, 4 ) );
			add( D20LF.Dlg.label( DESCRIPTION ), BorderLayout.CENTER );
			add( _buttonHolder, BorderLayout.SOUTH );
			setBorder( D20LF.Brdr.padded( 4 ) );
			setModal( true );
		}

		protected Component buildEnhancedWindowContent() {
			Component com = super.buildEnhancedWindowContent();
			com.setName("PopupDialog");
			return com;
		}
		
		@Override
		protected void recognizePressedOK() throws Exception {
			// Fill maps to Easy, Preserve maps to Fused or Primitive depending on the fuse box,
			// and Clear maps to Discard.
			if( fillButton.isSelected() )
				result = Mode.Easy;
			else if( preserveButton.isSelected() )
				result = fuseBox.isSelected() ? Mode.Fused : Mode.Primitive;
			else
				result = Mode.Discard;
		}

		public String getTitle() {
			return "Legacy Conversion Confirmation";
		}
	}
}
