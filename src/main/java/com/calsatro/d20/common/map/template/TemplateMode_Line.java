package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Tool for placing a line template. The first release fixes the start vertex. Moving the mouse
 * then aims the line, and the second release creates the template and cancels the tool.
 */
public class TemplateMode_Line extends TemplateMode_Abstract {

    private MapTemplate mapTemplate;
    /**
     * The cell the cursor is currently over.
     */
    private Point cursorCell;
    /**
     * The cell last used as the starting reference point while resolving the template
     */
    private Point firstCell;

    /**
     * The cell representing the target
     */
    private Point targetPoint = new Point();
    /**
     * Reusable for duplicating points
     */
    private Point2D scratchPoint = new Point2D.Float();
    /**
     * The directional vector of the template as it is reinterpreted to snap to grid
     */
    private Point2D direction = new Point2D.Float();
    /**
     * The base directional vector of the template as it is first placed
     */
    private Point2D baseDirection = new Point2D.Float();
    /**
     * Tip of the arrow, before being transformed to view coordinates
     */
    private Point lengthPoint = new Point();
    /**
     * first outer end of the arrow head, used to draw one of the two vectors which make up the arrow
     */
    private Point arrowEnd = new Point();
    /**
     * second outer end of the arrow head, used to draw one of the two vectors which make up the arrow
     */
    private Point arrowLeft = new Point();
    /**
     * tip of the arrow, transformed to view coordinates
     */
    private Point arrowEndView = new Point();
    /**
     * first outer end of the arrow head, transformed to view coordinates
     */
    private Point arrowLeftView = new Point();
    /**
     * second outer end of the arrow head, transformed to view coordinates
     */
    private Point arrowRightView = new Point();

    private int previousState = CreateStates.NONE;

    private int state = CreateStates.FIRST_POINT;

    private java.awt.Rectangle fromBounds = new java.awt.Rectangle();

    private java.awt.Rectangle toBounds = new java.awt.Rectangle();

    /**
     * Constructor
     *
     * @param mapInstrument
     * @param mapTemplate
     */
    public TemplateMode_Line(MapInstrument_Template mapInstrument, MapTemplate mapTemplate) {
        super(mapInstrument);
        this.mapTemplate = mapTemplate;
        // Reference axis for the arrow's rotation: angle 0 points along +x, so a line aimed to the
        // right is drawn unrotated.
        baseDirection.setLocation(1, 0);
    }

    public String formatDropBarMessage() {
        return "Place Line base";
    }

    public void pressed(MouseEvent e) {
        // Intentionally Nothing To Do
    }

    public void released(MouseEvent e) {
        // position template during both stages
        if (null != firstCell && state == CreateStates.FIRST_POINT) {//the first point has been chosen, now pick the second point to know the direction
            previousState = state;
            state = CreateStates.SECOND_POINT;
        }// if the last state is Second point and the cursor is in the cell creates the template
        else if (null != cursorCell && state == CreateStates.SECOND_POINT) {
            previousState = state;
            state = CreateStates.NONE;
            MapInstrument_Template mapInstrument = this.accessInstrument();
            // Targets creatures under the cells flooded by the most recent draw, so the template
            // must already hold the line before it is created.
            this.targetCreaturesBeneath(this.mapTemplate);
            mapInstrument.accessCommands().createTemplate(mapTemplate);
            mapInstrument.cancel();
        }
    }

    public void moved(MouseEvent e) {
        if (state == CreateStates.FIRST_POINT) {
            // Until the base is fixed, start and cursor follow the same vertex, so the preview
            // shows only the start cell.
            firstCell = accessInstrument().resolveLocation_Vertex(e, false);
            cursorCell = accessInstrument().resolveLocation_Vertex(e, false);
        } else if (state == CreateStates.SECOND_POINT) {
            cursorCell = accessInstrument().resolveLocation_Vertex(e, false);
        }

        accessMapView().repaint_Instrument();
    }

    public void dragged(MouseEvent e) {
        moved(e);
    }

    /**
     * floodArea adds the start cell at zero cost, so this many steps plus the start gives
     * getVector().x cells on a straight line. For example, x = 6 gives 5 steps and 6 cells.
     */
    private int lineLength() {
        return mapTemplate.getVector().x - 1;
    }

    public void draw(Graphics2D g, GenericMapView view) {

        if (firstCell != null && cursorCell != null) {
            // default to the position the mouse is over
            targetPoint.setLocation(cursorCell.x, cursorCell.y);
            // once past the first point and on a different cell, extend to the line's length
            if (state != CreateStates.FIRST_POINT && (cursorCell.x != firstCell.x || cursorCell.y != firstCell.y)) {

                // Scales the unit vector from start to cursor to the full line length, so the
                // target does not depend on how far away the cursor is. For example, start (0,0),
                // cursor (3,4): length 5, direction (0.6, 0.8), and with lineLength 5 the target
                // is (3,4). Point.setLocation(double, double) rounds to the nearest cell.
                float xLength = cursorCell.x - firstCell.x;
                float yLength = cursorCell.y - firstCell.y;
                scratchPoint.setLocation(cursorCell.x, cursorCell.y);
                float length = (float) scratchPoint.distance(firstCell);


                direction.setLocation(xLength / length, yLength / length);

                targetPoint.setLocation((direction.getX() * lineLength()) + firstCell.x, (direction.getY() * lineLength()) + firstCell.y);
            }

            // The template is rebuilt on every repaint, because floodArea clears it first.
            floodArea(view, firstCell, targetPoint);
            // If showing, draw over the template only
            mapTemplate.paintImmediate(g, view);

            // direction keeps its last value while the cursor is back on the start cell. drawArrow
            // then draws only the start marker, so the stale value is not used.
            drawArrow(g, view, baseDirection, direction);

        }

    }

    private void drawArrow(Graphics2D g, GenericMapView view, Point2D fromVector, Point2D toVector) {
        // mark the starting cell
        D20ImageEffects.drawTarget(g, view, firstCell, false);

        if (state == CreateStates.SECOND_POINT && (cursorCell.x != firstCell.x || cursorCell.y != firstCell.y)) {
            // get the angle between the the vector of the template and the base vector
            double angleSigned;

            // computeAngle gives 0 to π with no sense of side.
            angleSigned = MathUtilities.computeAngle(fromVector, toVector);

            // With y growing downward, flipping to 2π minus the angle makes rotate turn +x onto
            // toVector. For example, (0,-1) gives π/2, which becomes 3π/2.
            if (toVector.getY() < fromVector.getY()) {
                // The cursor is above the zero axis, measure the angle the other way round
                angleSigned = (2 * Math.PI) - angleSigned;
            }

            // create a new graphics
            Graphics2D g2d = (Graphics2D) g.create();
            // configure its transformation
            AffineTransform g2dAT = g2d.getTransform();
            // Reset so this transform holds only the translate and rotate below. It is applied to
            // the arrow points by hand and is never set on g2d.
            g2dAT.setToIdentity();
            // translate its origin to the center of the current cell
            Rectangle templateBounds = view.getCellBounds(firstCell);
            g2dAT.translate(templateBounds.x + templateBounds.width / 2, templateBounds.y + templateBounds.height / 2);
            // rotate that new graphics to the angle calculated
            g2dAT.rotate(angleSigned);

            // For the arrow, I need to draw two vectors, one line, me connot use a polygon
            float arrowSize = view.resolveMapLengthInCellsToPixelLength(1);
            // In the rotated frame the line runs along +x from the start cell's centre. The tip is
            // lineLength cells out and the head is one cell wide. With arrowSize 40 the barbs sit
            // at (tip - 20, -20) and (tip - 20, +20).
            lengthPoint.setLocation(view.resolveMapLengthInCellsToPixelLength(lineLength()), 0);

            // The first vector will go from one end point of the arrow to the arrow end point
            arrowEnd.setLocation(lengthPoint.getX() - (arrowSize / 2), lengthPoint.getY() - (arrowSize / 2));
            // from one of the end points
            arrowLeft.setLocation(lengthPoint.getX() - (arrowSize / 2), lengthPoint.getY() + (arrowSize / 2));

            // Transforming into Point destinations rounds each coordinate to whole pixels.
            g2dAT.transform(lengthPoint, arrowEndView);
            g2dAT.transform(arrowEnd, arrowLeftView);
            g2dAT.transform(arrowLeft, arrowRightView);


            Point fromP = view.getVertex(firstCell.x, firstCell.y);

            // use the vectors above to draw the arrow
            fromBounds.setBounds(fromP.x + templateBounds.width / 2, fromP.y + templateBounds.height / 2, 0, 0);
            toBounds.setBounds(arrowEndView.x, arrowEndView.y, 0, 0);
            g2d.setColor(Color.ORANGE);


            D20ImageEffects.drawClippedLine(g2d, fromBounds, toBounds);
            D20ImageEffects.drawUnClippedLine(g2d, arrowEndView, arrowLeftView);
            D20ImageEffects.drawUnClippedLine(g2d, arrowEndView, arrowRightView);
            g2d.dispose();
        }

    }

    /**
     * Angle between fromLine and toLine, both taken relative to fromPoint
     *
     * @param fromPoint
     * @param fromLine
     * @param toLine
     * @return
     */
    private double angleAt(Point2D fromPoint, Point2D fromLine, Point2D toLine) {
        return MathUtilities.computeAngle(new Point2D.Double(fromLine.getX() - fromPoint.getX(), fromLine.getY() - fromPoint.getY()), new Point2D.Double(toLine.getX() - fromPoint.getX(), toLine.getY() - fromPoint.getY()));
    }

    /**
     * Returns the length of the vector
     *
     * @param toV
     * @return
     */
    public double computelength(Point2D toV) {

        return Math.sqrt((toV.getX() * toV.getX()) + (toV.getY() * toV.getY()));

    }

    public void draw1(Graphics2D g, GenericMapView view) {

        if (firstCell != null && cursorCell != null) {
            // default to the position the mouse is over
            targetPoint.setLocation(cursorCell.x, cursorCell.y);
            // once past the first point and on a different cell, extend to the line's length
            if (state != CreateStates.FIRST_POINT && (cursorCell.x != firstCell.x || cursorCell.y != firstCell.y)) {
                float xVector = cursorCell.x - firstCell.x;
                float yVector = cursorCell.y - firstCell.y;
                scratchPoint.setLocation(cursorCell.x, cursorCell.y);
                float length = (float) scratchPoint.distance(firstCell);
                scratchPoint.setLocation(xVector / length, yVector / length);
                targetPoint.setLocation((scratchPoint.getX() * lineLength()) + firstCell.x, (scratchPoint.getY() * lineLength()) + firstCell.y);
            }
            Point p = floodArea(view, firstCell, targetPoint);
            // If showing, draw over the template only
            mapTemplate.paintImmediate(g, view);
            drawLineTarget(g, view, firstCell, p);
        }
    }


    private void drawLineTarget(Graphics2D g, GenericMapView view, Point center, Point tip) {

        // mark the starting cell
        D20ImageEffects.drawTarget(g, view, firstCell, false);

        Rectangle templateBounds = view.getCellBounds(firstCell);
        Point fromP = view.getVertex(firstCell.x, firstCell.y);
        Point toP = view.getVertex(tip.x, tip.y);

        fromBounds.setBounds(fromP.x + templateBounds.width / 2, fromP.y + templateBounds.height / 2, 0, 0);
        toBounds.setBounds(toP.x + templateBounds.width / 2, toP.y + templateBounds.height / 2, 0, 0);
        g.setColor(Color.ORANGE);
        D20ImageEffects.drawClippedLine(g, fromBounds, toBounds);

        //drawn at the end point of the line
        Rectangle t = view.getCellBounds(tip);
        Rectangle cellBounds = view.getCellBounds(tip);


        // Draw a circle at the tip point
        float circleSize = 8f;
        float alpha = view.accessState().getPixelsPerCell() / circleSize;

        // Make the center point of the circle equal to the center point of the cell
        // circle.getHeight() / 4 is the radius of the circle
        float circleX = t.x + (cellBounds.width / 2) - ((alpha * circleSize) / 4);
        float circleY = t.y + (cellBounds.height / 2) - ((alpha * circleSize) / 4);

        Ellipse2D ellipse2D = new Ellipse2D.Float(circleX, circleY, cellBounds.width / 2, cellBounds.height / 2);

        Graphics2D g2d = (Graphics2D) g.create();

        g2d.setColor(D20LF.C.withAlpha(Color.WHITE, 250));
        g2d.fill(ellipse2D);

        g2d.setColor(D20LF.C.withAlpha(Color.BLUE, 100));
        g2d.setStroke(new BasicStroke(Math.max(1, alpha)));
        g2d.draw(ellipse2D);

        g2d.dispose();
    }

    /**
     * Using Bresenham's line algorithm to flood the template
     *
     * @param view
     * @param from
     * @param castPoint
     * @return the last cell added to the template
     */
    protected Point floodArea(GenericMapView view, Point from, Point castPoint) {

        // Cleared first so cells from the previous preview do not remain in the template.
        mapTemplate.clear();

        // Create the edges of the template
        int x0 = from.x;
        int y0 = from.y;
        int x1 = castPoint.x;
        int y1 = castPoint.y;

        int dy = y1 - y0;
        int dx = x1 - x0;

        int stepy = 1;
        if (dy < 0) {
            dy = -dy;
            stepy = -stepy;
        }

        int stepx = 1;
        if (dx < 0) {
            dx = -dx;
            stepx = -stepx;
        }

        // Doubling keeps the half-step start value of fraction an integer. It is dy - dx/2 in
        // doubled units.
        dy <<= 1;        // dy is now 2*dy
        dx <<= 1;        // dx is now 2*dx

        int fraction;
        boolean offset = false;
        Point previousPoint = null;

        Point currentPoint = new Point();
        // The start cell is added before any step and costs nothing.
        if (view.isCellOnMap(x0, y0)) {
            previousPoint = new Point(x0, y0);
            mapTemplate.toggleCell(previousPoint);
        }

        currentPoint.setLocation(x0, y0);


        // Counts the steps taken beyond the start cell and is compared against lineLength. Steps
        // over off-map cells count too.
        int cost = 0;

        boolean previousAdded = true;
        int checkLength = lineLength();

        // The x-major walk runs only when |dx| > |dy|. Equal deltas take the y-major branch, which
        // then steps diagonally every time.
        if (dx > dy) {
            fraction = dy - (dx >> 1);
            while (x0 != x1) {
                if (fraction >= 0) {
                    y0 += stepy;
                    fraction -= dx;
                    offset = true;
                }

                x0 += stepx;
                // Diagonal steps alternately cost 1 and 2, straight steps cost 1
                if (offset) {
                    // previousAdded persists across straight steps, so the 1, 2 alternation runs
                    // over the whole line. Aiming at 45° with lineLength 5 gives target (4,4).
                    // Diagonal costs are 1, 3, 4, 6, so only three cells are added after the
                    // start.
                    cost += previousAdded ? 1 : 2;
                    previousAdded = !previousAdded;
                    offset = false;
                } else {
                    cost++;
                }
                fraction += dy;

                // Off-map cells are skipped but still add cost, so the line does not grow when it
                // leaves the map. The walk stops at the first on-map cell over budget, or when it
                // reaches the target.
                if (view.isCellOnMap(x0, y0)) {
                    Point potentialPointTemplate = new Point(x0, y0);

                    // Each step advances the major axis, so no cell reaches toggleCell twice in
                    // one flood.
                    if (cost <= checkLength) {
                        mapTemplate.toggleCell(potentialPointTemplate);

                        currentPoint.setLocation(potentialPointTemplate.x, potentialPointTemplate.y);
                    } else {
                        // Break out of the loop
                        break;
                    }
                }
            }
        } else {
            fraction = dx - (dy >> 1);
            while (y0 != y1) {
                if (fraction >= 0) {
                    x0 += stepx;
                    fraction -= dy;
                    offset = true;
                }

                y0 += stepy;
                if (offset) {
                    cost += previousAdded ? 1 : 2;
                    previousAdded = !previousAdded;
                    offset = false;
                } else {
                    cost++;
                }

                fraction += dx;

                if (view.isCellOnMap(x0, y0)) {
                    Point potentialPointTemplate = new Point(x0, y0);

                    if (cost <= checkLength) {
                        mapTemplate.toggleCell(potentialPointTemplate);

                        currentPoint.setLocation(potentialPointTemplate.x, potentialPointTemplate.y);
                    } else {
                        // Break out of the loop
                        break;
                    }
                }
            }
        }

        // This is the last cell added, or the start cell when no step fit within the length.
        return currentPoint;
    }

    public static class CreateStates {
        public final static int NONE = 0;
        public final static int FIRST_POINT = 1;
        public final static int SECOND_POINT = 2;

    }
}
