/*
 * Serializable settings for a new map: name, module, size in cells, grid, canvas and fog colours,
 * fog options, where the imported image is stored, and how the image is aligned (pixels per cell,
 * zoom, offset, rescale). Copies are made by serialization, and glean yields a copy of the saved
 * settings with the per-map name, filename and offset reset. buildMap turns the map fields into a
 * DMMapModel, while the wizard reads the image fields when it writes the image.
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

	private int unitsW;
	private int unitsH;

	private Color colorGrid;
	private Color colorCanvas;
	private Color colorFoW;

	private boolean easyFoW;
	private boolean applyEasy;

	private String imageFilename;
	private String imagePath;

	private boolean overrideFilename;
	private boolean overridePath;

	private int pixelsPerCell;

	private double dragGridZoom;
	private Point offset;

	private boolean rescale;

	/**
	 * Defaults are 25x25 cells, 100 pixels per cell, zoom 1.0, zero offset, and both overrides
	 * off, so the image path falls back to the module.
	 */
	public MapWizardDefinition() {
		name = INITIAL_MAP_NAME;
		module = "My Maps";

		unitsW = 25;
		unitsH = 25;

		colorGrid = java.awt.Color.DARK_GRAY;
		colorCanvas = java.awt.Color.LIGHT_GRAY;
		colorFoW = java.awt.Color.BLACK;

		easyFoW = false;
		applyEasy = false;
		imageFilename = INITIAL_MAP_NAME;
		imagePath = "Imported";

		overrideFilename = false;
		overridePath = false;

		pixelsPerCell = 100;
		dragGridZoom = 1.0D;
		offset = new Point(0, 0);
		rescale = true;
	}

	/**
	 * The copy goes through serialization, so every field, including the mutable Color and Point,
	 * must stay Serializable.
	 */
	public MapWizardDefinition deepClone() {
		return (MapWizardDefinition) ObjectLibrary.deepCloneUsingSerialization(this);
	}
	
	/**
	 * Turns remembered settings into the template for a new map. The copy keeps colours, size and
	 * storage choices but resets the map-specific name, image filename and offset.
	 */
	static MapWizardDefinition glean(MapWizardDefinition from) {
		MapWizardDefinition definition = from.deepClone();

		//Clear client-specific fields
		definition.name = MapWizardDefinition.INITIAL_MAP_NAME;
		definition.imageFilename = MapWizardDefinition.INITIAL_MAP_NAME;
		definition.offset = new Point(0, 0);

		return definition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * The size is in cells, not pixels, and a new Dimension is returned on each call.
	 */
	public Dimension peekDimension() {
		return new Dimension(unitsW, unitsH);
	}

	public void pokeDimension(Dimension d) {
		unitsW = d.width;
		unitsH = d.height;
	}

	public int getUnitsW() {
		return unitsW;
	}

	public void setUnitsW(int unitsW) {
		this.unitsW = unitsW;
	}

	public int getUnitsH() {
		return unitsH;
	}

	public void setUnitsH(int unitsH) {
		this.unitsH = unitsH;
	}

	public Color getColorGrid() {
		return colorGrid;
	}

	public void setColorGrid(Color colorGrid) {
		this.colorGrid = colorGrid;
	}

	public Color getColorCanvas() {
		return colorCanvas;
	}

	public void setColorCanvas(Color colorCanvas) {
		this.colorCanvas = colorCanvas;
	}

	public Color getColorFoW() {
		return colorFoW;
	}

	public void setColorFoW(Color colorFoW) {
		this.colorFoW = colorFoW;
	}

	public boolean isEasyFoW() {
		return easyFoW;
	}

	public void setEasyFoW(boolean easyFoW) {
		this.easyFoW = easyFoW;
	}

	public boolean isApplyEasy() {
		return applyEasy;
	}

	public void setApplyEasy(boolean applyEasy) {
		this.applyEasy = applyEasy;
	}

	public int getPixelsPerCell() {
		return pixelsPerCell;
	}

	public void setPixelsPerCell(int pixelsPerCell) {
		this.pixelsPerCell = pixelsPerCell;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isOverrideFilename() {
		return overrideFilename;
	}

	public void setOverrideFilename(boolean overrideFilename) {
		this.overrideFilename = overrideFilename;
	}

	public boolean isOverridePath() {
		return overridePath;
	}

	public void setOverridePath(boolean overridePath) {
		this.overridePath = overridePath;
	}

	/**
	 * Converts image pixels to screen pixels by truncation: at zoom 1.5, 10 gives 15 and 7 gives
	 * 10, because 10.5 is truncated.
	 */
	public int zoom(double value) {
		return (int) (value * this.dragGridZoom);
	}

	/**
	 * Reverses zoom, also truncating: 15 at zoom 1.5 gives 10.
	 */
	public int unzoom(double value) {
		return (int) (value / this.dragGridZoom);
	}

	public double getDragGridZoom() {
		return dragGridZoom;
	}

	public void setDragGridZoom(double dragGridZoom) {
		this.dragGridZoom = dragGridZoom;
	}

	/**
	 * Returns a copy, and setOffset stores a copy, so a caller's Point never aliases the stored
	 * offset.
	 */
	public Point getOffset() {
		return new Point(offset);
	}

	public void setOffset(Point offset) {
		this.offset = new Point(offset);
	}

	public boolean isRescale() {
		return rescale;
	}

	public void setRescale(boolean rescale) {
		this.rescale = rescale;
	}

	/**
	 * Only the name, module, cell size, colours and fog settings reach the model. Easy fog is set
	 * up only when easyFoW is on, with applyEasy passed through.
	 */
	DMMapModel buildMap() {
		DMMapModel toReturn = new DMMapModel(name, module, peekDimension());
		toReturn.setGridColor(colorGrid);
		toReturn.setCanvasColor(colorCanvas);

		toReturn.setMaskColor(colorFoW);
		if (easyFoW)
			toReturn.establishEasyFOW(applyEasy);

		return toReturn;
	}
}
