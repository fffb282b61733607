/*
 * Holds the settings for a new map: name, module, size in units, colors, fog-of-war flags, image
 * file details, pixels per cell, drag-grid zoom and offset. deepClone copies it through
 * serialization. glean clones it and resets the per-map fields, so shared settings carry into the
 * next map. buildMap uses only the name, module, size, colors and easy-fog flags to build a
 * DMMapModel.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

public final class CreateMapDefinition implements Serializable {
	/**
	 * Name used both by the constructor and by glean when starting a fresh map.
	 */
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

	private boolean overridePath;
	private String imageFilename;
	private String imagePath;
	private int pixelsPerCell;
	private double dragGridZoom;

	/**
	 * Kept as a private copy: setOffset and getOffset both copy the Point, so callers cannot
	 * change it through a reference.
	 */
	private Point offset;

	/**
	 * Defaults: a 25x25 grid, 100 pixels per cell, zoom 1, the Imported image path, an offset at
	 * the origin, and easy fog off.
	 */
	public CreateMapDefinition() {
		name = INITIAL_MAP_NAME;
		module = "My Maps";

		pixelsPerCell = 100;
		unitsW = 25;
		unitsH = 25;
		colorGrid = Color.DARK_GRAY;
		colorCanvas = Color.LIGHT_GRAY;
		colorFoW = Color.BLACK;
		easyFoW = false;
		applyEasy = false;
		imageFilename = "";
		imagePath = "Imported";
		overridePath = false;

		dragGridZoom = 1d;

		offset = new Point(0, 0);
	}

	public CreateMapDefinition deepClone() {
		// Every field is a String, primitive, Color or Point, so the whole object can be
		// serialized for the copy.
		return (CreateMapDefinition) ObjectLibrary.deepCloneUsingSerialization(this);
	}

	/**
	 * The source is left untouched. The clone keeps module, size, colors, fog flags, paths, pixels
	 * per cell and zoom, but clears the name, image filename and offset.
	 */
	static CreateMapDefinition glean(final CreateMapDefinition fromSource) {
		final CreateMapDefinition gleaned = fromSource.deepClone();
		gleaned.name = INITIAL_MAP_NAME;
		gleaned.imageFilename = "";
		gleaned.offset = new Point(0, 0);

		return gleaned;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getModule() {
		return module;
	}

	public void setModule(final String module) {
		this.module = module;
	}

	public Dimension peekDimension() {
		// Returns a new Dimension on every call.
		return new Dimension(unitsW, unitsH);
	}

	public void pokeDimension(final Dimension dim) {
		unitsW = dim.width;
		unitsH = dim.height;
	}

	public int getUnitsW() {
		return unitsW;
	}

	public void setUnitsW(final int unitsW) {
		this.unitsW = unitsW;
	}

	public int getUnitsH() {
		return unitsH;
	}

	public void setUnitsH(final int unitsH) {
		this.unitsH = unitsH;
	}

	public Color getColorGrid() {
		return colorGrid;
	}

	public void setColorGrid(final Color colorGrid) {
		this.colorGrid = colorGrid;
	}

	public Color getColorCanvas() {
		return colorCanvas;
	}

	public void setColorCanvas(final Color colorCanvas) {
		this.colorCanvas = colorCanvas;
	}

	public Color getColorFoW() {
		return colorFoW;
	}

	public void setColorFoW(final Color colorFoW) {
		this.colorFoW = colorFoW;
	}

	public boolean isEasyFoW() {
		return easyFoW;
	}

	public void setEasyFoW(final boolean easyFoW) {
		this.easyFoW = easyFoW;
	}

	public boolean isApplyEasy() {
		return applyEasy;
	}

	public void setApplyEasy(final boolean applyEasy) {
		this.applyEasy = applyEasy;
	}

	public int getPixelsPerCell() {
		return pixelsPerCell;
	}

	public void setPixelsPerCell(final int pixelsPerCell) {
		this.pixelsPerCell = pixelsPerCell;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(final String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(final String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isOverridePath() {
		return overridePath;
	}

	public void setOverridePath(final boolean overridePath) {
		this.overridePath = overridePath;
	}

	public int zoom(final int val) {
		// Scales and then truncates toward zero. For example, 100 at zoom 0.25 gives 25, and 3 at
		// zoom 0.5 gives 1.
		return (int) (val * dragGridZoom);
	}

	public double getDragGridZoom() {
		return dragGridZoom;
	}

	public void setDragGridZoom(final double dragGridZoom) {
		this.dragGridZoom = dragGridZoom;
	}

	public Point getOffset() {
		return new Point(offset);
	}

	public void setOffset(final Point pt) {
		offset = new Point(pt);
	}

	DMMapModel buildMap() {
		final DMMapModel map = new DMMapModel(name, module, this.peekDimension());
		map.setGridColor(this.colorGrid);
		map.setCanvasColor(this.colorCanvas);
		map.setMaskColor(this.colorFoW);
		// applyEasy takes effect only when easyFoW is set; otherwise no easy fog is established.
		if (this.easyFoW) {
			map.establishEasyFOW(this.applyEasy);
		}
		return map;
	}
}
