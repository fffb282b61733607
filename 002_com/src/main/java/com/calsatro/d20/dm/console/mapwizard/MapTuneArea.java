/*
 * Scrollable canvas that draws the imported map image at the wizard's zoom, shifted by an offset,
 * over a background in the contrast colour of the canvas colour, with an overlay that subclasses
 * paint. One inner adapter receives all mouse and motion events, hands each to the matching
 * abstract handler and then repaints, so changes a subclass makes show at once. pokeZoom sets the
 * scaled preferred size that the surrounding scroller uses.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

abstract class MapTuneArea extends JPanel {
	private static final Logger LOG = Logger.getLogger(MapTuneArea.class);

	protected static final Font OVERLAY_FONT = D20LF.F.common(Font.BOLD, 20.0F);

	private final MapWizardWRP wrp;

	private Dimension zoomedSize;

	private final Image image;

	final int _imageW;
	final int _imageH;
	protected final Point _offset;

	MapTuneArea(MapWizardWRP wizard, Image img) {
		this.wrp = wizard;
		this.image = img;
		// The size is read once here. Image.getWidth and getHeight return -1 while the size is not
		// yet known.
		_imageW = this.image.getWidth(this);
		_imageH = this.image.getHeight(this);

		_offset = new Point();

		// The starting size comes from the stored zoom: an 800x600 image at zoom 1.5 prefers
		// 1200x900.
		pokeZoom(this.wrp._def.getDragGridZoom());

		FullSizeMouser fsm = new FullSizeMouser();
		addMouseListener(fsm);
		addMouseMotionListener(fsm);
	}

	protected abstract void mouseExited(MouseEvent e);

	protected abstract void mousePressed(MouseEvent e);

	protected abstract void mouseReleased(MouseEvent e);

	protected abstract void mouseMoved(MouseEvent e);

	protected abstract void mouseDragged(MouseEvent e);

	final void pokeZoom(double dragGridZoom) {
		// The image is scaled on the fly, so the preferred size sets the viewable area
		// for the scroller that wraps this.
		zoomedSize = new Dimension((int) (_imageW * dragGridZoom), (int) (_imageH * dragGridZoom));
		setPreferredSize(zoomedSize);
		// Invalidating this panel and revalidating the wizard lets the scroller pick up the new
		// preferred size.
		invalidate();
		wrp.validate();
		wrp.repaint();
	}

	@Override
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		Dimension size = getSize();
		g2.setColor(LAF.Colors.contrast(wrp._def.getColorCanvas()));
		g2.fillRect(0, 0, size.width, size.height);

		paintImage(g2);
		paintOverlay(g2);
	}

	protected void paintImage(Graphics2D g2) {
		// The offset is in image pixels and is scaled by the definition's zoom: offset (10, 0) at
		// zoom 2 starts the image 20 screen pixels to the right.
		int xOFS = wrp._def.zoom(_offset.x);
		int yOFS = wrp._def.zoom(_offset.y);
		// The destination is the zoomed size and the source is the whole image, so the image is
		// scaled again on every paint.
		g2.drawImage(image, xOFS, yOFS, xOFS + zoomedSize.width, yOFS + zoomedSize.height, 0, 0, _imageW, _imageH, this);
	}

	protected abstract void paintOverlay(Graphics2D g2);

	class FullSizeMouser extends MouseAdapter {
		@Override
		public void mouseExited(MouseEvent e) {
			MapTuneArea.this.mouseExited(e);
			repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			MapTuneArea.this.mousePressed(e);
			repaint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			MapTuneArea.this.mouseReleased(e);
			repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			MapTuneArea.this.mouseMoved(e);
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			MapTuneArea.this.mouseDragged(e);
			repaint();
		}
	}
}
