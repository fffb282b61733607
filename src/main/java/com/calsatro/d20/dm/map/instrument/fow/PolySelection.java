/*
 * Keeps the currently selected polygons in insertion order with no duplicates, along with a cached
 * union of their transformed bounds. add, addAll and remove recompute that union, while clear
 * zeroes it; all four then notify every listener with a read-only view of the list. The bounds and
 * location objects are reused and returned directly, so callers see later changes to them.
 * getDraggableBounds computes a separate union on each call, skipping translation-locked polygons.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class PolySelection
{
	private final LinkedList<Polygon> polygons;
	private final List<Listener> listeners;
	/**
	 * Zero rectangle when nothing is selected.
	 */
	private Rectangle2D.Double bounds = new Rectangle2D.Double();
	private Rectangle2D.Double draggableBounds = new Rectangle2D.Double();
	private final Point2D.Double location = new Point2D.Double();

	PolySelection()
	{
		polygons = new LinkedList<>();
		listeners = new LinkedList<>();
	}

	public void addChangeListener(final Listener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Listeners receive a read-only view backed by the live list, not a snapshot.
	 */
	private void notifyListeners()
	{
		for(final Listener l : listeners)
			l.updated(access());
	}

	public LinkedList<Polygon> accessPolygons()
	{
		return polygons;
	}

	public void clear()
	{
		bounds.setFrame(0, 0, 0, 0);
		polygons.clear();
		notifyListeners();
	}

	/**
	 * A duplicate is ignored, but the bounds are still recomputed and listeners still notified.
	 */
	public void add(final Polygon p)
	{
		if(!polygons.contains(p))
			polygons.add(p);
		recomputeBounds();
		notifyListeners();
	}

	public void remove(final Polygon p)
	{
		polygons.remove(p);
		recomputeBounds();
		notifyListeners();
	}

	/**
	 * The first polygon seeds the frame instead of being unioned with the zero rectangle, which
	 * would drag the origin in: a single polygon at (10, 10, 5, 5) gives (10, 10, 5, 5), not (0,
	 * 0, 15, 15).
	 */
	private void recomputeBounds()
	{
		bounds.setFrame(0, 0, 0, 0);
		int i = 0;
		for(final Polygon p : polygons)
		{
			final Rectangle2D tb = p.getBoundsTransformed();
			if(i == 0)
				bounds.setFrame(tb);
			else
				Rectangle2D.union(tb, bounds, bounds);

			i++;
		}
	}

	public boolean contains(final Polygon p)
	{
		return polygons.contains(p);
	}

	public void addAll(final Collection<? extends Polygon> collection)
	{
		for(final Polygon p : collection)
			if(!polygons.contains(p))
				polygons.add(p);
		recomputeBounds();
		notifyListeners();
	}

	public int size()
	{
		return polygons.size();
	}

	public Polygon getFirst()
	{
		return polygons.getFirst();
	}

	/**
	 * LinkedList.getFirst throws NoSuchElementException on an empty selection; listeners are
	 * notified twice, first with an empty list and then with the single polygon.
	 */
	public void reduceSelectionToFirst()
	{
		final Polygon f = getFirst();
		clear();
		add(f);
	}

	/**
	 * The same Point2D object is returned each time and overwritten on the next call.
	 */
	public Point2D.Double getLocation()
	{
		location.setLocation(bounds.x, bounds.y);
		return location;
	}

	/**
	 * Only the cached rectangle moves; the polygons are untouched, and the next recompute replaces
	 * the shifted frame.
	 */
	public void translateBy(final Point2D.Double wll)
	{
		bounds.setFrame(bounds.x + wll.x, bounds.y + wll.y, bounds.width, bounds.height);
	}

	public Rectangle2D.Double getBounds()
	{
		return bounds;
	}

	public Rectangle2D.Double getDraggableBounds()
	{
		draggableBounds.setFrame(0,0,0,0);
		int i = 0;
		for(final Polygon p : polygons)
		{
			// Locked polygons do not advance i, so the first unlocked polygon seeds the frame; if
			// every polygon is locked, or none is selected, the result is a zero rectangle.
			if(p.isTranslationLock()) continue;

			final Rectangle2D tb = p.getBoundsTransformed();
			if(i == 0)
				draggableBounds.setFrame(tb);
			else
				Rectangle2D.union(tb, draggableBounds, draggableBounds);

			i++;
		}

		return draggableBounds;
	}

	public List<Polygon> access()
	{
		return Collections.unmodifiableList(polygons);
	}

	public boolean isSinglePolygonSelected()
	{
		return polygons.size() == 1;
	}

	public boolean isMoreThanOnePolygonSelected()
	{
		return polygons.size() > 1;
	}

	public boolean isNoneSelected()
	{
		return polygons.size() == 0;
	}

	public interface Listener
	{
		void updated(final List<Polygon> polygons);
	}
}
