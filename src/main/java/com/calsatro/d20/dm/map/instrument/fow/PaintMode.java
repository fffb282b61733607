/*
 * Drives painting of new Fog of War Regions from a chosen shape template. A "ghost" polygon is
 * built from the selected template and the cursor scale, follows the mouse, and is drawn together
 * with its bounds. Each left press inserts a deep clone of the ghost at the front of the model's
 * FOW polygon list, at a snapped position when snapping is on and a snap is in range. The console
 * supplies the template buttons, a Scale combo and a Clear button; changing either the template or
 * the scale rebuilds the ghost. Every change to the list here is followed by resetNegativeSpace, a
 * console table refresh and a repaint.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.dm.console.mapeditor.fow.AnglePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.CirclePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.CrossPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.HalfPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.HexagonPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.OShapePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.PolygonCreateBase;
import com.calsatro.d20.dm.console.mapeditor.fow.SquarePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.TeePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.TrianglePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.UShapePolygonTemplate;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

final class PaintMode
extends ModeBase
{
	/**
	 * Pixel width and height of each template icon; the console also uses it in the size value
	 * (ICON_SIZE * 2 + 2 = 66) handed to the viewport's SizeMonitor.
	 */
	private static final int ICON_SIZE = 32;
	
	/**
	 * Reset to true on every enter(), and set by the DELETE_SEGMENT and DUPLICATE key strokes in
	 * action().
	 */
	private boolean _deleteMode = true;
	private final ISpatialCheck _spatialCheck = new PartialCheck();
	/**
	 * Distance passed to getLocationByDistanceInWorld when snapping, 0.4.
	 */
	private final double _snapDistance = 40d / 100d;
	/**
	 * Set to the first template when buildConsole runs, so rebuildGhost always has a template to
	 * use from then on.
	 */
	private PolygonCreateBase _template;
	/**
	 * Stays null until a template is established; while it is null, leftPress shows an error
	 * instead of painting, and mouseMove and draw do nothing for it.
	 */
	private Polygon _ghost = null;
	/**
	 * Applied to the template through pokeScale before each ghost is built; updated from the Scale
	 * combo.
	 */
	private float _cursorScale = 1.0f;

	PaintMode(final MapInstrument_FogOfWar instrument)
	{
		super(instrument);
	}

	@Override
	protected String defineAdditionalDetail()
	{
		return "Place new Regions according to the selected shape Template.";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder h)
	{
		h.olOn();
		h.li().append("Select a Region shape from the Console.").br();
		h.li().append("Click on the Map to place a new Region.").br();
		h.li().append("Repeat as desired to place additional Regions.").br();
		h.li().append("Switch to Maninpulate Mode and fine tune your Regions.").br();
		h.olOff();
		h.ulOn();
		h.li().append("<b><font color=#F7FE2E>Tab</font></b> - Toggle snap to grid.");
		h.ulOff();
		h.ulOn();
		h.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Visibility Mode.");
		h.ulOff();
	}
	
	/**
	 * Clears the instrument's selection and, when a ghost exists and a map is loaded, moves the
	 * ghost to the cursor's world position before the base class entry runs.
	 */
	@Override
	public void enter()
	{
		_deleteMode = true;
		
		_instrument.clearSelection();
		
		if(null != _ghost && accessMapView().hasMap())
		{
			final GenericMapView view = accessMapView();
			final Point mousePosition = view.getMousePosition();

			Point2D.Double newSpacialCoords;
			if(null != mousePosition)
			{
				newSpacialCoords = view.mapFromViewToWorld(mousePosition, true);
			}
			else
			{
				// getMousePosition returns null when the pointer is outside the view, so the ghost
				// is parked at a far-off point instead of keeping its old spot.
				newSpacialCoords = view.mapFromViewToWorld(10000.0f, 100000.0f, true);
			}
			_ghost.setPosition(newSpacialCoords);
		}
		
		super.enter();
	}
	
	@Override
	public void leftPress(final MouseEvent e)
	{
		super.leftPress(e);

		final GenericMapView mapView = accessMapView();
		if(null != _ghost)
		{
			final DMMapModel map = (DMMapModel)mapView.accessMap();
			final LinkedList fowPolygons = map.getFOWPolygons();
			// A deep clone is added, leaving the ghost in place to be reused for the next press;
			// the clone's anchor is centered before it is positioned.
			final Polygon clone = createDeepClone(_ghost);
			clone.setGroup("Painted");

			clone.centerAnchor();
			
			// With snapping on, the snap lookup starts from the minimum (top-left) corner of the
			// ghost's transformed bounds; the clone goes to _location when _inRange holds, and
			// otherwise to the ghost's own position.
			if(_instrument._snappingEnabled)
			{
				final Rectangle2D bounds = _ghost.getBoundsTransformed();
				
				_instrument._p1.setLocation(bounds.getMinX(), bounds.getMinY());
				getLocationByDistanceInWorld(_snapDistance, _instrument._p1, _location);
				
				if(_inRange)
					clone.setPosition(_location);
				else
					clone.setPosition(_ghost.getPosition());
			}
			else
				clone.setPosition(_ghost.getPosition());
			
			// New Regions go to the front of the list; resetNegativeSpace follows each change to
			// the list made here.
			fowPolygons.addFirst(clone);
			map.resetNegativeSpace();
			
			_instrument._console.refreshTable();
			repaintMapView();
		}
		else
			D20LF.Dlg.showError(mapView, "Please select a Template before painting.");
	}
	
	/**
	 * With snapping on, the snap lookup runs against the ghost's bounds before the ghost is moved
	 * to the new mouse position, so _inRange and _location come from the position held before this
	 * event.
	 */
	@Override
	public void mouseMove(final MouseEvent e)
	{
		if(null != _ghost)
		{
			final GenericMapView view = accessMapView();
			if(_instrument._snappingEnabled)
			{
				final Rectangle2D bounds = _ghost.getBoundsTransformed();
				
				_instrument._p1.setLocation(bounds.getMinX(), bounds.getMinY());
				
				getLocationByDistanceInWorld(_snapDistance, _instrument._p1, _location);
			}
			
			final Point2D.Double newSpacialCoords = view.mapFromViewToWorld(e, true);
			_ghost.setPosition(newSpacialCoords);
			repaintMapView();
		}
		
		super.mouseMove(e);
	}

	@Override
	public void draw(final Graphics2D g2)
	{
		// Draw snapping ring (if in range)
		if(_instrument._snappingEnabled && _inRange)
			drawSnappingRing(g2);
		
		// Draw Region Ghost (if set)
		if(null != _ghost)
		{
			// Avoid the Pixel approx of world coordinates
			final Point2D.Double position = _ghost.getPosition();
			drawPolygon(g2, _darkColorEdit, _lightColorEdit, _ghost);
			
			// The transform is saved so it can be restored once the bounds have been drawn at the
			// ghost's pixel position; without the restore, super.draw would paint with the offset
			// still applied.
			final AffineTransform oldTransform = g2.getTransform();
			final Point2D.Double potentialPixel = accessMapView().mapFromWorldToPixel(position.x, position.y);
			g2.translate(potentialPixel.getX(), potentialPixel.getY());
			
			// Cloned so that mapBoundsFromWorldToView converts a copy rather than the rectangle
			// returned by getBounds.
			final Rectangle2D bounds = (Rectangle2D)_ghost.getBounds().clone();
			_instrument.mapBoundsFromWorldToView(bounds);
			// The bounds take the snap colors only while a snap target is in range.
			if(!_inRange)
				drawBounds(g2, bounds, _darkColor, _lightColor, null);
			else
				drawBounds(g2, bounds, _darkSnapColor, _lightSnapColor, null);
			
			g2.setTransform(oldTransform);
		}
		
		super.draw(g2);
	}
	
	/**
	 * The base class gets the stroke first, so its hot keys win; true means the stroke was
	 * consumed.
	 */
	@Override
	public boolean action(final KeyStroke ks)
	{
		if(super.action(ks))
			return true;
		
		if(ks.equals(HotKeys.ksDELETE_SEGMENT))
		{
			_deleteMode = true;
			return true;
		}

		if(ks.equals(HotKeys.ksDUPLICATE))
		{
			_deleteMode = false;
			return true;
		}
		
		if(ks.equals(HotKeys.ksTOGGLE_MODE))
		{
			setMode(_instrument.getVisibilityMode());
			return true;
		}
		
		return false;
	}

	public String getName()
	{
		return "Paint";
	}
	
	/**
	 * Builds ten template toggle buttons in one ButtonGroup, so only one can be selected at a
	 * time. The first button is preselected and its template becomes _template with a ghost built,
	 * so painting works before any click. The buttons sit in a white panel inside a vertically
	 * scrolling pane, above a row holding the Scale combo and the Clear button.
	 */
	@Override
	public JComponent buildConsole()
	{
		final PolygonCreateBase[] cuts = new PolygonCreateBase[]{
				new SquarePolygonTemplate(),
				new CirclePolygonTemplate(),
				new TrianglePolygonTemplate(),
				new CrossPolygonTemplate(),
				new AnglePolygonTemplate(),
				new HexagonPolygonTemplate(),
				new TeePolygonTemplate(),
				new UShapePolygonTemplate(),
				new HalfPolygonTemplate(),
				new OShapePolygonTemplate()};
		final ButtonGroup buttonGroup = new ButtonGroup();
		final JComponent templatePanel = LAF.Area.clear(new FlowLayout());
		boolean firstPass = true;
		for(PolygonCreateBase cut : cuts)
		{
			final JToggleButton button = LAF.ToggleButton.common(new EstablishTemplateAction(cut));
			buttonGroup.add(button);
			button.setVerticalTextPosition(SwingConstants.TOP);
			button.setHorizontalTextPosition(SwingConstants.CENTER);

			templatePanel.add(D20LF.F.reduce(button, 0.8f));
			
			if(firstPass)
			{
				firstPass = false;
				button.setSelected(true);
				_template = cut;
				rebuildGhost();
			}
		}
		
		final JComponent scrollableHolder = LAF.Area.color(Color.white);
		scrollableHolder.setBorder(D20LF.Brdr.padded(2));
		scrollableHolder.add(PanelFactory.newHuggingPanelW(templatePanel), BorderLayout.NORTH);

		final JScrollPane scrollPane = LAF.Area.sPane(scrollableHolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		scrollPane.getViewport().addComponentListener( new LAF.Area.SizeMonitor(templatePanel, ICON_SIZE * 2 + 2, 3) );
		
		final JComboBox comboScale = buildCursorSizeCombo(false);
		// Each change of the combo re-parses the scale and rebuilds the ghost, so the next paint
		// uses the new size.
		class ComboAction implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_cursorScale = parseCursorSizeCombo(comboScale, false);
				rebuildGhost();
			}
		};
		comboScale.addActionListener(new ComboAction());
		
		JComponent buttonPanel = Box.createHorizontalBox();
		buttonPanel.add( LAF.Button.common(new ClearMapAction()));

		final JComponent bottomPanel = LAF.Area.clear(new BorderLayout(2,0));
		bottomPanel.add(D20LF.Pnl.labeled("Scale", comboScale), BorderLayout.WEST);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		final JComponent consolePanel = LAF.Area.clear(new BorderLayout(0,2));
		consolePanel.add(scrollPane, BorderLayout.CENTER);
		consolePanel.add(bottomPanel, BorderLayout.SOUTH);
		
		return consolePanel;
	}
	
	/**
	 * pokeScale must come before createAndName, or the new ghost would be built at the old scale.
	 * The old ghost object is replaced, so its position is lost until the next mouse move or
	 * enter() sets one.
	 */
	private void rebuildGhost()
	{
		_template.pokeScale(_cursorScale);
		_ghost = _template.createAndName(new Knot.TrivialProvider());
	}
	
	/**
	 * Each action carries one template; its button label comes from the template's toString and
	 * its icon from createIcon.
	 */
	private class EstablishTemplateAction extends AbstractAction
	{
		private final PolygonCreateBase _template;

		private EstablishTemplateAction(final PolygonCreateBase localTemplate)
		{
			super(localTemplate.toString(), createIcon(localTemplate));
			_template = localTemplate;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// The outer field is named explicitly because this action's own _template field hides
			// it.
			PaintMode.this._template = _template;
			rebuildGhost();
			_instrument.assignSelf();
		}
	}
	
	/**
	 * Renders a template into an ICON_SIZE square ARGB image. A fresh polygon is scaled by the
	 * template's own peekScale and mapped through an icon-sized pixel transform. The graphics are
	 * then shifted by the template's translation under the same transform, and the polygon is
	 * filled yellow and outlined blue.
	 */
	private static Icon createIcon(final PolygonCreateBase predefinedPolygon)
	{
		final BufferedImage bi = JAdvImageFactory.newImageARGB(ICON_SIZE, ICON_SIZE);
		final Graphics2D g2d = (Graphics2D)bi.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Polygon polygon = predefinedPolygon.createAndName(new Knot.TrivialProvider());
		polygon.scaleBy(predefinedPolygon.peekScale());
		
		final GeneralPath g2dPoly = new GeneralPath();
		
		// Create the pixel transform
		SpaceMap spacemap = new SpaceMap()
		{
			// Both world-to-view and world-to-pixel resolve to the same ICON_SIZE pixel mapping,
			// so view and pixel coordinates coincide inside the icon.
			public Point2D.Double mapFromWorldToView(Point2D.Double p)
			{
				return mapFromWorldToPixel(p.getX(), p.getY());
			}

			public Point2D.Double mapFromWorldToPixel(double x, double y)
			{
				return GenericMapView.mapFromWorldToPixel(x, y, ICON_SIZE);
			}	
		};

		
		DMMapView.applyPolygon(polygon, g2dPoly, spacemap);
		
		final Point2D position = predefinedPolygon.translation();
		final Point2D.Double potentialPixel = GenericMapView.mapFromWorldToPixel(position.getX(), position.getY(), ICON_SIZE);
		g2d.translate(potentialPixel.getX(), potentialPixel.getY());
		
		g2d.setColor(Color.YELLOW);
		g2d.fill(g2dPoly);
		g2d.setColor(Color.BLUE);
		g2d.draw(g2dPoly);
		
		return new ImageIcon(bi);
	}
	
	/**
	 * After a confirmation, floods the model with MapFlooder, then refreshes the console table and
	 * repaints; a VerificationException message is shown as info instead.
	 */
	@Deprecated
	private class FloodMapAction extends AbstractAction
	{
		private FloodMapAction()
		{
			super("Easy Fill");
			putValue(Action.SHORT_DESCRIPTION, "Floods every square of the Map that is not currently completely covered by a Fog of War Region");
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			final DMMapModel model = (DMMapModel)accessMapView().accessMap();
			if(null != model)
			{
				final MapFlooder flooder = new MapFlooder();
				try
				{
					flooder.verify(model);
					
					if(D20LF.Dlg.showConfirmation(
							PaintMode.this.accessMapView(),
							"Flood all empty the areas of the Map with auto-generated Fog of War Regions?"))
					{
						flooder.flood(model);
						
						_instrument._console.refreshTable();
						repaintMapView();
					}
				}
				catch(final VerificationException e)
				{
					D20LF.Dlg.showInfo(PaintMode.this.accessMapView(), e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Asks for confirmation before checking the model. It then empties the model's whole FOW list
	 * and resets negative space, so Regions from any group are removed, not only painted ones.
	 */
	private class ClearMapAction extends AbstractAction
	{
		ClearMapAction()
		{
			super("Clear");
			putValue(Action.SHORT_DESCRIPTION, "Clears ALL the Regions from this Map");
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			if(D20LF.Dlg.showConfirmation(
									PaintMode.this.accessMapView(),
									"Clear ALL the Fog of War Regions from this Map?"))
			{
				final DMMapModel model = (DMMapModel)accessMapView().accessMap();
				
				if(null == model)
					return;
				model.getFOWPolygons().clear();
				model.resetNegativeSpace();
	
				_instrument._console.refreshTable();
				repaintMapView();
			}
		}
	}

}
