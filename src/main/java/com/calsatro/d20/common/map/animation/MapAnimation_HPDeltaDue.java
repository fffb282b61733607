/*
 * Paints pending hit-point changes as numbers over the creatures they apply to. The deltas map is
 * keyed by creature UIN with EffectImpactHPDeltaDue values. Each paint looks up the creature
 * through the app stored by initializeAdditional and skips entries whose creature is unknown, is
 * not on the current map, or has a null value. The number shown is the magnitude of the delta,
 * drawn with a one-pixel black shadow and a fill color chosen from the signed delta.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

public class MapAnimation_HPDeltaDue extends MapAnimation_Abstract {
    private final Map deltas;
    private long remaining;
    private final long duration;

    private transient AbstractApp app;

    public MapAnimation_HPDeltaDue(Map deltas, long duration) {
        this.deltas = deltas;
        this.remaining = duration;
        this.duration = duration;
    }

    @Override
    protected void initializeAdditional(AbstractApp app) {
        this.app = app;
    }

    private void paintDelta(Graphics2D screen, AbstractCreatureInPlay creature, EffectImpactHPDeltaDue item) {
        GenericMapView mapView = accessMapView();
        Rectangle footprint = creature.getFootprint();
        Rectangle target = mapView.getFootprintBounds(footprint);

        int centerX = target.x + target.width / 2;
        int centerY = target.y + target.height / 2;

        int delta = item.resolveDelta();
        int magnitude = Math.abs(delta);

        // Font size scales with cell size and footprint height: 40-pixel cells and a one-cell
        // footprint give 40 * 1 / 5 = 8, doubled to 16, plus 1 = 17. Sizes below 5, which occur
        // when pixelsPerCell times height is under 10, draw nothing.
        int size = mapView.accessState().getPixelsPerCell() * footprint.height / 5;
        size *= 2;
        size += 1;

        if (size < 5)
            return;

        Font f = D20LF.F.common(size);

        // The shadow goes first at offset (1,1), then the colored label at the center, so the
        // shadow shows below and to the right.
        JAdvImageFactory.paintLabel(screen, centerX + 1, centerY + 1, Integer.toString(magnitude), f, Color.BLACK);

        Color fill = GameLogColors.resolveHPDelta(delta).getColor();

        JAdvImageFactory.paintLabel(screen, centerX, centerY, Integer.toString(magnitude), f, fill);
    }

    public void paintImmediate(Graphics _screen, Dimension _dimensions) {
        Graphics2D screen = (Graphics2D) _screen;

        // Returns without painting when no map is loaded.
        GenericMapModel model = accessMapView().accessMap();
        if (null == model)
            return;

        for (Object o : deltas.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            Long uin = (Long) entry.getKey();
            final AbstractCreatureInPlay creature = this.app.accessCreature(uin);
            if (null == creature)
                continue;

            if (!creature.isOnMap(model))
                continue;

            EffectImpactHPDeltaDue item = (EffectImpactHPDeltaDue) entry.getValue();
            if (null == item)
                continue;

            this.paintDelta(screen, creature, item);
        }

    }

}
