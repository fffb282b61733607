/*
 * Draws a pulsing rounded-rectangle halo around either a world point or a footprint on the map
 * view. Each decay tick steps the radius down from 7 to 0, then back to 7, so the halo shrinks in
 * eight steps and then jumps back out. paintImmediate recomputes the target bounds on every paint
 * from the current view mapping, so the halo follows panning and zooming.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class MapAnimation_Focus extends MapAnimation_Abstract {
	/**
	 * Counts 7, 6, …, 0 and then wraps to 7; it scales how far the halo stands off the target.
	 */
	private int _radius;
	private static final int MAX_RADIUS = 7;

	public static final int DURATION = 1500;

	private final Point2D.Double _target;
	private final Rectangle _footprint;
	private final Color _c;

	private final Point _centerTarget;
	private final Rectangle _boundsTarget;

	/**
	 * A null footprint makes paintImmediate map this world point into view pixels.
	 */
	public MapAnimation_Focus(Point2D.Double target, Color c) {
		this(target, null, c);
	}

	public MapAnimation_Focus(Rectangle footprint, Color c) {
		this(null, footprint, c);
	}

	/**
	 * Exactly one of target or footprint is non-null when reached through the public constructors,
	 * and paintImmediate checks the footprint first.
	 */
	private MapAnimation_Focus(Point2D.Double target, Rectangle footprint, Color c) {
		_target = target;
		_footprint = footprint;
		_c = c;

		_radius = MAX_RADIUS;

		// Scratch objects overwritten on each paint instead of being reallocated.
		_centerTarget = new Point();
		_boundsTarget = new Rectangle();
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		// The elapsed millis are ignored, so each call is one step however much time passed.
		if (--this._radius < 0) {
			this._radius = MAX_RADIUS;
		}
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
		Graphics2D g2 = (Graphics2D) g;

		// update target bounds
		GenericMapView mapView = accessMapView();
		if (null != _footprint) {
			_boundsTarget.setBounds(mapView.getFootprintBounds(_footprint));

			_centerTarget.setLocation(_boundsTarget.x + _boundsTarget.width / 2, _boundsTarget.y + _boundsTarget.height / 2);
		} else {
			Point2D.Double pixels = mapView.mapFromWorldToView(_target);
			// Point.setLocation(double, double) rounds to the nearest pixel, while the 50x50 box
			// below truncates its corner.
			_centerTarget.setLocation(pixels.x, pixels.y);
			_boundsTarget.setBounds((int) (pixels.x - 25), (int) (pixels.y - 25), 50, 50);
		}

		// compute main values
		int pixelsPerCell = mapView.accessState().getPixelsPerCell() * scale;
		int step = pixelsPerCell / 4;
		// With 40 pixels per cell, step is 10, so at radius 7 a 40-pixel-wide target gives haloW =
		// 40 + 70 = 110 and strokeWidth = max(1, 6) = 6.
		int haloW = _boundsTarget.width + step * _radius;
		int haloH = _boundsTarget.height + step * _radius;
		int haloX = _centerTarget.x - haloW / 2;
		int haloY = _centerTarget.y - haloH / 2;
		// Arc sizes of half the halo make the corners strongly rounded at every radius.
		int arcX = haloW / 2;
		int arcY = haloH / 2;
		int strokeWidth = Math.max(1, pixelsPerCell / 6);

		// paint
		g.setColor(_c);
		g2.setStroke(new BasicStroke(strokeWidth));
		g2.drawRoundRect(haloX, haloY, haloW, haloH, arcX, arcY);
	}

}
