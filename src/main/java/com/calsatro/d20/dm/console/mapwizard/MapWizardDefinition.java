/*
 * A serializable bag of map-wizard settings: name and module, optional image filename and path
 * overrides, size in cells, colors for grid, canvas and fog of war, fog-of-war flags, pixels per
 * cell, drag-grid zoom, offset and a rescale flag. The constructor supplies the defaults.
 * deepClone and glean produce independent copies, with glean seeding a new map from an earlier
 * one. buildMap turns name, module, size, colors and the fog-of-war flags into a DMMapModel.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

public final class MapWizardDefinition implements Serializable {

    static final String INITIAL_MAP_NAME = "";

    private String name;
    private String module;

    private String imageFilename;
    private String imagePath;

    private int unitsW;
    private int unitsH;

    private Color colorGrid;
    private Color colorCanvas;
    private Color colorFoW;

    private boolean easyFoW;
    private boolean applyEasy;
    private boolean overrideFilename;
    private boolean overridePath;

    private int pixelsPerCell;
    private double dragGridZoom;
    private Point offset;

    private boolean rescale;

    /*
     * #### CONSTRUCTION ####
     */

    public MapWizardDefinition() {
        this.name = INITIAL_MAP_NAME;
        this.module = "My Maps";

        this.unitsW = 25;
        this.unitsH = 25;

        this.colorGrid = Color.DARK_GRAY;
        this.colorCanvas = Color.LIGHT_GRAY;
        this.colorFoW = Color.BLACK;

        this.pixelsPerCell = 100;
        this.imageFilename = "";
        this.imagePath = "Imported";

        this.easyFoW = false;
        this.applyEasy = false;
        this.overrideFilename = false;
        this.overridePath = false;

        this.dragGridZoom = 1;
        this.offset = new Point(0, 0);
        this.rescale = true;
    }

    public MapWizardDefinition deepClone() {
        // Copies through serialization, so every field must stay serializable; the Color and Point
        // fields are copied rather than shared.
        return (MapWizardDefinition) ObjectLibrary.deepCloneUsingSerialization(this);
    }

    /**
     * Deep clone the base and clear the name, image filename and offset.
     *
     * @param base The definition to glean from.
     * @return The result of the gleaning.
     */
    static MapWizardDefinition glean(MapWizardDefinition base) {
        // Everything else carries over from the base, including module, path, colors, size, scale,
        // zoom and the override and fog-of-war flags.
        MapWizardDefinition clone = base.deepClone();
        clone.name = INITIAL_MAP_NAME;
        clone.imageFilename = "";
        clone.offset = new Point(0, 0);
        return clone;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return this.module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Dimension peekDimension() {
        // Built fresh on each call, in cell units, so changing the returned Dimension does not
        // touch this definition.
        return new Dimension(this.unitsW, this.unitsH);
    }

    public void pokeDimension(Dimension size) {
        this.unitsW = size.width;
        this.unitsH = size.height;
    }

    public int getUnitsW() {
        return this.unitsW;
    }

    public void setUnitsW(int unitsW) {
        this.unitsW = unitsW;
    }

    public int getUnitsH() {
        return this.unitsH;
    }

    public void setUnitsH(int unitsH) {
        this.unitsH = unitsH;
    }

    public Color getColorGrid() {
        return this.colorGrid;
    }

    public void setColorGrid(Color colorGrid) {
        this.colorGrid = colorGrid;
    }

    public Color getColorCanvas() {
        return this.colorCanvas;
    }

    public void setColorCanvas(Color colorCanvas) {
        this.colorCanvas = colorCanvas;
    }

    public Color getColorFoW() {
        return this.colorFoW;
    }

    public void setColorFoW(Color colorFoW) {
        this.colorFoW = colorFoW;
    }

    public boolean isEasyFoW() {
        return this.easyFoW;
    }

    public void setEasyFoW(boolean easyFoW) {
        this.easyFoW = easyFoW;
    }

    public boolean isApplyEasy() {
        return this.applyEasy;
    }

    public void setApplyEasy(boolean applyEasy) {
        this.applyEasy = applyEasy;
    }

    public int getPixelsPerCell() {
        return this.pixelsPerCell;
    }

    public void setPixelsPerCell(int mapScale) {
        this.pixelsPerCell = mapScale;
    }

    public String getImageFilename() {
        return this.imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isOverrideFilename() {
        return this.overrideFilename;
    }

    public void setOverrideFilename(boolean overrideFilename) {
        this.overrideFilename = overrideFilename;
    }

    public boolean isOverridePath() {
        return this.overridePath;
    }

    public void setOverridePath(boolean overridePath) {
        this.overridePath = overridePath;
    }

    public int zoom(double n) {
        // Truncates toward zero: 10.7 at zoom 1.5 gives 16. unzoom(16) then gives 10, so a round
        // trip can lose a unit.
        return (int) (n * this.dragGridZoom);
    }

    public int unzoom(double n) {
        // A zoom of 0 gives division by zero: an int cast of Infinity or NaN, which yields
        // Integer.MAX_VALUE, MIN_VALUE or 0.
        return (int) (n / this.dragGridZoom);
    }

    public double getDragGridZoom() {
        return this.dragGridZoom;
    }

    public void setDragGridZoom(double dragGridZoom) {
        this.dragGridZoom = dragGridZoom;
    }

    public Point getOffset() {
        // Both the getter and the setter copy the Point, so callers never share the stored offset.
        return new Point(this.offset);
    }

    public void setOffset(Point offset) {
        this.offset = new Point(offset);
    }

    public boolean isRescale() {
        return this.rescale;
    }

    public void setRescale(boolean rescale) {
        this.rescale = rescale;
    }

    /*
     * #### WORK ####
     */

    DMMapModel buildMap() {
        DMMapModel dmMapModel = new DMMapModel(this.name, this.module, peekDimension());
        dmMapModel.setGridColor(this.colorGrid);
        dmMapModel.setCanvasColor(this.colorCanvas);
        dmMapModel.setMaskColor(this.colorFoW);
        // applyEasy is consulted only when easyFoW is set.
        if (this.easyFoW)
            dmMapModel.establishEasyFOW(this.applyEasy);

        return dmMapModel;
    }
}
