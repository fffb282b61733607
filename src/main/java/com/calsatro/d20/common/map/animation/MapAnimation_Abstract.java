/*
 * Base for map animations: initialize looks up the map view from the app, stores it in a transient
 * field, then calls the subclass hook initializeAdditional. Subclasses read the view through
 * accessMapView, which is null until initialize runs, including after deserialization.
 * recognizeDecay does nothing by default.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.animation.MGAnimation;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.map.GenericMapView;

import java.io.Serializable;

public abstract class MapAnimation_Abstract implements MGAnimation, Serializable {
    private transient GenericMapView mapView;

    public MapAnimation_Abstract() {
    }

    @Override
    public final void initialize(AbstractApp app) {
        this.mapView = app.accessMapConsoleView().accessGenericMapView();
        initializeAdditional(app);
    }

    protected void initializeAdditional(AbstractApp app) {
    }

    protected final GenericMapView accessMapView() {
        return mapView;
    }

    @Override
    public void recognizeDecay(int tick) {
    }
}
