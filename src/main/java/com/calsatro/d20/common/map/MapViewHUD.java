/*
 * Overlay for the map view that shows at most one floating component at an absolute point. The HUD
 * and its inner content panel are both pass-through panels, so they do not block edge
 * auto-scrolling.
 */
package com.calsatro.d20.common.map;

import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JComponent;

/**
 *	HUD for the map view
 */
public final class MapViewHUD extends MouseAutoScroller.PassThru
{
	private final GenericMapView mapView;
	
	private JComponent content;

	public MapViewHUD( GenericMapView mapView)
	{
		this.mapView = mapView;

		buildLayout();
	}

	private void buildLayout() {
		this.content = MouseAutoScroller.passThru();
		this.content.setLayout(new AbsoluteLayout());

		this.setLayout(new BorderLayout());
		this.add(this.content, BorderLayout.CENTER);
	}

	/**
	 * Replaces any floating component; validate and repaint make the change show at once.
	 */
	public void floatContent(JComponent c, Point p) {
		this.content.removeAll();
		this.content.add(c);
		c.setLocation(p);

		this.content.validate();
		this.content.repaint();
	}

	void clearFloat() {
		this.content.removeAll();
		this.content.validate();
		this.content.repaint();
	}

	public final GenericMapView accessMapView() {
		return mapView;
	}
}
