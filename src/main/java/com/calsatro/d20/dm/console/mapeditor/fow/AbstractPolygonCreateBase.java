/*
 * Base for polygon factories: createAndName has the subclass build a polygon from a knot provider
 * and then gives it this factory's name. The factory also carries a translation, which is zero by
 * default, and a mutable scale that starts at 1.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

abstract class AbstractPolygonCreateBase implements PolygonCreateBase {

    protected abstract String getName();

    public final Polygon createAndName(Knot.Provider kp) {
        Polygon p = create(kp);

        p.setName(getName());
        return p;
    }

    public abstract Polygon create(Knot.Provider kp);

    public Point2D.Double translation() {
        return new Point2D.Double(0, 0);
    }

    private float scale = 1f;

    public float peekScale() {
        return this.scale;
    }

    public void pokeScale(float s) {
        this.scale = s;
    }

    /**
     * The factory's text form is its name.
     */
    public String toString() {
        return getName();
    }
}
