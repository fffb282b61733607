/*
 * Map from frame title to saved TabletopGumpModel; accessModel is what gumps consult when they
 * first build a frame.
 */
package com.calsatro.lf.gump;

import java.util.HashMap;

public final class TabletopGumpPersistModel {
    private HashMap<String, TabletopGumpModel> models = new HashMap<String, TabletopGumpModel>();

    public void assignModel(String name, TabletopGumpModel model) {
        models.put(name, model);
    }

    public Object accessObject(String title) {
        return models.get(title);
    }

    public boolean hasModel(String key) {
        return models.containsKey(key);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null model.
     */
    public TabletopGumpModel accessModel(String key) {
        if (!models.containsKey(key)) {
            return null;
        } else {
            return models.get(key);
        }
    }

    public void clear() {
        models.clear();
    }

    @Deprecated
    public HashMap getFrames() {
        return models;
    }

    @Deprecated
    public void setFrames(HashMap<String, TabletopGumpModel> map) {
        this.models = map;
    }
}
