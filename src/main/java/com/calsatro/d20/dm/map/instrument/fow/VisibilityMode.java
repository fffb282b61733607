/*
 * Runs a fog-of-war map mode in which a left click or drag sets the visibility of map regions
 * under a square cursor, and draws that cursor as a translucent overlay. Each press-drag-release
 * is one gesture: the first region hit fixes whether everything in the gesture is shown or hidden,
 * and a set of polygons already changed keeps any region from flipping back and forth. The region
 * list and the target visibility live only for one gesture and are reset on left release. The
 * console sets the cursor size in cells and holds the show and hide buttons, and the toggle hotkey
 * switches to the instrument's draw mode.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.HTMLBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

final class VisibilityMode extends ModeBase {
    /**
     * Polygons already set during the current gesture, so each is changed at most once per drag;
     * cleared on left release.
     */
    private final HashSet<Polygon> toggledPolygons;
    /**
     * Null until the first region is hit in a gesture; after that every later hit in the same drag
     * gets this same value.
     */
    private Boolean targetVisibility;
    /**
     * Built lazily from the map model on the first toggle of a gesture and reused for the rest of
     * the drag; set back to null on release so the next press rebuilds it.
     */
    private List<FogOfWarRegion> regions;
    /**
     * Cursor side length in cells; 0 selects a small point-sized cursor instead of whole cells.
     */
    private int cursorSize = 0;

    VisibilityMode(MapInstrument_FogOfWar instrument) {
        super(instrument);
        toggledPolygons=new HashSet();
        targetVisibility=null;
        regions=null;
    }

    @Override
    protected String defineAdditionalDetail() {
        return "Click or drag on the Map to toggle Regions' visibility.";
    }

    @Override
    protected void finishShowDropbarMessage(HTMLBuilder b) {
        b.ulOn();
        b.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Draw Mode.");
        b.ulOff();
    }

    @Override
    public void leftPress(MouseEvent e) {
        super.leftPress(e);

        // A plain click toggles too, with no drag needed.
        toggleRegionsAt(_mouseAt);

        _instrument.clearSelection();
        repaintMapView();
    }

    @Override
    public void mouseDrag(MouseEvent me) {
        super.mouseDrag(me);

        boolean toggled=false;
        // Only left drags toggle; other drags just move the cursor overlay.
        if (isLeftPressed())
            toggled=toggleRegionsAt(_mouseAt);

        // The whole map is repainted only when visibility changed; otherwise only the instrument
        // layer with the cursor is redrawn.
        if(toggled)
            repaintMapView();
        else
            repaintInstrument();
    }

    @Override
    public void mouseMove(MouseEvent me) {
        super.mouseMove(me);

        repaintInstrument();
    }

    @Override
    public void leftRelease(MouseEvent me) {
        super.leftRelease(me);

        // Reset the per-gesture state so the next press makes a fresh show-or-hide decision.
        toggledPolygons.clear();
        targetVisibility = null;
        regions=null;
        repaintInstrument();
    }

    @Override
    public boolean action(KeyStroke stroke) {
        if (super.action(stroke))
            return true;

        if (stroke.equals(HotKeys.ksTOGGLE_MODE)) {
            setMode(_instrument.getDrawMode());
            return true;
        }

        return false;
    }

    /**
     * Sets every region whose shape intersects the world cursor rectangle and that has not yet
     * been set in this gesture to the gesture's target visibility. Returns true if any region
     * changed, and false when the view has no map.
     */
    private boolean toggleRegionsAt(Point mouseAt) {
        GenericMapView genericMapView = accessMapView();
        DMMapModel mapModel = (DMMapModel) genericMapView.accessMap();
        if (null == mapModel)
            return false;

        if (null == regions)
            regions = mapModel.buildRegions();

        Rectangle2D.Double clickRectangle = buildWorldCursorRect();

        boolean toggled=false;
        for (final FogOfWarRegion region : regions) {
            // Skipping polygons already set stops a drag from undoing its own work when the cursor
            // passes over a region again.
            if (toggledPolygons.contains(region.polygon))
                continue;

            if (region.shape.intersects(clickRectangle)) {
                // the first region touched in a drag decides whether all regions get shown or hidden
                if (null == targetVisibility)
                    targetVisibility = !region.polygon.isVisible();

                region.polygon.setVisible(targetVisibility);
                toggledPolygons.add(region.polygon);
                toggled = true;
            }
        }

        // The console is told once per call, not once per region.
        if (toggled) {
            _instrument._console.recognizeMapChanged(genericMapView);
        }

        return toggled;
    }

    public String getName() {
        return "Visibility";
    }

    private class Console extends JComponent {
        private Console() {
            JComboBox comboCursorSize = buildCursorSizeCombo(true);

            class ComboAction implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    // A negative parsed size is clamped to 0, which gives the small point cursor.
                    cursorSize = Math.max(0, parseCursorSizeCombo(comboCursorSize, true));
                }
            }
            comboCursorSize.addActionListener(new ComboAction());

            JComponent pnlShowHide = buildButtonRow(new Action[]{
                    new VisibilityPolygonsAction("Show", false),
                    new VisibilityPolygonsAction("Hide", true)});

            JComponent pnlSize = LAF.Area.clear(new FlowLayout());
            pnlSize.add(pnlShowHide);
            pnlSize.add(D20LF.Pnl.labeled("Cursor", comboCursorSize));

            JComponent pnlShowHideAll = buildButtonRow(new Action[]{
                    new VisibilityAllPolygonsAction("Show", false),
                    new VisibilityAllPolygonsAction("Hide", true)});

            // The listener gets the per-selection show/hide row and is registered on the
            // instrument's selection.
            PolySelectionChanger changePolySelection = new PolySelectionChanger(pnlShowHide);
            _instrument.accessSelection().addChangeListener(changePolySelection);

            // Two rows: selection buttons with the cursor combo above, show/hide-all buttons
            // below, with an 8 pixel vertical gap.
            JComponent pnl = LAF.Area.clear(new GridLayout(2, 1, 0, 8));
            pnl.add(pnlSize);
            pnl.add(pnlShowHideAll);

            setLayout(new BorderLayout());
            add(pnl, BorderLayout.NORTH);

            setBorder(D20LF.Brdr.padded(4));
        }

        private JComponent buildButtonRow(Action[] actions) {
            JComponent pnl = LAF.Area.clear(new FlowLayout());
            for (Action a : actions) {
                pnl.add(LAF.Button.common(a));
            }
            return pnl;
        }
    }

    @Override
    public JComponent buildConsole() {
        return new Console();
    }

    /**
     * Cursor area in world coordinates, used for hit testing; null when there is no mouse
     * position. Example: with the mouse at world (3.42, 7.9), size 0 gives a 0.1 square at (3.37,
     * 7.85), and size 2 gives a 2 by 2 square at (3, 7).
     */
    private Rectangle2D.Double buildWorldCursorRect() {
        if (null == _mouseAt)
            return null;

        Point2D.Double cursorPoint = accessMapView().mapFromViewToWorld(new Point(_mouseAt.x, _mouseAt.y), true);

        if (cursorSize == 0)
            return new Rectangle2D.Double(cursorPoint.getX() - 0.05, cursorPoint.getY() - 0.05, 0.10, 0.10);

        final int lessOffset = 0;

        // Flooring snaps to the corner of the cell under the mouse, so the square runs cursorSize
        // cells right and down from that cell.
        cursorPoint.x = Math.floor(cursorPoint.x) - lessOffset;
        cursorPoint.y = Math.floor(cursorPoint.y) - lessOffset;
        return new Rectangle2D.Double(cursorPoint.x, cursorPoint.y, cursorSize, cursorSize);
    }

    /**
     * View-space version of the cursor, used only for drawing; null with no mouse position or no
     * view state.
     */
    private Rectangle buildViewCursorRect() {
        if (null == _mouseAt)
            return null;

        GenericMapView mapView = accessMapView();
        GenericMapViewState viewState = mapView.accessState();
        if (null == viewState)
            return null;

        Point cursorPoint = mapView.getCellCoord(_mouseAt, true);
        Rectangle cellRect = mapView.getCellBounds(cursorPoint);

        if (cursorSize == 0) {
            double percentOverlay = 0.10;
            // For example, 50 pixels per cell gives a 5 pixel square centred on the mouse; the int
            // cast truncates, so below 10 pixels per cell the square is empty.
            int dimension = (int) (percentOverlay * viewState.getPixelsPerCell());
            return new Rectangle(_mouseAt.x - (dimension / 2), _mouseAt.y - (dimension / 2), dimension, dimension);
        }

        final int lessOffset = 0;

        cellRect.x = cellRect.x - lessOffset;
        cellRect.y = cellRect.y - lessOffset;
        // Grows the cell under the mouse to cursorSize cells, anchored at its top-left like the
        // world rectangle, so 40 pixel cells with size 3 give 120 by 120.
        cellRect.width *= cursorSize;
        cellRect.height *= cursorSize;
        return cellRect;
    }

    @Override
    public void draw(Graphics2D g2D) {
        super.draw(g2D);

        Rectangle cursor = buildViewCursorRect();

        if (null != cursor) {
            // Translucent cyan, alpha 150 of 255, so the map stays visible under the cursor.
            g2D.setPaint(new Color(0, 220, 240, 150));
            g2D.fill(cursor);
        }
    }
}
