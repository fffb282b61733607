/*
 * Draws a source image scaled by a zoom factor, and lets subclasses paint an overlay on top and
 * react to mouse input. The constructor fixes the panel's size from the image and the zoom. It
 * registers one FullSizeMouser for both click and motion events. That mouser forwards each event
 * to the matching abstract hook and then repaints, so hooks never need to ask for a repaint
 * themselves. paintComponent always draws the image first and the overlay second.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

abstract class FullSizeArea extends JPanel
{
	FullSizeArea(CreateMapReduxWRP wrap, ZoomLevel zoomLevel, Image source)
	{
		_wrp = wrap;

		_sourceImg = source;
		// Image.getWidth/getHeight return -1 while the dimensions are not yet known, so the source
		// should already be loaded when it is passed in.
		_imageW = source.getWidth(this);
		_imageH = source.getHeight(this);

		// Screen size is the image size times the zoom factor, truncated: an 800 x 600 image at
		// factor 1.5 gives 1200 x 900.
		_size = new Dimension( //
				(int) (_imageW * zoomLevel._factor), //
				(int) (_imageH * zoomLevel._factor));
		
		setPreferredSize(_size);
		// Opaque, so super.paintComponent fills the background set by updateBackground before the
		// image is drawn.
		setOpaque(true);
		updateBackground();

		final FullSizeMouser mouser = new FullSizeMouser();
		addMouseListener(mouser);
		addMouseMotionListener(mouser);
	}


	private final Image _sourceImg;
	final int _imageW, _imageH;
	final Dimension _size;
	private final CreateMapReduxWRP _wrp;
	

	
	class FullSizeMouser extends MouseAdapter
	{
		@Override
		public void mouseExited(MouseEvent event)
		{
			FullSizeArea.this.mouseExited(event);
			FullSizeArea.this.repaint();
		}

		@Override
		public void mousePressed(MouseEvent event)
		{
			FullSizeArea.this.mousePressed(event);
			FullSizeArea.this.repaint();
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{
			FullSizeArea.this.mouseReleased(event);
			FullSizeArea.this.repaint();
		}

		@Override
		public void mouseMoved(MouseEvent event)
		{
			FullSizeArea.this.mouseMoved(event);
			FullSizeArea.this.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent event)
		{
			FullSizeArea.this.mouseDragged(event);
			FullSizeArea.this.repaint();
		}
	}

	protected final void updateBackground()
	{
		setBackground(LAF.Colors.contrast(_wrp._def.getColorCanvas()));
	}

	@Override
	protected final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2D = (Graphics2D) g;
		
		paintImage(g2D);
		paintOverlay(g2D);
	}
	
	protected void paintImage(Graphics2D g2D)
	{
		g2D.drawImage(_sourceImg, 0, 0, _size.width, _size.height, 0, 0, _imageW, _imageH, this);
	}

	protected abstract void paintOverlay(Graphics2D g2D);

	protected abstract void mouseExited(MouseEvent event);
	
	protected abstract void mousePressed(MouseEvent event);
	
	protected abstract void mouseReleased(MouseEvent event);
	
	protected abstract void mouseMoved(MouseEvent event);
	
	protected abstract void mouseDragged(MouseEvent event);

	

	
	protected static final Font OVERLAY_FONT = D20LF.F.common(Font.BOLD, 20.0f);

}
