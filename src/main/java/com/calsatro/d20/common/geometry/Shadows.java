package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

public class Shadows {

    private MapInstrument_FogOfWar mapInstrument = null;
    private GenericMapView mapView = null;
    private Rectangle2D.Double lightBounds = null;
    private LinkedList<Polygon> polygons = null;
    private LinkedList<Light> lights = null;
    private double spreadFactor = Math.sin(Math.toRadians(45.0)) * 2.0;
    private Area lightOverlaps = null;


    public void initialize(GenericMapView view, MapInstrument_FogOfWar instrument) {
        mapView = view;
        mapInstrument = instrument;
    }

    public Area accessLightOverlaps() {
        return this.lightOverlaps;
    }

    public void computeShadows(LinkedList<Polygon> polys, LinkedList<Light> lightz) {
        polygons = polys;
        lights = lightz;
        computeLightShadows();
    }

    private void computeLightShadows() {
        Area lightOverlaps = new Area();
        for (Light light: lights) {

            lightBounds = light.peekBoundsTransformed();
            mapInstrument.mapBoundsFromWorldToView(lightBounds);

            //Store light radius and position in view space
            Point2D.Double lightPos = light.getPosition();
            lightViewPosition = mapView.mapFromWorldToView(lightPos);
            double lightRad = light.getRadius();
            Point2D.Double shiftPoint = mapView.mapFromWorldToPixel(lightRad, lightRad);

            /*Create a circular area (12 steps) to allow Area operations.
            NOTE: Do not use an ellipse here.  The radius's must be the same!
            */
            GeneralPath circle = MathUtilities.createCircleCenteredOn(
                    lightViewPosition.getX(), lightViewPosition.getY(),
                    shiftPoint.getX(), 12.0);

            Area visibleArea = new Area(circle);
            light.pokeVisibleArea(visibleArea);
            visibleArea = light.peekVisibleArea();

            //reusable working area
            Area temp = new Area();

            //cache shadow areas on the light for later use
            Area shadow = light.peekShadow();
            shadow.reset();

            //reuse paths
            GeneralPath wedge = new GeneralPath();

            //Clear Polygon segment pseudo flags
            for (Polygon poly: polygons) {
                LinkedList segments = poly.getSegments();
                for (Object segment1: segments) {
                    Segment segment = (Segment) segment1;
                    segment.type = -1;
                }
            }

            LinkedList segments;
            for (Polygon poly: polygons) {

                if (!poly.isBlocker()) {
                    //no effect on LOS visibility
                    continue;
                }

                Rectangle2D box = poly.getBoundsTransformed();
                mapInstrument.mapBoundsFromWorldToView(box);

                if (lightBounds.intersects(box)) {
                    //yes, draw shadows
                } else {
                    //not in light range
                    continue;
                }

                segments = poly.getSegments();

                temp.reset();

                for (Iterator jr2 = segments.iterator(); jr2.hasNext();) {

                    Segment piece = (Segment) jr2.next();

                    if (!piece.isOpaque()) {
                        continue;
                    }

                    //grab the local points of the segment
                    startPoint.setLocation(piece.peekStartPoint());
                    endPoint.setLocation(piece.peekEndPoint());

                    //set world start and end points
                    poly.localToWorldSpace(startPoint, worldStart);
                    poly.localToWorldSpace(endPoint, worldEnd);

                    if (light.isSegmentInLightsReach(worldStart, worldEnd)) {
                        if (MathUtilities.whichSideOfLine(worldStart, worldEnd, lightPos) == 1) {
                            piece.type = 0;  //yes, this segment is facing the light

                            //check to see if the segment is occluded
                            if (isOccluded(worldStart, worldEnd, segments, poly, lightPos)) {
                                piece.type = 2;  //yes, this piece is occluded
                                continue;
                            }

                            //OK, at this point we have a light that reaches a segment, we're facing
                            //the segment's points, and its not occluded - so we're good to draw shadows

                            wedge.reset();

                            double leftAngle = MathUtilities.computeAngleWithPoints(lightPos, worldStart, worldEnd) / -2.0;

                            double leftDistance = light.distanceFromPoint(worldStart);
                            double rightDistance = light.distanceFromPoint(worldEnd);
                            double maxDistance = light.getRadius() * spreadFactor;

                            //Compute max spread.  If either point lies beyond the default spread,
                            //use the greater of the two points distances to project spread.
                            if (leftDistance > maxDistance || rightDistance > maxDistance) {
                                if (leftDistance < rightDistance) {
                                    maxDistance = rightDistance;
                                } else {
                                    maxDistance = leftDistance;
                                }
                            }

                            //Compute normal to P2 from light
                            MathUtilities.normalizedVector(lightPos, worldEnd, normal);
                            MathUtilities.rotatePoint(leftAngle, normal, rotatedPoint);
                            rotatedPoint.setLocation((rotatedPoint.getX() * maxDistance) + lightPos.getX(), (rotatedPoint.getY() * maxDistance) + lightPos.getY());
                            MathUtilities.lineLineIntersection(lightPos.getX(), lightPos.getY(), rotatedPoint.getX(), rotatedPoint.getY(), worldStart.getX(), worldStart.getY(), worldEnd.getX(), worldEnd.getY(), intersection);

                            addShadowPath(wedge, maxDistance, lightViewPosition, lightPos, normal, rotatedPoint, intersection, worldStart, worldEnd);

                            temp.add(new Area(wedge));
                        } else {
                            piece.type = 1;  //no, this segment is NOT facing the light
                        }
                    } else {
                        //light can not reach
                        piece.type = 3;
                    }

                    visibleArea.subtract(temp);

                    shadow.add(temp);

                } // shadow segment loop

            } // polygon iterator

        } // lightiterator

        //create area of overlap of any two lights whose bounds intersect,
        //add (all of the) overlaps to (cumulative) light overlap area
        int index = 0;
        for (Light light: lights) {
            Rectangle2D bounds = light.peekBoundsTransformed();
            mapInstrument.mapBoundsFromWorldToView(bounds);

            // each pair once: only the lights after this one
            for (Light light2: lights.subList(++index, lights.size())) {
                if (light2.equals(light)) {
                    continue;
                }

                Rectangle2D.Double bounds2 = light2.peekBoundsTransformed();
                mapInstrument.mapBoundsFromWorldToView(bounds2);
                if (bounds.intersects(bounds2)) {
                    Area commonArea = new Area(light.peekVisibleArea());
                    commonArea.intersect(light2.peekVisibleArea());
                    lightOverlaps.add(commonArea);
                }
            }
        }

        this.lightOverlaps = lightOverlaps;
    }

    private Point2D.Double intersection = new Point2D.Double();
    private Point2D.Double rotatedPoint = new Point2D.Double();
    private Point2D.Double normal = new Point2D.Double();
    //working points
    private Point2D.Double lightViewPosition = new Point2D.Double();
    private Point2D.Double startPoint = new Point2D.Double();
    private Point2D.Double endPoint = new Point2D.Double();
    private Point2D.Double startPoint2 = new Point2D.Double();
    private Point2D.Double scratchPoint = new Point2D.Double();
    private Point2D.Double worldStart = new Point2D.Double();
    private Point2D.Double worldEnd = new Point2D.Double();

    private void addShadowPath(GeneralPath wedge, double maxDistance, Point2D.Double lightViewPosition, Point2D.Double lightPos, Point2D.Double normal, Point2D.Double rotatedPoint, Point2D.Double intersection, Point2D.Double worldStart, Point2D.Double worldEnd) {

        //add end point of shadow
        Point2D.Double viewPoint;
        viewPoint = mapView.mapFromWorldToView(worldStart);
        wedge.moveTo(viewPoint.getX(), viewPoint.getY());

        //add close-by intersection point
        viewPoint = mapView.mapFromWorldToView(intersection);
        wedge.lineTo(viewPoint.getX(), viewPoint.getY());

        //add second shadow endpoint
        viewPoint = mapView.mapFromWorldToView(worldEnd);
        wedge.lineTo(viewPoint.getX(), viewPoint.getY());

        //add left distance end point (wedges are 2 sided)
        MathUtilities.normalizedVector(lightPos, worldEnd, normal);
        scratchPoint.setLocation((normal.getX() * maxDistance) + lightPos.getX(), (normal.getY() * maxDistance) + lightPos.getY());
        viewPoint = mapView.mapFromWorldToView(scratchPoint);
        wedge.lineTo(viewPoint.getX(), viewPoint.getY());

        _l1.setLine(lightViewPosition, viewPoint);


        //add right distance end point (wedges are 2 sided)
        viewPoint = mapView.mapFromWorldToView(rotatedPoint);
        wedge.lineTo(viewPoint.getX(), viewPoint.getY());
        _l2.setLine(lightViewPosition, viewPoint);


        //add light's final vector
        MathUtilities.normalizedVector(lightPos, worldStart, normal);
        scratchPoint.setLocation((normal.getX() * maxDistance) + lightPos.getX(), (normal.getY() * maxDistance) + lightPos.getY());
        viewPoint = mapView.mapFromWorldToView(scratchPoint);
        wedge.lineTo(viewPoint.getX(), viewPoint.getY());

        _l3.setLine(lightViewPosition, viewPoint);

        wedge.closePath();

    }
    public Line2D.Double _l1 = new Line2D.Double();
    public Line2D.Double _l2 = new Line2D.Double();
    public Line2D.Double _l3 = new Line2D.Double();


    private Line2D.Double scratchLine = new Line2D.Double();

    private boolean isOccluded(Point2D.Double p1, Point2D.Double p2, LinkedList<Segment> segments, Polygon polygon, Point2D light) {

        //The segment is treated as occluded when another segment of the polygon
        //crosses the projection rays from the light to the segment's end points.

        int left;
        int right;
        int index = 0;

        //more working points
        Point2D.Double temp1 = new Point2D.Double();
        Point2D.Double temp2 = new Point2D.Double();
        Point2D.Double temp3 = new Point2D.Double();
        Point2D.Double temp4 = new Point2D.Double();


        for (Segment segment: segments) {

            startPoint2.setLocation(segment.peekStartPoint());
            scratchPoint.setLocation(segment.peekEndPoint());

            polygon.localToWorldSpace(startPoint2, temp1);
            polygon.localToWorldSpace(scratchPoint, temp2);

            index++;

            //don't test the segment itself
            if (MathUtilities.areEqual(p1, temp1) && MathUtilities.areEqual(p2, temp2)) {
                continue;
            }

            //check to see if end points are shared
            if (!MathUtilities.areEqual(temp1, p1) && !MathUtilities.areEqual(temp1, p2)) {
                //not shared - do nothing, code below will handle it
            } else {
                //shared - test far point
                if (1 != MathUtilities.whichSideOfLine(p1, p2, temp2)) {
                }
                //a segment sharing a corner with the tested segment is not treated as occluding
                continue;
            }

            if (!MathUtilities.areEqual(temp2, p1) && !MathUtilities.areEqual(temp2, p2)) {
                //do nothing
            } else {
                if (1 != MathUtilities.whichSideOfLine(p1, p2, temp1)) {
                }
                continue;
            }


            left = MathUtilities.lineIntersectsLine(temp1, temp2, light, p1);
            right = MathUtilities.lineIntersectsLine(temp1, temp2, light, p2);
            //find a segment that crosses both projection rays
            if ((right == 1) && (left == 1)) {
                return true;
            }

            Segment segmentToCheckAgainst = null;
            if (index < segments.size()) {
                segmentToCheckAgainst = segments.get(index);
            } else {
                segmentToCheckAgainst = segments.getFirst();
            }

            temp3.setLocation(segmentToCheckAgainst.peekStartPoint());
            temp4.setLocation(segmentToCheckAgainst.peekEndPoint());
            polygon.localToWorldSpace(temp3, temp1);
            polygon.localToWorldSpace(temp4, temp2);

            //test the following segment against the remaining projection ray
            if (left == 1) {
                right = MathUtilities.lineIntersectsLine(temp1, temp2, light, p2);
                if (right == 1) {
                    return true;
                }
            }

            if (right == 1) {
                left = MathUtilities.lineIntersectsLine(temp1, temp2, light, p1);
                if (left == 1) {
                    return true;
                }
            }
        }

        return false;
    }
}
