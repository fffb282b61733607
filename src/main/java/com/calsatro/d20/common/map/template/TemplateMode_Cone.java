/*
 * Interactive placement mode for a cone-shaped map template: the first mouse release fixes the
 * cone's origin vertex, mouse movement then aims it, and the second release commits it. While
 * aiming, draw turns the origin-to-target vector into an angle and snaps it to one of eight
 * 45-degree headings. floodArea then refills the template's cells, filling diagonal headings
 * itself and passing axis headings to floodArea15Foot or floodArea90s. The result is painted with
 * an orange arrow along the heading. The mouse handlers and draw share state through origin,
 * target, state and snappedAngle.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class TemplateMode_Cone extends TemplateMode_Abstract {

	/**
	 * Its cell set is rebuilt on every aiming repaint and passed to createTemplate on commit; its
	 * vector's x component is the radius in cells.
	 */
	private MapTemplate template;
	private Point target, origin;
	/**
	 * Origin moved radius cells along the unit direction, rounded to a grid position by
	 * Point.setLocation; it equals target while there is no heading.
	 */
	private Point coneEnd = new Point();

	/**
	 * Scratch objects reused across repaints; baseAxis stays (1,0), so angles are measured from
	 * the positive x axis.
	 */
	private Point2D tmpPoint = new Point2D.Float(), direction = new Point2D.Float(), baseAxis = new Point2D.Float();
	private Point edgeEnd = new Point();
	private Point edgeSideA = new Point();
	private Point edgeSideB = new Point();
	private Point edgeEndT = new Point();
	private Point sideAT = new Point();
	private Point sideBT = new Point();
	/**
	 * Last heading accepted by the snap in draw; every value it takes is a multiple of PI/4,
	 * starting at 0.
	 */
	private double snappedAngle = 0;
	/**
	 * Tolerance in radians for snapping and for matching headings in the flood methods.
	 */
	public static final double EPSILON = 0.01;

	private int previousState = CreateStates.NONE;
	private int state = CreateStates.FIRST_POINT;
	private Rectangle originRect = new Rectangle(), edgeEndRect = new Rectangle();

	public TemplateMode_Cone(MapInstrument_Template templateInstrument, MapTemplate template) {
		super(templateInstrument);
		this.template = template;
		this.baseAxis.setLocation(1, 0);
	}

	@Override
	public String formatDropBarMessage() {
		return "Place Cone base";
	}

	@Override
	public void pressed(MouseEvent arg0) {
	}

	private int getRadiusCells() {
		return template.getVector().x;
	}

	@Override
	public void released(MouseEvent event) {
		// The first release keeps the origin that moved has been tracking and switches to aiming;
		// nothing is created yet.
		if (origin != null && state == CreateStates.FIRST_POINT) {
			previousState = state;
			state = CreateStates.SECOND_POINT;
		} else if (target != null && state == CreateStates.SECOND_POINT) {
			// The second release commits the cells filled by the last draw: creatures beneath them
			// are targeted before the template goes to the command layer, then the instrument is
			// cancelled.
			previousState = state;
			state = CreateStates.NONE;
			MapInstrument_Template instrument = accessInstrument();
			targetCreaturesBeneath(template);
			instrument.accessCommands().createTemplate(template);
			instrument.cancel();
		}
	}

	@Override
	public void moved(MouseEvent event) {
		if (state == CreateStates.FIRST_POINT) {
			// Before the first release origin and target follow the cursor together, so draw sees
			// a zero-length vector and only marks the origin.
			origin = accessInstrument().resolveLocation_Vertex(event, false);
			target = accessInstrument().resolveLocation_Vertex(event, false);
		} else if (state == CreateStates.SECOND_POINT) {
			target = accessInstrument().resolveLocation_Vertex(event, false);
		}
		// Repaint so draw recomputes heading and fill for the new target.
		accessMapView().repaint_Instrument();
	}

	@Override
	public void dragged(MouseEvent arg0) {
		moved(arg0);
	}

	@Override
	public void draw(Graphics2D g, GenericMapView view) {
		if (origin != null && target != null) {
			// A heading needs a non-zero vector; l is the divisor just below.
			if (state != CreateStates.FIRST_POINT && (target.x != origin.x || target.y != origin.y)) {
				float x = target.x - origin.x, y = target.y - origin.y;
				tmpPoint.setLocation(target.x, target.y);
				float l = (float) tmpPoint.distance(origin);
				// Example: origin (0,0), target (3,4) gives l=5 and direction (0.6,0.8); with
				// radius 6 coneEnd rounds to (4,5).
				direction.setLocation(x / l, y / l);
				coneEnd.setLocation(direction.getX() * getRadiusCells() + origin.x, direction.getY() * getRadiusCells() + origin.y);
			} else {
				coneEnd.setLocation(target.x, target.y);
			}

			// When direction is still the zero vector, computeAngle returns acos(0) = PI/2.
			double a = MathUtilities.computeAngle(baseAxis, direction);
			// baseAxis has y 0, so a negative y component means the target lies on the other side
			// of the x axis, and the angle is reflected past PI to keep the eight headings
			// distinct.
			if (direction.getY() < baseAxis.getY())
				a = ((Math.PI * 2) - a);

			// Only angles within EPSILON of a multiple of 45 degrees update snappedAngle. Any
			// other direction keeps the last snapped value, so the cone jumps between eight fixed
			// headings.
			double r = a % (Math.PI / 4);
			if (r < EPSILON || r > Math.PI / 4 - EPSILON)
				snappedAngle = (Math.round(a / (Math.PI / 4)) % 8) * (Math.PI / 4);

			if (state == CreateStates.FIRST_POINT) {
				D20ImageEffects.drawTarget(g, view, this.origin, false);
			} else {
				// The fill and the arrow both use snappedAngle, not the raw direction, so they
				// match.
				floodArea(view, origin, coneEnd, snappedAngle);
				template.paintImmediate(g, view);
				drawConeEdges(g, view, snappedAngle);
			}
		} // if origin != null , etc
	}

	/**
	 * Marks the origin and, while aiming at a distinct target, draws an arrow from the origin cell
	 * centre along heading a. The arrow is built where +x is the heading, with the tip at radius
	 * pixels and the barbs half a cell back and half a cell to either side. A
	 * translate-then-rotate transform maps it to screen. Drawing uses a copy of g that is disposed
	 * afterwards.
	 */
	private void drawConeEdges(Graphics2D g, GenericMapView view, double a) {
		D20ImageEffects.drawTarget(g, view, this.origin, false);
		if (state == CreateStates.SECOND_POINT && (target.x != origin.x || target.y != origin.y)) {
			Graphics2D g2 = (Graphics2D) g.create();
			AffineTransform xform = g2.getTransform();
			xform.setToIdentity();
			Rectangle cellBounds = view.getCellBounds(origin);
			xform.translate(cellBounds.x + (cellBounds.width / 2), cellBounds.y + (cellBounds.height / 2));
			xform.rotate(a);
			float cellSize = view.resolveMapLengthInCellsToPixelLength(1);
			edgeEnd.setLocation(view.resolveMapLengthInCellsToPixelLength(getRadiusCells()), 0);
			edgeSideA.setLocation(edgeEnd.getX() - cellSize / 2, edgeEnd.getY() - cellSize / 2);
			edgeSideB.setLocation(edgeEnd.getX() - cellSize / 2, edgeEnd.getY() + cellSize / 2);
			xform.transform(edgeEnd, edgeEndT);
			xform.transform(edgeSideA, sideAT);
			xform.transform(edgeSideB, sideBT);
			Point p = view.getVertex(origin.x, origin.y);
			// The shaft's start is the origin vertex offset by half a cell, passed as a zero-size
			// rectangle to the clipped line helper.
			originRect.setBounds(p.x + (cellBounds.width / 2), p.y + (cellBounds.height / 2), 0, 0);
			edgeEndRect.setBounds(edgeEndT.x, edgeEndT.y, 0, 0);
			g2.setColor(Color.ORANGE);
			D20ImageEffects.drawClippedLine(g2, originRect, edgeEndRect);
			D20ImageEffects.drawUnClippedLine(g2, edgeEndT, sideAT);
			D20ImageEffects.drawUnClippedLine(g2, edgeEndT, sideBT);
			g2.dispose();
		}

	}

	/**
	 * Angle at vertex between the rays to p1 and p2, from computeAngle on the two offset vectors.
	 */
	private double angleAt(Point2D vertex, Point2D p1, Point2D p2) {
		return MathUtilities.computeAngle(new Point2D.Double(p1.getX() - vertex.getX(), p1.getY() - vertex.getY()), new Point2D.Double(p2.getX() - vertex.getX(), p2.getY() - vertex.getY()));

	}

	/**
	 * Euclidean length of d taken as a vector from (0,0).
	 */
	public double computelength(Point2D d) {
		return Math.sqrt(d.getX() * d.getX() + d.getY() * d.getY());
	}

	/**
	 * Clears the template, then fills diagonal headings here and hands axis headings to the other
	 * two flood methods, which rely on this clear. Each diagonal step toggles a column run along
	 * dy and a row run along dx from the diagonal cell, each coneSize - i cells long, then moves
	 * one cell diagonally. For coneSize 6, i takes 0, 2, 3, 5, giving runs of 6, 4, 3 and 1.
	 */
	protected void floodArea(GenericMapView view, Point origin, Point directionPoint, double a) {
		template.clear();
		Point p = null;
		int coneSize = getRadiusCells();
		int i = 0, j;
		boolean count1 = false;
		int dx = 1, dy = 1, x, y;
		int col, row;

		// 45 degree rotations and quadrants
		if (a > Math.PI / 4 - EPSILON && a < Math.PI / 4 + EPSILON) {
			dx = 1;
			dy = 1;
			x = origin.x + 1;
			y = origin.y + 1;
		} else if (a > 3 * (Math.PI / 4) - EPSILON && a < 3 * (Math.PI / 4) + EPSILON) {
			dx = -1;
			dy = 1;
			x = origin.x - 1;
			y = origin.y + 1;
		} else if (a > 5 * (Math.PI / 4) - EPSILON && a < 5 * (Math.PI / 4) + EPSILON) {
			dx = -1;
			dy = -1;
			x = origin.x - 1;
			y = origin.y - 1;
		} else if (a > 7 * (Math.PI / 4) - EPSILON && a < 7 * (Math.PI / 4) + EPSILON) {
			dx = 1;
			dy = -1;
			x = origin.x + 1;
			y = origin.y - 1;
		}

		// any other angle is handled as an axis-aligned cone
		else if (coneSize == 3) {
			// Radius 3 uses a fixed seven-cell pattern.
			floodArea15Foot(view, origin, directionPoint, a);
			return;
		} else {
			floodArea90s(view, origin, directionPoint, a);
			return;
		}

		while (i < coneSize) {
			if (view.isCellOnMap(x, y)) {
				p = new Point(x, y);
				template.toggleCell(p);
			}
			for (j = i, row = y; j < coneSize; j++, row += dy) {
				if (view.isCellOnMap(x, row)) {
					p = new Point(x, row);
					template.toggleCell(p);
				}
			}
			for (j = i, col = x; j < coneSize; j++, col += dx) {
				if (view.isCellOnMap(col, y)) {
					p = new Point(col, y);
					template.toggleCell(p);
				}
			}
			x += dx;
			y += dy;
			// i grows by 2 and 1 alternately, so the diagonal advances by fewer cells than i
			// counts.
			i = i + (count1 ? 1 : 2);
			count1 = !count1;

		}
	}

	/**
	 * Fills a fixed seven-cell cone: three cells in a line from one cell out along the heading,
	 * plus two-cell lines in the two neighbouring rows or columns from two cells out. The exact a
	 * == 0 test matches because a snapped heading 0 is computed as exactly 0.0. Headings near PI
	 * go left, near PI/2 to increasing y, and any other heading reaching here to decreasing y.
	 */
	protected void floodArea15Foot(GenericMapView view, Point origin, Point directionPoint, double a) {
		int i, startx = origin.x, starty = origin.y;
		Point p = null;
		/* if angle is within the axes -- just do a straight cone */

		if (!(a == 0 || (a > Math.PI - EPSILON && a < Math.PI + EPSILON))) {
			if (a > Math.PI / 2 - EPSILON && a < Math.PI / 2 + EPSILON) {
				/* pointing up */
				for (i = starty + 1; i < starty + 3 + 1; i++) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}
				startx += 1;
				for (i = starty + 2; i < starty + 3 + 1; i++) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}
				// Stepping back two from origin.x+1 puts the second side line at origin.x-1.
				startx = startx - 2;
				for (i = starty + 2; i < starty + 3 + 1; i++) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}

			} else {
				/* pointing down */
				for (i = starty - 1; i > starty - 3 - 1; i--) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}
				startx += 1;
				for (i = starty - 2; i > starty - 3 - 1; i--) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}
				// Same step back, to origin.x-1.
				startx = startx - 2;
				for (i = starty - 2; i > starty - 3 - 1; i--) {
					if (view.isCellOnMap(startx, i)) {
						p = new Point(startx, i);
						template.toggleCell(p);
					}
				}

			}

		} else {
			if (a == 0) {
				/* pointing Right */

				for (i = startx + 1; i < startx + 3 + 1; i++) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}
				starty += 1;
				for (i = startx + 2; i < startx + 3 + 1; i++) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}
				// Stepping back two from origin.y+1 puts the second side line at origin.y-1.
				starty -= 2;
				for (i = startx + 2; i < startx + 3 + 1; i++) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}

			} else {
				/* pointing left */
				for (i = startx - 1; i > startx - 3 - 1; i--) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}
				starty += 1;
				for (i = startx - 2; i > startx - 3 - 1; i--) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}
				starty -= 2;
				for (i = startx - 2; i > startx - 3 - 1; i--) {
					if (view.isCellOnMap(i, starty)) {
						p = new Point(i, starty);
						template.toggleCell(p);
					}
				}

			}

		}
	}

	/**
	 * Fills an axis cone of any other radius, mirrored across the origin vertex instead of centred
	 * on a cell. Example, coneSize 4, origin (0,0), heading PI/2: i=0 fills columns 0 and -1 at
	 * rows 1-4, i=2 fills columns 1 and -2 at rows 2-3, i=3 fills columns 2 and -3 at row 3.
	 */
	protected void floodArea90s(GenericMapView view, Point origin, Point directionPoint, double a) {
		int i, j, startx = 0, starty = 0, endx = 0, endy = 0, x = 0, y = 0;
		int mirror, col, row;
		Point p = null;
		int coneSize = getRadiusCells();

		int dx = 1, dy = 1;
		/* if not on the horizontal axis -- flood a vertical cone */
		if (a != 0 && !(a > Math.PI - EPSILON && a < Math.PI + EPSILON)) {
			boolean count1 = false;
			if (a > Math.PI / 2 - EPSILON && a < Math.PI / 2 + EPSILON) {
				/* pointing up */
				dx = 1;
				dy = 1;
			} else {
				/* pointing down */
				dx = 1;
				dy = -1;
			}

			for (i = 0, startx = origin.x, x = startx, y = origin.y + dy; i < coneSize; x += dx, y += dy, i = i + (count1 ? 1 : 2), count1 = !count1) {

				if (view.isCellOnMap(x, y)) {
					p = new Point(x, y);
					template.toggleCell(p);
				}
				// mirror the column on the other side of the cone's axis
				mirror = Math.abs(startx - x - 1);
				// x only grows here (dx is 1), so mirror is x - startx + 1 and column startx+k
				// pairs with startx-k-1.
				if (view.isCellOnMap(startx - mirror, y)) {
					p = new Point(startx - mirror, y);
					template.toggleCell(p);
				}

				// Adds coneSize - 1 - i cells along dy to both columns, so each holds coneSize - i
				// cells.
				for (j = i, row = y + dy; j < coneSize - 1; j++, row += dy) {
					if (view.isCellOnMap(x, row)) {
						p = new Point(x, row);
						template.toggleCell(p);
					}
					if (view.isCellOnMap(startx - mirror, row)) {
						p = new Point(startx - mirror, row);
						template.toggleCell(p);
					}
				}
			} // END FOR

		} else {
			/* pointing Right */
			if (a == 0) {
				dx = 1;
				dy = 1;
			} else {
				/* pointing left */
				dx = -1;
				dy = 1;
			}
			boolean count1 = false;

			// then, flood horizontals
			for (i = 0, starty = origin.y, x = origin.x + dx, y = starty; i < coneSize; x += dx, y += dy, i = i + (count1 ? 1 : 2), count1 = !count1) {

				if (view.isCellOnMap(x, y)) {
					p = new Point(x, y);
					template.toggleCell(p);
				}

				// mirror the row on the other side of the cone's axis
				mirror = Math.abs(starty - y - 1);
				// y only grows here (dy is 1), so row starty+k pairs with starty-k-1.
				if (view.isCellOnMap(x, starty - mirror)) {
					p = new Point(x, starty - mirror);
					template.toggleCell(p);
				}

				for (j = i, col = x + dx; j < coneSize - 1; j++, col += dx) {
					if (view.isCellOnMap(col, y)) {
						p = new Point(col, y);
						template.toggleCell(p);
					}
					if (view.isCellOnMap(col, starty - mirror)) {
						p = new Point(col, starty - mirror);
						template.toggleCell(p);
					}
				}
			} // END FOR
		}
	}

	/**
	 * FIRST_POINT picks the origin, SECOND_POINT aims, and NONE is set once the template is
	 * committed.
	 */
	public static class CreateStates {

		public static final int NONE = 0, FIRST_POINT = 1, SECOND_POINT = 2;
	}

}
