package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.map.GenericMapObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;

/**
 * ActorButton is an extension to JButton to offer an image-centric button by withholding border and content area rendering.
 * The Actor Image is drawn in a rounded-rect clip and a colored stroke is created around the rounded-rect.
 */

public final class ActorButton extends JButton implements ActionListener {
    private final AbstractApp app;
    private final RenderControl control;

    public interface RenderControl {
        Image defineImage();

        Color defineColor();

        String defineTooltip(AbstractApp app);

        void recognizeClick();
    }

    public ActorButton(AbstractApp app, RenderControl control) {
        this.app = app;
        this.control = control;

        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);

        setFocusPainted(false);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        addActionListener(this);

        Dimension size = new Dimension(50, 50);
        setPreferredSize(size);

        // The tooltip is only set when tooltips are enabled.
        refreshTooltip();
    }

    /**
     * Does nothing while tooltips are turned off, so any tooltip set earlier is left in place.
     */
    public void refreshTooltip() {
        if (this.app.showTooltips()) {
            setToolTipText(this.control.defineTooltip(this.app));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // With no image, only the superclass painting happens and no outline is drawn.
        Image defineImage = this.control.defineImage();
        if (null != defineImage) {
            Dimension length = getSize();


            Graphics2D g2d = (Graphics2D) g.create();

            // The height is used for both sides, so the drawn area is square and anchored at the
            // left. For a 50 x 50 button, the rounded rectangle spans 49 x 49 with corner arc 10.
            int size = length.height;
            Shape clip = GenericMapObject.clip_RoundedRectangle(new Rectangle(0, 0, size - 1, size - 1), 10);
            int strokeWidth = 2;

            Area clipWithStroke = new Area(clip); // keeps the clip within the button bounds
            clipWithStroke.intersect(new Area(new Rectangle2D.Double(0, 0, length.width, length.height)));
            g2d.setClip(clipWithStroke);

            // The source rectangle uses the image width for both axes, so the source image is
            // taken to be square. It is scaled into size x (size - 1).
            g2d.drawImage(defineImage, 0, 0, size, size - 1, 0, 0, defineImage.getWidth(this) - 1, defineImage.getWidth(this) - 1, /*source is square*/ this);
            // The clipped copy is disposed so the outline below is drawn on the original Graphics,
            // without the rounded clip.
            g2d.dispose();

            g2d = (Graphics2D) g;

            // A null color leaves the image without an outline.
            Color color = this.control.defineColor();

            //After drawing the image, draw the stroke to have a consistent boundary around it.

            if (null != color) {
                g2d.setColor(color);
                g2d.setStroke(new BasicStroke(strokeWidth));
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The 2-pixel stroke is centered on the clip outline, so half of it falls outside
                // the image edge.
                g2d.draw(clipWithStroke);
            }
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        this.control.recognizeClick();
    }

}
