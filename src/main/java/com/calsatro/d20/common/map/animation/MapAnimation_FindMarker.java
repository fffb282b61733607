/*
 * Draws a map marker enlarged around its map position, starting three cells wide and shrinking by
 * one cell per recognizeDecay call until it stays at one cell.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.ZippedImageBinder;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

public class MapAnimation_FindMarker extends MapAnimation_Abstract {
    private final MapMarker marker;
    private int pulse;
    private static final int PULSE_CYCLE = 3;

    public static final int DURATION = 600;

    public MapAnimation_FindMarker(MapMarker marker) {
        this.marker = marker;
        pulse = PULSE_CYCLE;
    }

    @Override
    public void recognizeDecay(int tick) {
        // pulse goes 3, 2, 1 and then stays at 1, so unlike the creature finder it does not
        // repeat.
        pulse--;

        if (pulse < 1)
            pulse = 1;
    }

    public void paintImmediate(Graphics screen, Dimension dimensions) {
        Graphics2D screen2D = (Graphics2D) screen;
        GenericMapView mapView = accessMapView();

        int cellSize = mapView.accessState().getPixelsPerCell();
        // With 40-pixel cells this gives 120, then 80, then 40 pixels; the marker paints itself
        // using the marker image binder taken from the app.
        int scalableDimension = pulse * cellSize;
        Point point = mapView.resolvePixelLocationFromMapLocation(new Point2D.Float(marker.getX(), marker.getY()));

        ZippedImageBinder binder = mapView.accessApp().accessBinder_MapMarkers();

        marker.paintImmediate(screen2D, point, scalableDimension, 1, true, binder, mapView);
    }
}
