/*
 * Runs the press, preview, commit cycle shared by the rotate and scale modes. A left press copies
 * the active polygon's knots into _Tknots. Subclasses call transformPoints on each drag to rewrite
 * that copy from the untouched originals. leftRelease then pokes the copy into the polygon and
 * recomputes its normals and bounds. While this runs, draw fills the original translucent with the
 * preview outlined over it, and drawHandle marks the anchor and drag line.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;

import javax.swing.KeyStroke;

/**
 * Base of the rotate and scale modes for FOW polygons.
 * 
 * Draw stack:
 *     + _translucent (color)
 *     + dashed outline (transparent bkg) Tknots
 * 
 * Holds the transformed knots in Tknots while the transform is being
 * enacted and applies them to the polygon on release.
 * 
 */
abstract class TransformBaseMode extends ModeBase {

    /**
     * Once filled, it has the polygon's knot count and order, and transformPoints and leftRelease
     * pair entries by index. It is null until the first left press and is emptied, not nulled, on
     * release.
     */
    protected LinkedList<Knot> _Tknots = null;
    protected BasicStroke _lineStroke = new BasicStroke( 1 );
    protected BasicStroke _anchorStroke = new BasicStroke( 3 );
    protected float _anchorMarkerScale = 10;
    protected float _anchorEndMarkerScale = 10;
    protected AffineTransform _transform = new AffineTransform();
    /**
     * Starts true, so the drag line shows before any drag; leftRelease clears it and the
     * subclasses' mouseDrag set it again.
     */
    protected boolean _dragging = true;

    TransformBaseMode(final MapInstrument_FogOfWar instrument) {
        super(instrument);
    }


    @Override
    public void enter() {
        // With no active polygon there is nothing to transform, so control goes straight back to
        // manipulate mode.
        if (this.getActivePolygon() == null) {
            setMode(_instrument.getManipulateMode());
            return;
        }
        getActivePolygon().enterEditMode();

        // set wPrevious to anchor (good start point)
        Point2D.Double anchor = getActivePolygon().getAnchorTranslated();
        // Seeding the previous mouse point with the anchor gives drawHandle a zero-length drag
        // line instead of a stale one.
        _wPreviousMouseAt.setLocation(anchor);

        // prepare interface
        repaintMapView();
        repaintInstrument();
    }

    @Override
    public void exit() {
        super.exit();
        if( this.getActivePolygon() == null ){
	        return;
        }
        getActivePolygon().exitEditMode();
        // prepare interface
        repaintMapView();
        repaintInstrument();
    }

    @Override
    public void leftPress(final MouseEvent e) {
        super.leftPress(e);

        // The copy is taken on every press, so each drag starts from the polygon's current
        // geometry.
        _Tknots = getActivePolygon().copyKnots();
    }

    @Override
    public void rightPress(MouseEvent e) {
        //  do nothing
    }

    @Override
    public void leftRelease(MouseEvent e) {
        super.leftRelease(e);
        /**
         *  finish up, poke knots, reflect any new changes
         */
        int i = 0;
        LinkedList<Knot> knots = getActivePolygon().getKnots();
        // Commits preview positions index by index; the polygon's own knots are only read during
        // the drag, so the change takes effect here.
        for( Knot knot : knots ){
            knot.pokeKnot(_Tknots.get(i));
            i++;
        }
        // Normals and bounds depend on knot positions, so they are recomputed after the commit.
        getActivePolygon().calcNormals();
        getActivePolygon().calcBounds();
        // Clearing leaves an empty list, which makes the subclasses' applyTransform return early
        // until the next press.
        _Tknots.clear();
        _dragging = false;
    }

    /**
     * Writes the polygon knots, transformed, into the matching _Tknots points.
     */
    protected void transformPoints(final AffineTransform transform) {
    	LinkedList<Knot> knots = getActivePolygon().getKnots();
    	int i = 0;
        for( Knot knot : knots ){
            Point2D src = knot.getPoint();
            // The source is always the original knot, so each drag event applies an absolute
            // transform instead of compounding on the last one.
            Point2D dest = _Tknots.get(i).getPoint();

            transform.transform(src, dest);
            i++;
        }
    }

    @Override
    public void draw(Graphics2D g) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Color oldColor = g.getColor();

        /**
         *  draw a polygon using map area as a mask
         */
        Polygon p = getActivePolygon();
        // The committed polygon is filled translucent, then the _Tknots preview is outlined over
        // it at the polygon's translation.
        drawPolygon(g, _translucent, Color.BLACK, p);
        /**
         *  draw outline for active face
         */
        drawOutlinedPolygon(g, p.getTranslation(), _Tknots);

        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setColor(oldColor);
        super.draw(g);
    }

    protected void drawHandle(final Graphics2D g) {
        Polygon p = getActivePolygon();

        Point2D.Double wAnchorReal = p.getAnchorTranslated();
        // Markers are sized in screen pixels, so the anchor is mapped to view coordinates first.
        Point2D.Double sAnchor = accessMapView().mapFromWorldToView(wAnchorReal);

        /**
         *  instrument dashed frame, draw only while dragging
         */
        if( _dragging ) {
            g.setColor(_darkColor);
            g.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);

            // _line is a shared path and must be reset; it is drawn twice, dark then light with
            // the two bounds strokes, to give a two-tone frame.
            _line.reset();
            _line.moveTo(sAnchor.getX(), sAnchor.getY());
            Point2D.Double previous = accessMapView().mapFromWorldToView(_wPreviousMouseAt);
            _line.lineTo(previous.x, previous.y);
            g.draw(_line);
            g.setColor(_lightColor);
            g.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
            g.draw(_line);

            //  draw known point
            Ellipse2D.Double markerEnd = new Ellipse2D.Double(
                    previous.x - _anchorEndMarkerScale / 2f,
                    previous.y - _anchorEndMarkerScale / 2f,
                    _anchorEndMarkerScale,
                    _anchorEndMarkerScale );
            g.setColor(Color.DARK_GRAY);
            g.fill(markerEnd);
            g.setColor(Color.GRAY);
            g.setStroke(_anchorStroke);
            g.draw(markerEnd);
        }

        Ellipse2D.Double marker = new Ellipse2D.Double(
                sAnchor.getX() - _anchorMarkerScale / 2f,
                sAnchor.getY() - _anchorMarkerScale / 2f,
                _anchorMarkerScale,
                _anchorMarkerScale );
        g.setColor(Color.LIGHT_GRAY);
        g.fill(marker);
        g.setColor(Color.GRAY);
        g.setStroke(_anchorStroke);
        g.draw(marker);
    }

    @Override
    public boolean action(KeyStroke keyStroke) {
        if( super.action(keyStroke) )
            return true;

        // This hotkey recentres the anchor here; the map buffer is marked dirty before the
        // instrument repaint so the change shows.
        if( keyStroke.equals(HotKeys.ksDUPLICATE) ){
            // move anchor to geometric center
            getActivePolygon().centerAnchor();
            // repaint interface
            GenericMapView view = accessMapView();
            view.makeBufferDirty();
            view.repaint_Instrument();
            return true;
        }

        return false;
    }
}
