/*
 * A map tool for choosing how many image pixels make one grid square. Its console holds the zoom
 * controls and a pixels field, and every edit reparses the field into _pps and repaints. The
 * canvas is a scroll pane around a FullSizeArea showing the original image at the drag-grid zoom.
 * Under the image, the canvas color is filled out to the rounded-up grid extent, and grid lines
 * every _pps pixels are drawn over it.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class PixelsPerSquareAction extends AbstractMapToolAction
{
	/**
	 * Sentinel used while the field text is not a positive integer. Commit is disabled and no grid is
	 * painted.
	 */
	private static final int NO_PIXELS_PER_SQUARE = -1;
	
	private final JTextField _fieldPPS;
	private int _pps;
	
	PixelsPerSquareAction(CreateMapReduxWRP wrap, ConfigureMapVC config)
	{
		super(wrap, "Pixels Per Square", config);
		
		_pps = wrap._def.getPixelsPerCell();
		_fieldPPS = D20LF.T.fieldNonNegInt(Integer.toString(_pps), 18);
	}

	@Override
	protected void commit() throws UserVisibleException
	{
		// noop	
	}
	
	@Override
	protected void addConsoleContent(Box console)
	{
		console.add(buildContentZooms());
		console.add(Box.createHorizontalStrut(8));
		console.add(LAF.Label.common("Pixels / Square "));
		
		console.add(_fieldPPS);
		
		_fieldPPS.getDocument().addDocumentListener(new ContentChangedAdapter()
		{
			@Override
			protected void recognizeChange()
			{
				parsePixels();
				repaint();
			}
		});
		
		// Parses once up front so _pps and the commit button match the initial text before any
		// edit.
		parsePixels();
	}

	private void parsePixels()
	{
		try
		{
			// trim allows spaces around the number. A parse failure or zero disables commit.
			_pps = Integer.parseInt(_fieldPPS.getText().trim());
			// Examples: "12" enables commit with _pps 12; "0" disables it and stores the sentinel;
			// "abc" is handled the same way below. Because 0 is replaced, _pps is never 0 after a
			// parse, so the divisions in MapArea cannot divide by zero.
			_buttonCommit.setEnabled(_pps != 0);
			if(_pps == 0)
				_pps = NO_PIXELS_PER_SQUARE;
		}
		catch(NumberFormatException nfe)
		{
			_buttonCommit.setEnabled(false);
			_pps = NO_PIXELS_PER_SQUARE;
		}
	}
		
	@Override
	protected JComponent buildCanvasContent()
	{	
		final MapArea mapArea = new MapArea(new ZoomLevel(_wrp._def.getDragGridZoom()));
		
		return LAF.Area.sPane(mapArea);
	}
	
	private class MapArea extends FullSizeArea
	{
		MapArea(ZoomLevel zoomLevel)
		{
			super(_wrp, zoomLevel, _config.peekImgOriginal());
			
			setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}
		
		@Override
		protected void paintImage(Graphics2D g2D)
		{
			final Color canvasColor = _wrp._def.getColorCanvas();

			int unitsW, unitsH;
			
			// Rounds up so a partial square at the edge counts. A 1000-pixel width at 64 pixels
			// per square gives 1000 / 64 = 15, and 15 < 15.625 bumps it to 16, so the fill covers
			// 1024 pixels before zoom.
			unitsW = _imageW / _pps;
			if(unitsW<(_imageW / (double)_pps))
				unitsW++;
			
			unitsH = _imageH / _pps;
			if(unitsH<(_imageH / (double)_pps))
				unitsH++;
			
			
			// Fill the canvas (surrounding region) with the canvas color
			g2D.setColor(canvasColor);
			g2D.fillRect(0, 0, _wrp._def.zoom(unitsW*_pps), _wrp._def.zoom(unitsH*_pps));
			
			super.paintImage(g2D);
		}

		@Override
		protected void paintOverlay(Graphics2D g2D)
		{
			// No grid while the field holds no usable value.
			if(_pps == NO_PIXELS_PER_SQUARE)
				return;
			
			int unitsW, unitsH;
			
			unitsW = _imageW / _pps;
			if(unitsW<(_imageW / (double)_pps))
				unitsW++;
			
			unitsH = _imageH / _pps;
			if(unitsH<(_imageH / (double)_pps))
				unitsH++;
			
			
			// Paint the Grid
			final Color gridColor = D20LF.C.withoutAlpha(_wrp._def.getColorGrid());
			g2D.setColor(gridColor);
			g2D.setStroke(new BasicStroke(1));
			
			// Lines span the full rounded-up grid, not just the image, matching the canvas fill in
			// paintImage.
			final int toX = _wrp._def.zoom(unitsW*_pps);
			{
				// Paint Horizontal Lines
				for(int yCell=0;yCell<=unitsH;yCell++)
				{
					final int unitY = _wrp._def.zoom(yCell*_pps);
					g2D.drawLine(0, unitY, toX, unitY);
				}
			}
			
			final int toY = _wrp._def.zoom(unitsH*_pps);
			{
				// Paint Vertical Lines
				for(int xCell=0;xCell<=unitsW;xCell++)
				{
					final int unitX = _wrp._def.zoom(xCell*_pps);
					g2D.drawLine(unitX, 0, unitX, toY);
				}
			}
		}

		@Override
		protected void mouseExited(MouseEvent event)
		{// noop
		}

		@Override
		protected void mousePressed(MouseEvent event)
		{// noop
		}

		@Override
		protected void mouseReleased(MouseEvent event)
		{// noop	
		}

		@Override
		protected void mouseMoved(MouseEvent event)
		{// noop
		}

		@Override
		protected void mouseDragged(MouseEvent event)
		{// noop
		}
	}
}
