/*
 * Builds the map-creation preview: a padded panel in the canvas color holding a RenderArea. The
 * RenderArea paints the canvas, the background image, the grid, a zoomed hover inset and the
 * active tool's overlay. Each paint recomputes the shared _calcs geometry from the component size
 * and the configured map dimensions. Mouse input goes to the swappable _activeMouser, which
 * pokeMouser replaces and resetMouser restores to a default that ignores input.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

final class MapPreviewVC extends D20AbstractMVC
{
	private static final Logger LOG = Logger.getLogger(MapPreviewVC.class);
	
	private final CreateMapReduxWRP _wrp;
	private final ConfigureMapVC _config;

	MapPreviewVC(CreateMapReduxWRP wrap, ConfigureMapVC config, ImageObserver observer)
	{
		_wrp = wrap;
		_config = config;
		
		// Final and set true here, so the default mouser always reports that the grid is painted.
		_gridPainted = true;
		
		// The listener touches _contentPanel, which exists only after buildContent_Initial, so the
		// view must be built before the config fires changes.
		config.addChangeListener(new ConfigChangeAdapter());

		_calcs = new Calcs();
		_zoomCalcs = new ZoomCalcs();
		
		_activeMouser = new DefaultMouser();
	}
	
	private final boolean _gridPainted;

	private final Calcs _calcs;
	private final ZoomCalcs _zoomCalcs;
	
	private RenderArea _renderArea;
	private JComponent _contentPanel;
	
	private PreviewMouser _activeMouser;
	
	
	private class DefaultMouser implements PreviewMouser
	{
		@Override
		public void pressed(MouserData data)
		{// noop
		}

		@Override
		public void released(MouserData data)
		{// noop
		}

		@Override
		public void dragged(MouserData data)
		{// noop
		}

		@Override
		public boolean isGridPainted()
		{
			return _gridPainted;
		}

		@Override
		public void paintOverlay(Graphics2D g2D,JComponent view)
		{// noop
		}

		@Override
		public Cursor peekCursor()
		{
			return new Cursor(Cursor.DEFAULT_CURSOR);
		}
	}
	
	private class ConfigChangeAdapter implements ChangeListener 
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			updateCanvasColor();
			_contentPanel.repaint();
		}
	}
	
	/** @return The Width of the Background Image (or 0 if unset). */
	private int backgroundW()
	{
		final Image background = _config.peekImg();
		return null != background ? background.getWidth(_contentPanel) : 0;
	}
	
	/** @return The Height of the Background Image (or 0 if unset). */
	private int backgroundH()
	{
		final Image background = _config.peekImg();
		return null != background ? background.getHeight(_contentPanel) : 0;
	}
	
	private void updateCanvasColor()
	{
		_contentPanel.setBackground(_wrp._def.getColorCanvas());
	}
	
	
	
	@Override
	protected JComponent buildContent_Initial()
	{
		_renderArea = new RenderArea();
		
		_contentPanel = LAF.Area.color(_wrp._def.getColorCanvas());
		_contentPanel.setBorder(D20LF.Brdr.padded(4));
		_contentPanel.add(_renderArea, BorderLayout.CENTER);
		return _contentPanel;
	}

	private class RenderArea extends JComponent
	{
		RenderArea()
		{
			// Mouse listeners are attached only if an image is present when the area is built.
			// Without them there is no hover inset and the active mouser receives no events.
			if(_config.hasImage())
			{
				final Mouser mouser = new Mouser();
				addMouseListener(mouser);
				addMouseMotionListener(mouser);
			}
			
			setCursor(_activeMouser.peekCursor());
		}
		
		private Point _hoverPoint;
		
		
		class Mouser extends MouseAdapter
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				_activeMouser.pressed(new MouserData(_calcs, e));
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				_activeMouser.released(new MouserData(_calcs, e));
				repaint();
			}

			private void updateHover(MouseEvent e)
			{
				final Point pt = e.getPoint();
				// The hover point is kept only while _calcs reports it as within the area; outside
				// it, the zoom inset is hidden.
				_hoverPoint = _calcs.isWithin(pt) ? pt : null;
				repaint();
			}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				updateHover(e);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				_hoverPoint = null;
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Hover is refreshed before the mouser sees the drag, so the repaint shows both at
				// the new point.
				updateHover(e);
				
				_activeMouser.dragged(new MouserData(_calcs, e));
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				updateHover(e);
			}
		}

		
		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2D = (Graphics2D) g;
			Dimension dim = getSize();
			
			try
			{
				Dimension mapDim = _config._vcDim.resolve();
				// Must run before any painting below, because every paint step reads the _calcs
				// fields it sets.
				_calcs.update(dim, mapDim);
				
				paintCanvas(g2D);
				if(_config.hasImage())
					paintMap(g2D);
				
				if(_activeMouser.isGridPainted())
					paintGrid(g2D);
	
				if(null != _hoverPoint)
					paintZoom(g2D);
			}
			catch(final UserVisibleException uve)
			{
				// Any UserVisibleException raised while resolving dimensions or painting stops the
				// remaining steps and draws this label centered in the component.
				final String phrase = "Invalid Grid Size";
				final Font font = D20LF.F.common(18.0f);
				JAdvImageFactory.paintLabel(g2D, dim.width/2, dim.height/2, phrase, font, Color.YELLOW);
			}
			
			// Outside the try, so the active tool's overlay is painted even when the grid size is
			// invalid.
			_activeMouser.paintOverlay(g2D,RenderArea.this);
		}
		
		private void paintZoom(Graphics2D g2D)
		{
			_zoomCalcs.update(150, _calcs, _hoverPoint, backgroundW(), backgroundH());
			// Skips both the inset and its grid when _zoomCalcs reports that the current geometry
			// is not meaningful.
			if(!_zoomCalcs.isMeaningful())
				return;
				

			final Image bckSrc = _config.peekImg();
			_zoomCalcs.renderZoom(g2D, bckSrc, RenderArea.this);
			
			final Color gridColor = _wrp._def.getColorGrid();
			g2D.setColor(gridColor);
			_zoomCalcs.renderGridAndBorder(g2D,_activeMouser.isGridPainted());
		}
		
		private void paintCanvas(Graphics2D g2D)
		{
			g2D.setColor(_wrp._def.getColorCanvas());
			g2D.fillRect(_calcs._fromX, _calcs._fromY, _calcs._toX-_calcs._fromX, _calcs._toY-_calcs._fromY);
		}
		
		private void paintMap(Graphics2D g2D)
		{
			int dX = 0, dY = 0;
			// dX and dY are zero, so the whole background image is scaled into the canvas
			// rectangle from (_fromX,_fromY) to (_toX,_toY).
			g2D.drawImage(_config.peekImg(), _calcs._fromX+dX, _calcs._fromY+dY, _calcs._toX+dX, _calcs._toY+dY, 0, 0, backgroundW(), backgroundH(), RenderArea.this);
		}
		
		private void paintGrid(Graphics2D g2D)
		{
			final Color gridColor = _wrp._def.getColorGrid();
			g2D.setColor(gridColor);
			g2D.setStroke(new BasicStroke(1));
			
			// Draws _numRows + 1 horizontal lines _delta apart, starting at _fromY. With _fromY
			// 10, _delta 20 and 3 rows, the lines fall at y 10, 30, 50 and 70. Vertical lines
			// follow the same rule from _fromX.
			for(int yCell=0, unitY = _calcs._fromY; yCell<=_calcs._numRows; yCell++)
			{
				g2D.drawLine(_calcs._fromX, unitY, _calcs._toX, unitY);
				unitY+=_calcs._delta;
			}
			
			for(int xCell=0, unitX = _calcs._fromX; xCell<=_calcs._numCols; xCell++)
			{
				g2D.drawLine(unitX, _calcs._fromY, unitX, _calcs._toY);
				unitX+=_calcs._delta;
			}
		}
	}
	
	
	
	/**
	 * Installs a tool's mouser, updates the cursor to match and repaints. It needs _renderArea, so
	 * call it only after the view is built.
	 */
	void pokeMouser(PreviewMouser mouser)
	{
		this._activeMouser = mouser;
		_renderArea.setCursor(mouser.peekCursor());
		_renderArea.repaint();
	}

	void resetMouser()
	{
		pokeMouser(new DefaultMouser());
	}
}
