/*
 * Draws a declared attack as a line from the center of the attacker's footprint to the target's,
 * in the attacker team's color, and outlines the target footprint. Each recognizeDecay call flips
 * a fading flag, so successive paints alternate between full color and a faint version, giving a
 * blink. initializeAdditional sets fading to true and lets the target restore its transient state
 * before any painting.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_Abstract;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

public class MapAnimation_Attack extends MapAnimation_Abstract {
    private DeclaredCreatureAttack attack;
    private boolean solid;
    /**
     * Transient, so it is false after deserialization until initializeAdditional sets it to true.
     */
    private transient boolean fading;

    MapAnimation_Attack(DeclaredCreatureAttack attack, boolean fill) {
        this.attack = attack;
        this.solid = fill;
    }

    @Override
    protected void initializeAdditional(AbstractApp app) {
        this.fading = true;
        attack.getTarget().initializeTransient(app);
    }

    @Override
    public void recognizeDecay(int tick) {
        this.fading = !fading;
    }

    /**
     * Draws nothing when the target is not visible. A target without a footprint still has the
     * attacker area cleared but gets no line and no outline.
     */
    public void paintImmediate(Graphics screen, Dimension dimensions) {
        GenericMapView mapView = accessMapView();
        Target_Abstract target = attack.getTarget();
        if (!target.isVisible())
            return;

        Rectangle targetFootprint = target.accessFootprint();

        Rectangle _targetViewFootprint = null;
        Point cellCenter = null;
        if (null != targetFootprint) {
            _targetViewFootprint = mapView.getFootprintBounds(targetFootprint);
            cellCenter = new Point(_targetViewFootprint.x + _targetViewFootprint.width / 2, _targetViewFootprint.y + _targetViewFootprint.height / 2);
        }

        final Rectangle rectangle = mapView.getFootprintBounds(attack.getAttacker().getFootprint());
        Point cellCenter_Origin = new Point(rectangle.x + rectangle.width / 2, rectangle.y + rectangle.height / 2);

        Graphics2D screen2D = (Graphics2D) screen;
        Color faction = D20LF.Team.color(attack.getAttacker().getTemplate().getTeam());

        int cellSize = mapView.accessState().getPixelsPerCell();

        if (fading)
            faction = D20LF.C.withAlpha(faction, 30);
        screen2D.setColor(faction);
        // The stroke is a tenth of a cell and at least 1 pixel: 32-pixel cells give 3, and 8-pixel
        // cells give 1.
        int thickness = Math.max(cellSize / 10, 1);
        screen2D.setStroke(this.solid ? new BasicStroke(thickness) : D20LF.FX.strokeDashed(thickness));

        if (null != cellCenter)
            screen2D.drawLine(cellCenter_Origin.x, cellCenter_Origin.y, cellCenter.x, cellCenter.y);

        // Clears the bounding box of the rounded attacker highlight using a fully transparent
        // background color; the line's start lies inside this box because it begins at the
        // attacker's center.
        Shape highlight = AbstractCreatureInPlay.clip_RoundedRectangle(rectangle, cellSize);
        screen2D.setBackground(new Color(0, 0, 0, 0));
        Rectangle bounds = highlight.getBounds();
        screen2D.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Clears the target area the same way, then draws its outline in the faction color with
        // the current stroke.
        if (null != _targetViewFootprint) {
            final Rectangle _bounds = _targetViewFootprint.getBounds();
            screen2D.clearRect(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
            screen2D.setColor(faction);
            screen2D.draw(_targetViewFootprint);
        }
    }
}
