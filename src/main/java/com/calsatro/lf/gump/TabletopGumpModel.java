/*
 * State for one gump frame: its bounds and whether it is active.
 */
package com.calsatro.lf.gump;

import java.awt.Rectangle;

public class TabletopGumpModel {
    private Rectangle bounds;
    private boolean active;

    /**
     * Leaves bounds null and active false.
     */
    @Deprecated
    public TabletopGumpModel() {

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean flag) {
        this.active = flag;
    }

    /**
     * Copies the given rectangle, while setBounds and getBounds share their instance with the
     * caller.
     */
    public TabletopGumpModel(Rectangle intendedBounds) {
        this.bounds = new Rectangle(intendedBounds);
        this.active = false;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle rectangle) {
        this.bounds = rectangle;
    }
}
