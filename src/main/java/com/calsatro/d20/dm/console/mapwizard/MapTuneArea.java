/*
 * Paints a map image scaled by the current zoom and shifted by an offset, on top of a fill drawn
 * in the contrast of the canvas color. Subclasses draw an overlay over it and handle mouse input.
 * FullSizeMouser forwards each mouse event to the abstract hooks and then repaints, so a hook only
 * needs to update state. The offset is held in unzoomed image pixels.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

abstract class MapTuneArea extends JPanel {
    private static final Logger LOG = Logger.getLogger(MapTuneArea.class);

    private final MapWizardWRP _wrp;

    protected static final Font OVERLAY_FONT = D20LF.F.common(Font.BOLD, 20f);

    private Dimension zoomedSize;
    protected final Point _offset;
    final int _imageW, _imageH;
    private final Image image;

    /*
     * #### CONSTRUCTION ####
     */

    MapTuneArea(MapWizardWRP wrp, Image image) {
        this._wrp = wrp;
        this.image = image;

        // Read once; zoom and painting reuse these cached source sizes.
        this._imageW = image.getWidth(this);
        this._imageH = image.getHeight(this);

        this._offset = new Point();

        // Needs _wrp and the image sizes already set, since pokeZoom reads both.
        pokeZoom(wrp._def.getDragGridZoom());

        FullSizeMouser mousy = new FullSizeMouser();
        addMouseListener(mousy);
        addMouseMotionListener(mousy);
    }

    /**
     * Accept a new zoom value.
     *
     * @param newZoom
     */
    final void pokeZoom(double newZoom) {
        // Truncating scale: an 800 x 600 image at zoom 1.5 gives 1200 x 900, and at 0.333 gives
        // 266 x 199.
        this.zoomedSize = new Dimension((int) (this._imageW * newZoom), (int) (this._imageH * newZoom));

        setPreferredSize(this.zoomedSize);

        invalidate();
        // Validating the wrapper, and not only this panel, lets the enclosing layout take up the
        // new preferred size.
        this._wrp.validate();
        this._wrp.repaint();
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        Dimension size = getSize();

        Color colorCanvas = this._wrp._def.getColorCanvas();

        g2.setColor(LAF.Colors.contrast(colorCanvas));
        g2.fillRect(0, 0, size.width, size.height);

        paintImage(g2);
        paintOverlay(g2);
    }

    protected void paintImage(Graphics2D g2) {

        // Scales the offset with the definition's dragGridZoom, not with the value last passed to
        // pokeZoom. Example: offset (10, 4) at zoom 2 draws at (20, 8).
        int x = _wrp._def.zoom(this._offset.x);
        int y = this._wrp._def.zoom(this._offset.y);

        // Stretches the whole source image into the zoomed rectangle starting at the scaled
        // offset.
        g2.drawImage(this.image, x, y, x + this.zoomedSize.width, y + this.zoomedSize.height, 0, 0, this._imageW, this._imageH, this);
    }

    /*
     * #### SPI ####
     */

    protected abstract void paintOverlay(Graphics2D g2);

    protected abstract void mouseExited(MouseEvent e);

    protected abstract void mousePressed(MouseEvent e);

    protected abstract void mouseReleased(MouseEvent e);

    protected abstract void mouseMoved(MouseEvent e);

    protected abstract void mouseDragged(MouseEvent e);

    /**
     * Returns the internal Point itself, so the caller sees any later changes to the offset.
     */
    public Point adjustOffset(int dx, int dy) {
        this._offset.x += dx;
        this._offset.y += dy;

        repaint();
        return this._offset;
    }

    /**
     * Zeroes the offset and repaints before running the callback, so listeners observe the reset
     * state.
     */
    public Action buildResetOffsetAction(final Runnable notifyListeners) {
        return new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                MapTuneArea.this._offset.x = 0;
                MapTuneArea.this._offset.y = 0;

                repaint();

                notifyListeners.run();
            }
        };
    }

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
