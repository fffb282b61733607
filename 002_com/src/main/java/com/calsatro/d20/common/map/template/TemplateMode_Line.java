/*
 * Interactive mode for placing a straight-line template on the map grid in two clicks. Mouse moves
 * snap to grid vertices: before the first release the start point follows the cursor, and after it
 * only the current point does. Each draw derives an end point at the template's length along the
 * start-to-cursor direction and refills the template's cells in floodArea. It then paints those
 * cells and overlays a target marker and an orange direction arrow. The second release targets
 * creatures under the filled cells, submits the template through the instrument's commands and
 * cancels the instrument, so state runs FIRST_POINT, SECOND_POINT, NONE.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.D20LF;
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

public class TemplateMode_Line extends TemplateMode_Abstract {
	private MapTemplate mapTemplate;
	/**
	 * Only endPoint is created here; startPoint and currentPoint stay null until the first mouse
	 * move, which is why draw and released test them before use.
	 */
	private Point currentPoint, startPoint, endPoint = new Point();
	private Point2D tempPoint = new Point2D.Float();
	/**
	 * baseDirection is fixed at (1, 0) and is the zero-angle reference for the arrow's rotation;
	 * direction holds the unit vector from start toward the cursor.
	 */
	private Point2D direction = new Point2D.Float(), baseDirection = new Point2D.Float();
	/**
	 * Arrow tip and barb ends in unrotated pixel space, with their rotated screen positions on the
	 * next line; all are reused on every paint.
	 */
	private Point axisEnd = new Point(), upperCorner = new Point(), lowerCorner = new Point();
	private Point axisEndTransformed = new Point(), upperTransformed = new Point(), lowerTransformed = new Point();
	private int previousState = CreateStates.NONE;
	private int state = CreateStates.FIRST_POINT;
	private Rectangle startBounds = new Rectangle();
	private Rectangle endBounds = new Rectangle();

	public TemplateMode_Line(MapInstrument_Template instrument2, MapTemplate template) {
		super(instrument2);
		mapTemplate = template;
		baseDirection.setLocation(1, 0);
	}

	public String formatDropBarMessage() {
		return "Place Line base";
	}

	@Override
	public void pressed(MouseEvent e) {
	}

	/**
	 * Steps allowed after the start cell, which floodArea marks separately; with a vector x of 5
	 * this gives 4 straight steps, so 5 cells in all.
	 */
	private int resolveLineLength() {
		return (mapTemplate.getVector().x - 1);
	}

	/**
	 * The first release only fixes the start point; the second needs currentPoint and completes
	 * the template with the cells left by the latest floodArea call made during draw.
	 */
	@Override
	public void released(MouseEvent e) {
		if (startPoint != null && state == CreateStates.FIRST_POINT) {
			previousState = state;
			state = CreateStates.SECOND_POINT;
		} else if (currentPoint != null && state == CreateStates.SECOND_POINT) {
			previousState = state;
			state = CreateStates.NONE;
			MapInstrument_Template instrument = accessInstrument();
			targetCreaturesBeneath(mapTemplate);
			instrument.accessCommands().createTemplate(mapTemplate);
			instrument.cancel();
		}
	}

	/**
	 * While the start is being chosen both points track the cursor, so draw shows a single-cell
	 * template under it; afterwards the start stays where it was released.
	 */
	@Override
	public void moved(MouseEvent e) {
		if (state == CreateStates.FIRST_POINT) {
			startPoint = accessInstrument().resolveLocation_Vertex(e, false);
			currentPoint = accessInstrument().resolveLocation_Vertex(e, false);
		} else if (state == CreateStates.SECOND_POINT) {
			currentPoint = accessInstrument().resolveLocation_Vertex(e, false);
		}
		accessMapView().repaint_Instrument();
	}

	@Override
	public void dragged(MouseEvent e) {
		moved(e);
	}

	@Override
	public void draw(Graphics2D g2d, GenericMapView mapView) {
		if (startPoint != null && currentPoint != null) {
			// A direction exists only once the start is fixed and the cursor has left it;
			// otherwise the end is the current point and floodArea marks just the start cell.
			if (state != CreateStates.FIRST_POINT && (currentPoint.x != startPoint.x || currentPoint.y != startPoint.y)) {
				float dx = (float) (currentPoint.x - startPoint.x);
				float dy = (float) (currentPoint.y - startPoint.y);
				tempPoint.setLocation(currentPoint.x, currentPoint.y);
				float length = (float) tempPoint.distance(startPoint);
				// Normalising and then scaling stretches or shrinks the drag to the full template
				// length, and Point.setLocation(double, double) rounds to the nearest integer.
				// Example: start (0,0), cursor (3,4), vector x 11 gives length 5, direction (0.6,
				// 0.8) and end (6,8).
				direction.setLocation(dx / length, dy / length);
				endPoint.setLocation(direction.getX() * (resolveLineLength()) + startPoint.x, direction.getY() * (resolveLineLength()) + startPoint.y);
			} else {
				endPoint.setLocation(currentPoint.x, currentPoint.y);
			}
			floodArea(mapView, startPoint, endPoint);
			mapTemplate.paintImmediate(g2d, mapView);
			drawSecondPhase(g2d, mapView, baseDirection, direction);
		}
	}

	private void drawSecondPhase(Graphics2D g2d, GenericMapView mapView, Point2D directionVector1, Point2D directionVector2) {
		D20ImageEffects.drawTarget(g2d, mapView, startPoint, false);

		if (state == CreateStates.SECOND_POINT && (currentPoint.x != startPoint.x || currentPoint.y != startPoint.y)) {
			double angle = angleBetween(directionVector1, directionVector2);
			// acos only yields 0 to π, so when the direction has a smaller y than the (1, 0) base
			// the angle becomes 2π minus it; direction (0,-1) gives π/2 from acos and a rotation
			// of 3π/2.
			if (directionVector2.getY() < directionVector1.getY())
				angle = Math.PI * 2 - angle;

			Graphics2D g2dTemp = (Graphics2D) g2d.create();
			// getTransform returns a copy, which is reset here and used only to map arrow points
			// out of a frame centred on the start cell; g2dTemp keeps its own transform.
			AffineTransform transform = g2dTemp.getTransform();
			transform.setToIdentity();

			Rectangle startCellBounds = mapView.getCellBounds(startPoint);
			transform.translate(startCellBounds.x + startCellBounds.width / 2, startCellBounds.y + startCellBounds.height / 2);
			transform.rotate(angle);

			float unit = mapView.resolveMapLengthInCellsToPixelLength(1);
			axisEnd.setLocation(mapView.resolveMapLengthInCellsToPixelLength(resolveLineLength()), 0);
			// The barbs sit half a cell back from the tip and half a cell to either side, so after
			// rotation they form the arrowhead.
			upperCorner.setLocation(axisEnd.getX() - (unit / 2), axisEnd.getY() - unit / 2);
			lowerCorner.setLocation(axisEnd.getX() - (unit / 2), axisEnd.getY() + unit / 2);
			transform.transform(axisEnd, axisEndTransformed);
			transform.transform(upperCorner, upperTransformed);
			transform.transform(lowerCorner, lowerTransformed);

			Point startPointDraw = mapView.getVertex(startPoint.x, startPoint.y);
			// Zero-size rectangles mark the start cell centre and the arrow tip as the two ends
			// handed to drawClippedLine.
			startBounds.setBounds(startPointDraw.x + startCellBounds.width / 2, startPointDraw.y + startCellBounds.height / 2, 0, 0);

			endBounds.setBounds(axisEndTransformed.x, axisEndTransformed.y, 0, 0);

			g2dTemp.setColor(Color.ORANGE);

			D20ImageEffects.drawClippedLine(g2dTemp, startBounds, endBounds);
			D20ImageEffects.drawUnClippedLine(g2dTemp, axisEndTransformed, upperTransformed);
			D20ImageEffects.drawUnClippedLine(g2dTemp, axisEndTransformed, lowerTransformed);
			g2dTemp.dispose();

		}
	}

	private double angleAt(Point2D theta, Point2D vector1, Point2D vector2) {
		return angleBetween(new Point2D.Double(vector1.getX() - theta.getX(), vector1.getY() - theta.getY()), new Point2D.Double(vector2.getX() - theta.getX(), vector2.getY() - theta.getY()));
	}

	/**
	 * Returns the unsigned angle, 0 to π, from cos = dot / (|a||b|); it cannot tell the turning
	 * direction, which drawSecondPhase supplies through its y test.
	 */
	private double angleBetween(Point2D vector1, Point2D vector2) {
		double denominator = computelength(vector1) * computelength(vector2);
		// a zero-length vector is treated as perpendicular
		double cosine = denominator != 0 ? (dotProduct(vector1, vector2)) / denominator : 0;
		return Math.acos(cosine);
	}

	private double dotProduct(Point2D vector1, Point2D vector2) {
		return (vector1.getX() * vector2.getX() + vector1.getY() * vector2.getY());
	}

	public double computelength(Point2D vector) {
		double length = 0.0;
		length = Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		return (length);
	}

	/**
	 * Variant of draw that keeps the unit direction in tempPoint and marks the end with a circle
	 * at the last cell floodArea filled, not with an arrow.
	 */
	public void draw1(Graphics2D g2d, GenericMapView mapView) {
		if (startPoint != null && currentPoint != null) {
			if (state != CreateStates.FIRST_POINT && (currentPoint.x != startPoint.x || currentPoint.y != startPoint.y)) {
				float dx = (float) (currentPoint.x - startPoint.x);
				float dy = (float) (currentPoint.y - startPoint.y);
				tempPoint.setLocation(currentPoint.x, currentPoint.y);
				float length = (float) tempPoint.distance(startPoint);
				tempPoint.setLocation(dx / length, dy / length);
				endPoint.setLocation(tempPoint.getX() * (resolveLineLength()) + startPoint.x, tempPoint.getY() * (resolveLineLength()) + startPoint.y);
			} else {
				endPoint.setLocation(currentPoint.x, currentPoint.y);
			}
			// This local shadows the field and holds the last cell floodArea marked, which falls
			// short of the target when the step budget runs out or the end lies off the map.
			Point endPoint = floodArea(mapView, startPoint, this.endPoint);
			mapTemplate.paintImmediate(g2d, mapView);
			drawFloodEnd(g2d, mapView, startPoint, endPoint);
		}
	}

	private void drawFloodEnd(Graphics2D g2d, GenericMapView mapView, Point point1, Point point2) {
		D20ImageEffects.drawTarget(g2d, mapView, startPoint, false);
		Rectangle ellipseBounds_endPointCell = mapView.getCellBounds(startPoint);
		Point ellipseBounds_0 = mapView.getVertex(startPoint.x, startPoint.y);
		Point ellipseBounds_Large = mapView.getVertex(point2.x, point2.y);
		startBounds.setBounds(ellipseBounds_0.x + ellipseBounds_endPointCell.width / 2, ellipseBounds_0.y + ellipseBounds_endPointCell.height / 2, 0, 0);
		endBounds.setBounds(ellipseBounds_Large.x + ellipseBounds_endPointCell.width / 2, ellipseBounds_Large.y + ellipseBounds_endPointCell.height / 2, 0, 0);
		g2d.setColor(Color.ORANGE);

		D20ImageEffects.drawClippedLine(g2d, startBounds, endBounds);
		Rectangle endRect1 = mapView.getCellBounds(point2);
		Rectangle endRect = mapView.getCellBounds(point2);
		float imgSize = 8;
		// ratio * imgSize equals pixels per cell, so the circle is shifted a quarter cell from
		// point2's cell centre. Example: 40 pixels per cell gives ratio 5, a 20-pixel circle
		// offset by 10 and a 5-pixel outline.
		float ratio = mapView.accessState().getPixelsPerCell() / imgSize;
		float oval_x = endRect1.x + (endRect.width / 2) - (ratio * imgSize / 4);
		float oval_y = endRect1.y + (endRect.height / 2) - (ratio * imgSize / 4);

		Ellipse2D.Float circle = new Ellipse2D.Float(oval_x, oval_y, endRect.width / 2, endRect.height / 2);

		Graphics2D g2d0 = (Graphics2D) g2d.create();

		g2d0.setColor(D20LF.C.withAlpha(Color.WHITE, 250));
		g2d0.fill(circle);

		g2d0.setColor(D20LF.C.withAlpha(Color.BLUE, 100));
		g2d0.setStroke(new BasicStroke(Math.max(1.0f, ratio)));
		g2d0.draw(circle);
		g2d0.dispose();
	}

	/**
	 * Clears the template, marks the start cell if it is on the map, then walks a Bresenham line
	 * along the major axis and marks each on-map cell until the movement cost passes
	 * resolveLineLength. Returns the last marked cell, or the start when none was marked.
	 */
	protected Point floodArea(GenericMapView mapView, Point startPoint2, Point currentPoint2) {
		mapTemplate.clear();

		int x1 = startPoint2.x;
		int y1 = startPoint2.y;
		int x2 = currentPoint2.x;
		int y2 = currentPoint2.y;
		int diff, diff2, error;
		int xstep, ystep;
		boolean skip = false;
		diff = y2 - y1;
		diff2 = x2 - x1;
		if (diff < 0) {
			diff = -diff;
			ystep = -1;
		} else
			ystep = 1;
		if (diff2 < 0) {
			diff2 = -diff2;
			xstep = -1;
		} else
			xstep = 1;
		// Doubling both deltas keeps the error term, which starts at half the major delta, in
		// integers.
		diff <<= 1;
		diff2 <<= 1;

		Point lastCellToCheck1 = null;
		Point lastCellToCheck = new Point();
		if (mapView.isCellOnMap(x1, y1)) {
			lastCellToCheck1 = new Point(x1, y1);
			mapTemplate.toggleCell(lastCellToCheck1);
		}

		lastCellToCheck.setLocation(x1, y1);
		Point cellToCheck;

		// Straight steps cost 1, and diagonal steps alternately cost 1 and 2, with move tracking
		// which comes next, so the first diagonal is the cheap one.
		int move = 1;
		int diaganolMove = 0;
		int cellMoveCount = 0;
		int templateSizeCount = resolveLineLength();
		if (diff2 > diff) {
			// Example from (0,0) to (4,2): cells (1,1), (2,1), (3,2) and (4,2) come at costs 1, 2,
			// 4 and 5, so a budget of 4 stops before (4,2).
			error = diff - (diff2 >> 1);
			while (x1 != x2) {
				if (error >= 0) {
					skip = true;
					y1 += ystep;
					error -= diff2;
				}
				x1 += xstep;
				if (skip) {
					diaganolMove = (move == 1) ? 1 : 2;
					cellMoveCount += diaganolMove;
					move = move == 1 ? 0 : 1;
					skip = false;
				} else
					cellMoveCount++;
				error += diff;
				// Off-map cells are skipped without ending the walk but their cost still counts;
				// the break fires only on an on-map cell beyond the budget.
				if (mapView.isCellOnMap(x1, y1)) {
					cellToCheck = new Point(x1, y1);
					if (cellMoveCount <= templateSizeCount) {
						mapTemplate.toggleCell(cellToCheck);
						lastCellToCheck.setLocation(cellToCheck.x, cellToCheck.y);
					} else
						break;
				}
			}
		} else {
			// Same walk with y as the major axis; equal deltas also land here, so exact diagonals
			// step along y.
			error = diff2 - (diff >> 1);
			while (y1 != y2) {
				if (error >= 0) {
					skip = true;
					x1 += xstep;
					error -= diff;
				}
				y1 += ystep;
				if (skip) {
					diaganolMove = (move == 1) ? 1 : 2;
					cellMoveCount += diaganolMove;
					move = move == 1 ? 0 : 1;
					skip = false;
				} else
					cellMoveCount++;
				error += diff2;
				if (mapView.isCellOnMap(x1, y1)) {
					cellToCheck = new Point(x1, y1);
					if (cellMoveCount <= templateSizeCount) {
						mapTemplate.toggleCell(cellToCheck);
						lastCellToCheck.setLocation(cellToCheck.x, cellToCheck.y);
					} else
						break;
				}
			}
		}
		return lastCellToCheck;
	}

	/**
	 * Placement phases kept in the state field; NONE is reached only after the second release has
	 * submitted the template.
	 */
	public static class CreateStates {
		public static final int NONE = 0;
		public static final int FIRST_POINT = 1;
		public static final int SECOND_POINT = 2;
	}
}
