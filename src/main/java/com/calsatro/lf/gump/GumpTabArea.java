/*
 * Strip that lays out tabs left to right with no gaps and paints an empty-tab image tiled across
 * its full width behind them.
 */
package com.calsatro.lf.gump;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

final class GumpTabArea extends JComponent {
    private static final Image emptyTabImage = LAF.GumpFrame.loadIcon("GumpTabEmpty").getImage();

    GumpTabArea() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setBorder(D20LF.Brdr.padded(1, 1, 0, 1));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Dimension mySize = getSize();
        int iw = emptyTabImage.getWidth(this);
        // With a 100-pixel width and a 30-pixel image, copies are drawn at 0, 30, 60 and 90, and
        // the last one is clipped.
        for (int x = 0; x < mySize.width; x += iw) {
            graphics.drawImage(emptyTabImage, x, 0, this);
        }
    }
}
