/*
 * Keeps saved effects by name and writes the whole catalog to one file on every change. A HashMap
 * holds the models and a separate list holds their names. putModel keeps the two in step, and
 * saveEffect and setModel sort the list afterwards, so listings come out by name. The file name
 * depends on a static tag shared by every instance, so assignTag has to run before load or save.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EffectCatalogModel {
    private final Map<String, SavedEffectModel> modelsByName = new HashMap<String, SavedEffectModel>();
    /**
     * One entry per key of modelsByName, kept sorted after saveEffect and setModel; it sets the
     * order for accessNamesAsArray and getModel.
     */
    private final ArrayList<String> names = new ArrayList<String>();

    static private String tag;

    /**
     * Any failure, including a missing file, is logged and yields an empty catalog instead of an
     * exception.
     */
    public static EffectCatalogModel load() {
        File itemCatalogUserFile = declareItemCatalogFile();
        try {
            return (EffectCatalogModel) XML.fromXML(itemCatalogUserFile);
        } catch (FileNotFoundException fnfe) {
            LoggingManager.info(EffectCatalogModel.class, "No saved effects file: " + itemCatalogUserFile.getAbsolutePath());
        } catch (Exception ex) {
            LoggingManager.warn(EffectCatalogModel.class, "Unable to load effects", ex);
        }

        return new EffectCatalogModel();
    }

    public static void assignTag(String tag) {
        EffectCatalogModel.tag = tag;
    }

    public void save()
            throws UserVisibleException {
        try {
            XML.toXML(this, declareItemCatalogFile());
        } catch (Exception e) {
            String error = "Unable to save effects";
            LoggingManager.warn(EffectCatalogModel.class, error, e);
            // Wrapped so the message can be shown to the user, with the cause kept.
            throw new UserVisibleException(error + ": " + e.getMessage(), e);
        }
    }

    public static File declareItemCatalogFile() {
        // Relative to the working directory; a tag of "_x", for example, gives user/effects_x.dat.
        return new File("user/effects" + tag + ".dat");
    }

    public boolean containsEffect(String name) {
        return this.modelsByName.containsKey(name);
    }

    public boolean containsEffect(SavedEffectModel savedEffectModel) {
        return containsEffect(savedEffectModel.getName());
    }

    private void putModel(SavedEffectModel savedEffectModel) {
        String name = savedEffectModel.getName();

        // A name is added to the list only once; saving under an existing name replaces the model
        // and keeps its place in the list.
        if (!this.modelsByName.containsKey(name))
            this.names.add(name);

        this.modelsByName.put(name, savedEffectModel);
    }

    public void saveEffect(SavedEffectModel model)
            throws UserVisibleException {
        putModel(model);
        Collections.sort(names);

        save();
    }

    public void removeEffect(String name)
            throws UserVisibleException {
        // A name not in the catalog changes nothing, but the file is still rewritten.
        this.names.remove(name);
        this.modelsByName.remove(name);

        save();
    }

    public SavedEffectModel accessEffect(String name) {
        return this.modelsByName.get(name);
    }

    /**
     * A copy, so callers can change the array without touching the catalog.
     */
    public String[] accessNamesAsArray() {
        //Copy list
        int size = this.names.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = this.names.get(i);
        }

        return names;
    }

    @Deprecated
    public EffectCatalogModel() {
    }

    /**
     * Merges into the current contents rather than clearing them; an entry with an existing name
     * replaces the old model.
     */
    @Deprecated
    public void setModel(SavedEffectModel[] model) {
        for (int i = 0; i < model.length; i++) {
            putModel(model[i]);
        }
        Collections.sort(names);
    }

    @Deprecated
    public SavedEffectModel[] getModel() {
        // Built from the names list, so the models come out in that list's order.
        int size = this.names.size();
        SavedEffectModel[] models = new SavedEffectModel[size];
        for (int i = 0; i < size; i++) {
            models[i] = accessEffect(this.names.get(i));
        }

        return models;
    }
}
