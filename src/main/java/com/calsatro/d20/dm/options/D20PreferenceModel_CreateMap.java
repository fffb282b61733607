/*
 * Holds the settings for creating a new map: module name, width and height, image format, pixels
 * per square, grid, canvas and mask colours, and an easy fog-of-war flag. Only width and height
 * are range-checked; every other setter stores its argument as given. The colour defaults are
 * taken from MapDryDockView.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.dm.console.MapDryDockView;

import java.awt.Color;

@Deprecated
public final class D20PreferenceModel_CreateMap {
	public static final String NEW_NAME = "A New Map";
	
	/**
	 * Both bounds are inclusive, so width and height stay in 1..2048.
	 */
	public static final int MIN_DIM=1, MAX_DIM=2048;

	private String module = "My Maps";

	private int width = 50, height = 50;

	private String imageFormat = "PNG";

	/**
	 * Not clamped, so zero or negative values are stored as is.
	 */
	private int pixelsPerSquare = 100;

	private Color colorGrid = MapDryDockView.COLOR_GRID;

	private Color colorCanvas = MapDryDockView.COLOR_CANVAS;

	private Color colorMask = MapDryDockView.COLOR_MASK;

	private boolean easyFoW = false;

	public String getModule() {
		return this.module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		// Out-of-range input is clamped, not rejected: setWidth(0) stores 1, setWidth(5000) stores
		// 2048, and setWidth(300) stores 300.
		if(width<MIN_DIM)
			this.width=MIN_DIM;
		else if(width>MAX_DIM)
			this.width=MAX_DIM;
		else
			this.width=width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		// Same clamping as setWidth: setHeight(-4) stores 1.
		if(height<MIN_DIM)
			this.height=MIN_DIM;
		else if(height>MAX_DIM)
			this.height=MAX_DIM;
		else
			this.height=height;	}

	public void setImageFormat(String format) {
		this.imageFormat = format;
	}

	public String getImageFormat() {
		return this.imageFormat;
	}

	public void setPixelsPerSquare(int pixels) {
		this.pixelsPerSquare = pixels;
	}

	public int getPixelsPerSquare() {
		return this.pixelsPerSquare;
	}

	public Color getColorGrid() {
		return this.colorGrid;
	}

	public void setColorGrid(Color gridColor) {
		this.colorGrid = gridColor;
	}

	public Color getColorCanvas() {
		return this.colorCanvas;
	}

	public void setColorCanvas(Color canvasColor) {
		this.colorCanvas = canvasColor;
	}

	public Color getColorMask() {
		return this.colorMask;
	}

	public void setColorMask(Color maskColor) {
		this.colorMask = maskColor;
	}

	public boolean isEasyFoW() {
		return this.easyFoW;
	}

	public void setEasyFoW(boolean easyFoW) {
		this.easyFoW = easyFoW;
	}

}
