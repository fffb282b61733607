/*
 * A preview component that paints a canvas-colored rectangle, an optional image at a draggable
 * offset, and a square grid over both. It also derives a map size in cells from the image size.
 * That cell count is rounded up, so the grid rectangle used for painting and for resolveImage
 * always covers the whole image area. resolveImage renders the canvas and image, without grid
 * lines, into a new ARGB image. attachToMap adds an auto-scaling image layer that spans the whole
 * map when an image is present.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public final class MapDryDockView extends JComponent {
    /**
     * These static defaults are not final. Each view copies them when it is created, so changing
     * them affects only views made later.
     */
    public static Color COLOR_CANVAS = Color.WHITE;
    public static Color COLOR_GRID = D20LF.C.Map.grid();
    public static Color COLOR_MASK = Color.BLACK;

    private Image image;
    /**
     * The image's pixel size, or 200x160 when there is no image; it drives both the preferred size
     * and the suggested cell count.
     */
    private Dimension size;
    private int pixelsPerCell;
    /**
     * Moved in place by left-button dragging; assignImage does not reset it.
     */
    private final Point imageOffset;
    private Color gridColor = COLOR_GRID;
    private Color canvasColor = COLOR_CANVAS;
    private Color maskColor = COLOR_MASK;
    /**
     * Non-null only between a left press and its release; this is what limits dragging to the left
     * button.
     */
    private Point dragStart;

    MapDryDockView() {
        this.image = null;
        this.size = defaultSize();
        this.pixelsPerCell = defaultPixelsPerCell();
        this.imageOffset = new Point(0, 0);

        Mouser mouser = new Mouser();
        addMouseListener(mouser);
        addMouseMotionListener(mouser);
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setCanvasColor(Color canvasColor) {
        this.canvasColor = canvasColor;
    }

    public Color getCanvasColor() {
        return canvasColor;
    }

    public Color getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(Color maskColor) {
        this.maskColor = maskColor;
    }

    private int defaultPixelsPerCell() {
        return 50;
    }

    private Dimension defaultSize() {
        return new Dimension(200, 160);
    }

    /**
     * A null image restores the default size. The preferred size is updated and validation forced
     * so enclosing containers lay out again before the repaint.
     */
    public void assignImage(Image image) {
        this.image = image;
        if (null != image)
            this.size = new Dimension(image.getWidth(this), image.getHeight(this));
        else
            this.size = defaultSize();
        setPreferredSize(this.size);
        invalidate();
        MGWinUtil.forceValidate(this);
        repaint();
    }

    /**
     * Ceiling division of pixel size by cell size, which requires pixelsPerCell > 0; e.g. 420x160
     * at 50 gives 8 remainder 20 -> 9 and 3 remainder 10 -> 4, so 9x4 cells.
     */
    public Dimension suggestMapSize() {
        int suggX = this.size.width / this.pixelsPerCell;
        int suggY = this.size.height / this.pixelsPerCell;

        if (this.size.width % this.pixelsPerCell != 0)
            suggX++;

        if (this.size.height % this.pixelsPerCell != 0)
            suggY++;

        return new Dimension(suggX, suggY);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D graphics = (Graphics2D) g;
        // Rounding up can make this rectangle larger than the image; the canvas fills it first,
        // the image goes on top, and the grid is drawn last so its lines sit over the image.
        Rectangle gridRect = gridRectangle();

        graphics.setColor(this.canvasColor);
        graphics.fillRect(gridRect.x, gridRect.y, gridRect.width, gridRect.height);
        if (null != this.image)
            graphics.drawImage(this.image, this.imageOffset.x, this.imageOffset.y, this);

        drawGrid(graphics, gridRect, this.pixelsPerCell, this.gridColor);
    }

    private Rectangle gridRectangle() {
        Dimension cells = suggestMapSize();

        int x = 0;
        int y = 0;
        int width = this.pixelsPerCell * cells.width;
        int height = this.pixelsPerCell * cells.height;

        return new Rectangle(x, y, width, height);
    }

    /**
     * Lines are drawn at every multiple of detail from the origin, with the end included, so 9
     * cells of 50 give 10 vertical lines from x=0 to x=450.
     */
    private static void drawGrid(Graphics2D g, Rectangle gridRect, int detail, Color gridColor) {
        g.setColor(gridColor);
        g.setStroke(new BasicStroke(1));

        int ydelta = detail;
        int xdelta = detail;

        int maxY = gridRect.y + gridRect.height;
        int maxX = gridRect.x + gridRect.width;

        for (int y = gridRect.y; y <= maxY; y += ydelta)
            g.drawLine(gridRect.x, y, maxX, y);

        for (int x = gridRect.x; x <= maxX; x += xdelta)
            g.drawLine(x, gridRect.y, x, maxY);
    }

    /**
     * Does nothing without an image; otherwise adds a layer for the given floor covering 0,0 to
     * the map's full size.
     */
    public void attachToMap(DMMapModel map, short floor) {
        if (null != this.image) {
            Dimension mapSize = map.getSize();
            AutoScalingImage asi = new AutoScalingImage(floor, new Rectangle(0, 0, mapSize.width, mapSize.height),
                    "Map Floor", true, false);
            map.accessBundle_AutoScalingImage().addASI(asi);
        }
    }

    /**
     * Output size equals the grid rectangle, so image parts dragged outside it are clipped, and
     * uncovered areas keep the canvas color.
     */
    public BufferedImage resolveImage() {
        Rectangle gridRect = gridRectangle();
        BufferedImage map = new BufferedImage(gridRect.width, gridRect.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) map.getGraphics();
        graphics.setColor(canvasColor);
        graphics.fill(gridRectangle());
        graphics.drawImage(this.image, this.imageOffset.x, this.imageOffset.y, this);
        return map;
    }

    public boolean hasImage() {
        return null != this.image;
    }

    public int getPixelsPerCell() {
        return pixelsPerCell;
    }

    public void setPixelsPerCell(int pixelsPerCell) {
        this.pixelsPerCell = pixelsPerCell;
        repaint();
    }

    /**
     * Each drag event shifts the offset by the movement since the last event and then moves the
     * start point; e.g. press at (10,10) and drag to (15,12) add (5,2).
     */
    private class Mouser extends EliteMouseAdapter implements MouseMotionListener {

        private Image image;

        @Override
        protected void leftPressed(MouseEvent e) {
            dragStart = e.getPoint();
        }

        @Override
        protected void leftReleased(MouseEvent e) {
            dragStart = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (null != dragStart) {
                Point newPoint = e.getPoint();
                if (null != newPoint) {
                    imageOffset.translate(newPoint.x - dragStart.x, newPoint.y - dragStart.y);
                    dragStart = newPoint;
                    repaint();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }
    }
}
