/*
 * Draws the player's view of a map: every item is drawn, creatures only when isVisible reports so,
 * damage is shown, and fog of war is painted in the map's mask color. When an image updates, the
 * visible cells are rebuilt, the buffer is invalidated and the view repaints.
 */
package com.calsatro.d20.pc.map;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.ColorProvider;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.d20.pc.PC;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

public final class PCMapView extends GenericMapView implements RESImageUpdateListener {

	public PCMapView(PC pc, PCMapConsoleView console) {
		super(pc, pc.accessGameNative(), console, true);
		buildContent();
	}

	@Override
	public void recognizeUpdatedImage() {
		// Guards that this runs on the event thread, since it touches Swing painting state.
		D20LF.throwIfNotEventThread();
		rebuildCellsVisible();
		makeBufferDirty();
		repaint();
	}

	@Override
	protected boolean isCreatureVisible(AbstractCreatureInPlay creature) {
		// The cast assumes every creature this view checks is a PublicCreatureInPlay.
		return ((PublicCreatureInPlay) creature).isVisible();
	}

	@Override
	protected boolean isItemVisible(PublicItemInPlay item) {
		return true;
	}

	@Override
	protected void paintMask(Graphics2D graphics) {
		final Color fillColor = this.fillColor.getColor(null);

		paintFOW(graphics, this._map.getFOWPolygons(), this, this.fillColor, fillColor);

		// The ceiling overlap is painted only when the map hides negative space; the other fog
		// layers are always painted.
		if (this._map.isHideNegativeSpace())
			paintCeilingOverlap(graphics, this._map.getSize(), this._map.getFOWPolygons(), fillColor);

		paintEasyFOW(graphics, this.fillColor.getColor(null));
	}

	/**
	 * It ignores its polygon argument, so every fog polygon gets the same mask color. It reads
	 * _map at each call, so it follows a change of map.
	 */
	private final FillColor fillColor = this.new FillColor();

	private final class FillColor implements ColorProvider {

		@Override
		public Color getColor(Polygon poly) {
			return ((PublicMapModel) _map).getMaskColor();
		}

	}

	@Override
	protected boolean showDamage() {
		return true;
	}

	@Override
	protected void paintASI(Graphics2D graphics) {
		// Sets the graphics color to the first reserved floor color before the images paint. Each
		// image then draws into the bounds derived from its footprint.
		graphics.setColor(this._imgProvider.getReservedFloorColors()[0]);

		List<AutoScalingImage> asis = this._map.accessBundle_AutoScalingImage().accessBundle();
		for (AutoScalingImage autoScalingImage : asis) {

			Rectangle footprint = autoScalingImage.getFootprint();
			Rectangle bounds = getFootprintBounds(footprint);

			autoScalingImage.paint(graphics, this, bounds);
		}
	}

}
