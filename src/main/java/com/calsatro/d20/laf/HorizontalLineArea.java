/*
 * Draws a single horizontal line across the vertical middle of its area, using the color and
 * stroke passed to AbstractLineArea.
 */
package com.calsatro.d20.laf;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class HorizontalLineArea extends AbstractLineArea {

    public HorizontalLineArea(Color c, Stroke s) {
        super(c, s);
    }

    /**
     * The midpoint uses integer division, so height 5 gives y 2. The line ends at width - 1, the
     * last pixel column.
     */
    protected void paintLine(final Graphics2D g2d, final Dimension size) {
        int midHeight = size.height / 2;

        g2d.drawLine(0, midHeight, size.width - 1, midHeight);
    }

    /**
     * Black line whose area height is fixed to its thickness; a 3-pixel line sits in a
     * 3-pixel-high area at y 1.
     */
    public static HorizontalLineArea build(final int thickness) {
        HorizontalLineArea newLine = new HorizontalLineArea(Color.BLACK,
                new BasicStroke(thickness));
        PanelFactory.fixHeight(newLine, thickness);

        return newLine;
    }
}
