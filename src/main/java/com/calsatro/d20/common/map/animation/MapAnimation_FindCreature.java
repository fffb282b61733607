/*
 * Highlights one creature with a team-colored rounded rectangle centered on its footprint. The
 * rectangle shrinks with each recognizeDecay call and snaps back to full size after reaching zero,
 * giving a repeating pulse.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class MapAnimation_FindCreature extends MapAnimation_Abstract {
    private AbstractCreatureInPlay creature;
    private int pulse;
    private static final int PULSE_CYCLE = 7;

    public static final int DURATION = 1500;

    public MapAnimation_FindCreature(AbstractCreatureInPlay creature) {
        this.creature = creature;
        pulse = PULSE_CYCLE;
    }

    @Override
    public void recognizeDecay(int tick) {
        // pulse counts down from 7 to 0 and resets to 7 on the next call, so one cycle spans eight
        // ticks.
        pulse--;
        if (pulse < 0)
            pulse = PULSE_CYCLE;
    }

    public void paintImmediate(Graphics screen, Dimension dimensions) {
        Graphics2D screen2D = (Graphics2D) screen;
        GenericMapView mapView = accessMapView();

        final Rectangle footprint = creature.getFootprint();
        Rectangle pixelBounds = mapView.getFootprintBounds(footprint);
        Point point = new Point(pixelBounds.x + pixelBounds.width / 2, pixelBounds.y + pixelBounds.height / 2);

        int cellSize = mapView.accessState().getPixelsPerCell();
        // Each pulse step adds a quarter cell to the width and height: with 40-pixel cells and
        // pulse 7, a one-cell footprint grows to 40 + 10 * 7 = 110 pixels square, centered on the
        // creature. The corner arcs are half the width and height.
        int factor = cellSize / 4;

        int w = pixelBounds.width + factor * pulse;
        int h = pixelBounds.height + factor * pulse;
        int x = point.x - w / 2;
        int y = point.y - h / 2;
        int rw = w / 2;
        int rh = h / 2;

        int thickness = Math.max(1, cellSize / 6);
        screen.setColor(D20LF.Team.color(creature.getTemplate().getTeam()));
        screen2D.setStroke(new BasicStroke(thickness));
        screen2D.drawRoundRect(x, y, w, h, rw, rh);
    }
}
