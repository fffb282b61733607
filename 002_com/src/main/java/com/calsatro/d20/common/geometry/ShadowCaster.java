/*
 * Computes, for each light on a map, the area it lights in view coordinates, and the area where
 * pairs of lights overlap. compute picks the lights a player or the DM may see and gives each a
 * LightBundle. It then builds every light's disc or arc, cuts out mask polygons and a shadow wedge
 * behind each opaque segment facing the light, and finally intersects the visible areas of lights
 * whose bounds meet. processSegment, isSegmentOccluded and createBothWedges share scratch point
 * fields that each call overwrites, so results live only in the bundles, _overlaps and the cached
 * union. The peek and access methods give meaningful results only after compute has run.
 */
package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Holds the results of the last compute call; a new compute drops every earlier bundle and the
 * cached union.
 */
public class ShadowCaster {
   private static final Logger logger = Logger.getLogger(ShadowCaster.class);

   /**
    * Converts world coordinates to view and pixel coordinates; every Area built here is in view
    * coordinates.
    */
   private final SpaceMap _map;

   private Rectangle2D.Double _lightBounds = null;
   private LinkedList<Polygon> _polygons = null;
   /**
    * When true, MASK polygons leave the visible areas untouched.
    */
   private final boolean _ignoreMasks;

   /*
    * A light bundled with its state information
    */
   private static class LightBundle {
      private final Light _light;
      /**
       * Starts empty, so a light skipped during computation keeps an empty area.
       */
      private Area _visibleArea;

      LightBundle(Light light) {
         this._light = light;
         this._visibleArea = new Area();
      }
   }

   private LinkedList<Light> _lights = null;
   /**
    * Keyed by identity and filled by compute with one bundle per filtered light.
    */
   private Map<Light, LightBundle> _lightBundles;

   /**
    * sin 45° × 2, which is √2 ≈ 1.414: a light of radius 10 gets shadow wedges reaching 14.14
    * world units unless a segment endpoint lies farther.
    */
   private final double _extendRadiusFactor = Math.sin(Math.toRadians(45.0))*2;

   /**
    * Union of pairwise light overlaps from the last compute; null before the first.
    */
   private Area _overlaps = null;
   /**
    * Lazily built union of all visible areas, cleared by compute.
    */
   private Area _combinedVisibleArea = null;

   /**
    * Scratch points reused by processSegment and createBothWedges; their values mean something
    * only during a call.
    */
   private final Point2D.Double mid = new Point2D.Double();
   private final Point2D.Double midFar = new Point2D.Double();
   private final Point2D.Double ray = new Point2D.Double();
   /**
    * Light position in view coordinates, set per light before its segments are processed and read
    * by createBothWedges.
    */
   private Point2D.Double lvp = new Point2D.Double();

   private final Point2D.Double p1 = new Point2D.Double();
   private final Point2D.Double p2 = new Point2D.Double();
   private final Point2D.Double p3 = new Point2D.Double();
   private final Point2D.Double p4 = new Point2D.Double();

   private final Point2D.Double wp1 = new Point2D.Double();
   private final Point2D.Double wp2 = new Point2D.Double();

   /**
    * After createBothWedges these hold the view lines from the light to the far point through wp2,
    * to midFar, and to the far point through wp1.
    */
   public Line2D.Double _l1 = new Line2D.Double();
   public Line2D.Double _l2 = new Line2D.Double();
   public Line2D.Double _l3 = new Line2D.Double();
   private final Line2D.Double _l4 = new Line2D.Double();

   /**
    * Scratch corners used by mapBoundsFromWorldToView.
    */
   public final Point2D.Double _p1 = new Point2D.Double();
   public final Point2D.Double _p2 = new Point2D.Double();
   public final Point2D.Double _p3 = new Point2D.Double();

   private final ShadowRepair _repair;

   /**
    * Chooses whether polygonal visible areas pass through _repair.scrubArea before being stored.
    */
   private boolean useRepair = false;

   public ShadowCaster(SpaceMap map, ShadowRepair repair) {
      this(map, false, repair);
   }

   public ShadowCaster(SpaceMap map, boolean ignoreMasks, ShadowRepair repair) {
      this._map = map;
      this._ignoreMasks = ignoreMasks;
      this._repair = repair;
   }

   public Area accessLightOverlaps() {
      return this._overlaps;
   }

   /**
    * Builds a view shape for each shadow-casting polygon, keyed by identity; polygons that cast no
    * shadow get no entry.
    */
   public static IdentityHashMap<Polygon, Shape> polygonAreas(List<Polygon> polys, SpaceMap map) {
      IdentityHashMap<Polygon, Shape> shapes = new IdentityHashMap<Polygon, Shape>();

      for (Polygon polygon : polys) {
         if (polygon.isShadow()) {
            shapes.put(polygon, ShadowRender.buildPolygon(polygon, map));
         }
      }

      return shapes;
   }

   /**
    * True when the light's view position lies inside, or within a 0.5-unit box (±0.25) around, any
    * shadow-casting polygon that is a wall, a door or visible. A qualifying polygon with no entry
    * in polygonAreas ends the search with false.
    */
   private boolean isLightBeneathWall(Point2D.Double lightAt, IdentityHashMap<Polygon, Shape> polygonAreas) {
      for (Polygon polygon : this._polygons) {
         if (!polygon.isShadow()) {
            continue;
         }

         if (!polygon.isWall()&&!polygon.isDoor()&&!polygon.isVisible()) {
            continue;
         }

         Shape shape = polygonAreas.get(polygon);
         if (null == shape) {
            return false;
         }

         if (shape.contains(lightAt)) {
            return true;
         }
         if (shape.intersects(lightAt.getX()-0.25, lightAt.getY()-0.25, 0.5, 0.5)) {
            return true;
         }
      }

      return false;
   }

   private void computeCastedShadowObjectsByHalfAngle() {
      List<Polygon> filteredPolygons = new ArrayList<Polygon>();

      Area overlaps = new Area();

      // Cells are rebuilt before being read, so the overlap pass below tests against the current
      // view.
      Rules.getInstance().getAbstractApp().accessMapView().rebuildCellsVisible();

      Rectangle visibleMapBoundingRect = Rules.getInstance().getAbstractApp().accessMapView().getVisibleCells();

      for (Light light : this._lights) {
         if (!light.isEnabled()) {
            continue;
         }

         if (!light.isVisible()) {
            continue;
         }

         double radius = light.getRadius();
         Point2D.Double lc = light.getPosition();
         // Light's world bounding square: radius 5 at (10, 10) gives (5, 5) to (15, 15). It is
         // then converted to view coordinates in place.
         Rectangle2D _lightBounds = new Rectangle2D.Double(lc.getX()-radius, lc.getY()-radius, radius*2.0, radius*2.0);
         mapBoundsFromWorldToView(_lightBounds);

         IdentityHashMap<Polygon, Shape> polygonAreas = polygonAreas(this._polygons, this._map);

         // A light under a wall is skipped and keeps the empty area its bundle started with.
         Point2D.Double lightAt = new Point2D.Double(_lightBounds.getCenterX(), _lightBounds.getCenterY());
         if (isLightBeneathWall(lightAt, polygonAreas)) {
            continue;
         }

         // Only shadow polygons whose shapes touch the light's bounds are examined below.
         for (Map.Entry<Polygon, Shape> entry : polygonAreas(this._polygons, this._map).entrySet()) {
            if (entry.getValue().intersects(_lightBounds)) {
               filteredPolygons.add(entry.getKey());
            }
         }

         polygonAreas = polygonAreas(filteredPolygons, this._map);

         Point2D.Double lPos = light.getPosition();
         this.lvp = this._map.mapFromWorldToView(lPos);
         // Radius converted to pixels; only its x component is used as the drawn radius.
         Point2D.Double rwp = this._map.mapFromWorldToPixel(radius, radius);
         // Arcs of 0 or 360 are drawn as full circles. The segment count scales with the arc: 90
         // gives 12/(360/90) = 3, against 12 for a circle.
         if (light.getArc() != 0&&light.getArc() != 360) {
            double segCount = 12.0/(360/light.getArc());
            GeneralPath arc = MathUtilities.createArcCenteredOn(this.lvp.x, this.lvp.y, light.getFacing(), rwp.x, light.getArc(), segCount);
            pokeVisibleArea(light, new Area(arc));
         } else {
            GeneralPath circle = MathUtilities.createCircleCenteredOn(this.lvp.x, this.lvp.y, rwp.x, 12.0);
            pokeVisibleArea(light, new Area(circle));
         }
         // This is the stored Area object itself, so the subtractions below change the bundle's
         // area in place.
         Area visibleArea = peekVisibleArea(light);

         if (filteredPolygons.isEmpty()) {
            continue;
         }

         Area lightCSO = new Area();
         GeneralPath cso = new GeneralPath();

         for (Polygon poly : filteredPolygons) {
            boolean higher = false;
            // A light above the polygon's top casts no shadow from any of its segments, though the
            // polygon still counts as a mask if it is one.
            if (light.getElevation() > poly.getHeightUpperBounds()) {
               higher = true;
            }

            if (!poly.isShadow()) {
               continue;
            }

            Polygon.Types type = poly.getType();

            boolean visible = poly.isVisible();

            // Walls, edges and doors cast shadows only while visible; masks are cut straight out
            // of the area and never cast wedges.
            if (type == Polygon.Types.WALL||type == Polygon.Types.EDGE||type == Polygon.Types.DOOR) {
               if (visible) {
               } else {
                  continue;
               }
            } else if (type == Polygon.Types.MASK) {
               if (!this._ignoreMasks&&visible) {
                  Shape polyShape = polygonAreas.get(poly);
                  Area polyArea;
                  if (null == polyShape) {
                     // Falls back to the polygon's bounding box when no shape was built for it.
                     polyArea = new Area(poly.getBounds());
                  } else {
                     polyArea = new Area(polyShape);
                  }
                  visibleArea.subtract(polyArea);
               }
               continue;
            }

            Rectangle2D polyBounds = poly.getBoundsTransformed();
            mapBoundsFromWorldToView(polyBounds);

            LinkedList<Segment> pSegments = poly.getSegments();

            // Wedges are collected per polygon; processSegment subtracts them from visibleArea.
            lightCSO.reset();

            for (Segment segment : pSegments) {

               // Transparent segments cast nothing, and neither does any segment when the light is
               // higher.
               if (!segment.isOpaque() || higher)
                  continue;
               processSegment(light, lPos, visibleArea, lightCSO, cso, poly, pSegments, segment);
            }
         }

         // Only polygonal areas are stored back; for other areas the in-place edits above still
         // stand.
         if (visibleArea.isPolygonal()) {
            if (this.useRepair) {
               pokeVisibleArea(light, this._repair.scrubArea(visibleArea));
            } else {
               pokeVisibleArea(light, visibleArea);
            }
         }

      }

      // Lights whose overlaps have already been gathered, so each pair is intersected at most
      // once: A against B is computed when A is reached, and B skips A later.
      HashMap<Object, Object> checked = new HashMap<Object, Object>();

      for (Light light : this._lights) {
         if (!light.isEnabled()) {
            continue;
         }

         if (!light.isVisible()) {
            continue;
         }

         double radius = light.getRadius();
         Point2D.Double lc = light.getPosition();
         Rectangle2D lightBounds = new Rectangle2D.Double(lc.getX()-radius, lc.getY()-radius, radius*2.0, radius*2.0);
         mapBoundsFromWorldToView(lightBounds);

         // Only lights whose view bounds lie wholly inside the visible cells rectangle start
         // overlap tests.
         if (!visibleMapBoundingRect.intersects(lightBounds)) {
            continue;
         }
         if (!visibleMapBoundingRect.contains(lightBounds)) {
            continue;
         }

         checked.put(light, light);

         for (Light otherlight : this._lights) {
            if (!light.isEnabled()) {
               continue;
            }

            if (!light.isVisible()) {
               continue;
            }

            if (otherlight.equals(light)) {
               continue;
            }

            if (checked.containsKey(otherlight)) {
               continue;
            }

            double or = otherlight.getRadius();
            Point2D.Double olc = otherlight.getPosition();
            Rectangle2D otherLightBounds = new Rectangle2D.Double(olc.getX()-or, olc.getY()-or, or*2.0, or*2.0);
            mapBoundsFromWorldToView(otherLightBounds);

            // Overlap is the intersection of the two lights' current visible areas, added into one
            // union.
            if (lightBounds.intersects(otherLightBounds)) {
               Area O = new Area(peekVisibleArea(light));
               O.intersect(peekVisibleArea(otherlight));
               overlaps.add(O);
            }
         }
      }

      checked.clear();

      // Replaces the previous overlap union; it is empty when no light qualifies.
      this._overlaps = overlaps;
   }

   /**
    * Classifies one segment against the light. When the segment faces the light and no other
    * segment of the same polygon hides it, its shadow wedge is added to lightCSO, and lightCSO is
    * then subtracted from visibleArea. The segment's type records the outcome: 0 for a cast wedge,
    * 2 for occluded, 1 for the other side when not handled, and 3 when out of the light's reach.
    */
   private void processSegment(Light light, Point2D.Double lPos,
                               Area visibleArea,
                               Area lightCSO,
                               GeneralPath cso,
                               Polygon poly,
                               LinkedList<Segment> pSegments,
                               Segment segment) {

      double lightExtendRadius;

      p1.setLocation(segment.peekStartPoint());
      p2.setLocation(segment.peekEndPoint());

      // Segment points are local to the polygon; shadows are computed in world space and converted
      // to view only when the wedge is drawn.
      poly.localToWorldSpace(p1, wp1);
      poly.localToWorldSpace(p2, wp2);

      if (light.isSegmentInLightsReach(wp1, wp2)) {

         int side = MathUtilities.whichSideOfLine(wp1, wp2, lPos);

         if (side == 1) {
            segment.type = 0;
            if (isSegmentOccluded(wp1, wp2, pSegments, poly, lPos)) {
               segment.type = 2;
               return;
            }
            cso.reset();

            // Negative half of the angle the segment spans at the light; rotating the unit ray
            // toward wp2 by this angle gives the midFar direction.
            double hAngle = MathUtilities.computeAngleWithPoints(lPos, wp1, wp2);
            hAngle /= -2;

            double d1 = light.distanceFromPoint(wp1);
            double d2 = light.distanceFromPoint(wp2);

            // Wedge reach is the scaled radius, or the farther endpoint's distance when either
            // endpoint lies beyond it. Radius 10 with endpoints at 12 and 16 gives 16; with
            // endpoints at 5 and 8 it stays 14.14.
            lightExtendRadius = light.getRadius()*this._extendRadiusFactor;
            if (d1 > lightExtendRadius||d2 > lightExtendRadius) {
               if (d1 < d2) {
                  lightExtendRadius = d2;
               } else {
                  lightExtendRadius = d1;
               }
            }

            MathUtilities.normalizedVector(lPos, wp2, this.ray);
            MathUtilities.rotatePoint(hAngle, this.ray, this.midFar);
            this.midFar.setLocation(this.midFar.x*lightExtendRadius+lPos.x, this.midFar.y*lightExtendRadius+lPos.y);

            // mid is where the line from the light through midFar crosses the segment's line.
            MathUtilities.lineLineIntersection(lPos.x, lPos.y, this.midFar.x, this.midFar.y, wp1.x, wp1.y, wp2.x, wp2.y, this.mid);

            createBothWedges(cso, lightExtendRadius, this.lvp, lPos, this.ray, this.midFar, this.mid, wp1, wp2);

            lightCSO.add(new Area(cso));
         } else if (side == -1
               && !Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("showNormals")) {
            /*
             * wp1 and wp2 are swapped here relative to the branch above.
             */
            segment.type = 0;
            // With swapped endpoints the exact-match skip in isSegmentOccluded misses this
            // segment, but its shared-endpoint test still skips it.
            if (isSegmentOccluded(wp2, wp1, pSegments, poly, lPos)) {
               segment.type = 2;
               return;
            }
            cso.reset();

            double hAngle = MathUtilities.computeAngleWithPoints(lPos, wp1, wp2);
            hAngle /= -2;

            double d1 = light.distanceFromPoint(wp1);
            double d2 = light.distanceFromPoint(wp2);

            lightExtendRadius = light.getRadius()*this._extendRadiusFactor;
            if (d1 > lightExtendRadius||d2 > lightExtendRadius) {
               if (d1 < d2) {
                  lightExtendRadius = d2;
               } else {
                  lightExtendRadius = d1;
               }
            }

            // Here the ray starts from wp1 to match the swapped orientation, before the same
            // half-angle rotation.
            MathUtilities.normalizedVector(lPos, wp1, this.ray);
            MathUtilities.rotatePoint(hAngle, this.ray, this.midFar);
            this.midFar.setLocation(this.midFar.x*lightExtendRadius+lPos.x, this.midFar.y*lightExtendRadius+lPos.y);

            MathUtilities.lineLineIntersection(lPos.x, lPos.y, this.midFar.x, this.midFar.y, wp1.x, wp1.y, wp2.x, wp2.y, this.mid);

            createBothWedges(cso, lightExtendRadius, this.lvp, lPos, this.ray, this.midFar, this.mid, wp1, wp2);

            lightCSO.add(new Area(cso));
         } else {
            // Reached for any other side value, and for side -1 while the showNormals preference
            // is on; no wedge is cast.
            segment.type = 1;
         }
      } else {
         segment.type = 3;
      }

      // lightCSO holds every wedge of this polygon so far, so each call subtracts the union built
      // up to now.
      visibleArea.subtract(lightCSO);
   }

   /**
    * Appends one closed path to cso: wp1, mid, wp2, the far point along the ray through wp2,
    * midFar, then the far point along the ray through wp1. Points arrive in world space and are
    * converted to view coordinates as they are added. The ray argument is overwritten with the
    * unit directions to wp2 and then to wp1.
    */
   private void createBothWedges(GeneralPath cso, double lightExtendRadius, Point2D.Double lvp, Point2D.Double lPos, Point2D.Double ray, Point2D.Double midFar, Point2D.Double mid, Point2D.Double wp1, Point2D.Double wp2) {
      Point2D.Double vp = new Point2D.Double();

      vp = this._map.mapFromWorldToView(wp1);
      cso.moveTo(vp.x, vp.y);
      vp = this._map.mapFromWorldToView(mid);
      cso.lineTo(vp.x, vp.y);
      vp = this._map.mapFromWorldToView(wp2);
      cso.lineTo(vp.x, vp.y);

      MathUtilities.normalizedVector(lPos, wp2, ray);
      // Far point is the light position plus the unit direction times the reach.
      p4.setLocation(ray.x*lightExtendRadius+lPos.x, ray.y*lightExtendRadius+lPos.y);
      vp = this._map.mapFromWorldToView(p4);
      cso.lineTo(vp.x, vp.y);
      this._l1.setLine(lvp, vp);

      vp = this._map.mapFromWorldToView(midFar);
      cso.lineTo(vp.x, vp.y);
      this._l2.setLine(lvp, vp);

      MathUtilities.normalizedVector(lPos, wp1, ray);
      p4.setLocation(ray.x*lightExtendRadius+lPos.x, ray.y*lightExtendRadius+lPos.y);

      vp = this._map.mapFromWorldToView(p4);
      cso.lineTo(vp.x, vp.y);
      this._l3.setLine(lvp, vp);

      cso.closePath();
   }

   /**
    * Decides whether other segments of the same polygon block both rays from the light to fp1 and
    * fp2. A segment crossing both rays hides the tested one. So does a segment crossing one ray
    * when the segment after it in the list, wrapping to the first, crosses the other.
    */
   private boolean isSegmentOccluded(Point2D.Double fp1, Point2D.Double fp2, LinkedList<Segment> segments, Polygon poly, Point2D lightPos) {
      int a = 0;
      int b = 0;
      int segIndex = 0;

      Point2D.Double n1 = new Point2D.Double();
      Point2D.Double n2 = new Point2D.Double();
      // These locals hide the fields of the same names, because the caller passes those fields in
      // as fp1 and fp2; writing the fields would move the tested endpoints.
      Point2D.Double wp1 = new Point2D.Double();
      Point2D.Double wp2 = new Point2D.Double();

      for (Segment segment : segments) {

         p3.setLocation(segment.peekStartPoint());
         p4.setLocation(segment.peekEndPoint());

         poly.localToWorldSpace(p3, wp1);
         poly.localToWorldSpace(p4, wp2);

         // Counted before the checks, so segIndex is already the list index of the following
         // segment when next is fetched.
         segIndex++;

         if (MathUtilities.areEqual(fp1, wp1)&&MathUtilities.areEqual(fp2, wp2)) {
            continue;
         }

         // Segments sharing an endpoint with the tested one are not checked for intersection
         if (MathUtilities.areEqual(wp1, fp1)||MathUtilities.areEqual(wp1, fp2)) {
            int sideSeg = MathUtilities.whichSideOfLine(fp1, fp2, wp2);

            if (1 == sideSeg||Polygon.Types.DOOR == poly.getType()||Polygon.Types.EDGE == poly.getType()) {
            }
            if ((-1 == sideSeg)&&(Polygon.Types.DOOR == poly.getType()||Polygon.Types.EDGE == poly.getType())) {
            }
            continue;
         } else if (MathUtilities.areEqual(wp2, fp1)||MathUtilities.areEqual(wp2, fp2)) {
            int sideSeg = MathUtilities.whichSideOfLine(fp1, fp2, wp1);

            if (1 == sideSeg||Polygon.Types.DOOR == poly.getType()||Polygon.Types.EDGE == poly.getType()) {
            }
            if ((1 == sideSeg)&&(Polygon.Types.DOOR == poly.getType()||Polygon.Types.EDGE == poly.getType())) {
            }
            continue;
         }

         // A result of 1 is taken as a crossing between this segment and the ray from the light to
         // an endpoint.
         a = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp1);
         b = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp2);

         if (a == 1&&b == 1) {
            return true;
         }

         Segment next = null;
         // Wraps to the first segment after the last, treating the segment list as a closed loop.
         if (segIndex < segments.size()) {
            next = segments.get(segIndex);
         } else {
            next = segments.getFirst();
         }

         n1.setLocation(next.peekStartPoint());
         n2.setLocation(next.peekEndPoint());

         poly.localToWorldSpace(n1, wp1);
         poly.localToWorldSpace(n2, wp2);

         if (a == 1) {
            b = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp2);
            if (b == 1) {
               return true;
            }
         }
         if (b == 1) {
            a = MathUtilities.lineIntersectsLine(wp1, wp2, lightPos, fp1);
            if (a == 1) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Runs as the DM: with no username, every visible light is considered.
    */
   public void compute(GenericMapModel model) {
      compute(model, Optional.empty());
   }

   /**
    * With a username, a visible light is kept when it is enabled or carried by a creature the user
    * owns or that is public. Without one, every visible light is kept, enabled or not. Kept lights
    * that are disabled are still skipped by the shadow pass, so their areas stay empty.
    */
   private static LinkedList<Light> filterLights(GenericMapModel map, Optional<String> optPCUsername) {
      LinkedList<Light> lights = new LinkedList<>();
      if (optPCUsername.isPresent()) {
         String pcUsername = optPCUsername.get();
         for (Light light : map.getLights()) {
            if (!light.isVisible()) {
               // Invisible lights are IGNORED, even by owning users
               continue;
            }
            if (light.isEnabled()||isLightOwned(light, pcUsername, map)) {
               // Users can see light if it is enabled, or if they own the creature/object which holds it
               lights.add(light);
            }
         }
      } else {
         // DM can see all visible lights
         for (Light light : map.getLights()) {
            if (light.isVisible()) {
               lights.add(light);
            }
         }
      }
      return lights;
   }

   /**
    * Calculate all casted shadows and light overlap shapes for a map.
    */
   public void compute(GenericMapModel map, Optional<String> optPCUsername) {
      // Each run starts a fresh identity map, so bundles from earlier runs are dropped and lights
      // are matched by reference.
      this._lightBundles = new IdentityHashMap<>();
      this._combinedVisibleArea = null;

      if (null != map) {
         this._polygons = map.getFOWPolygons();
         this._lights = filterLights(map, optPCUsername);
         for (Light light : this._lights) {
            this._lightBundles.put(light, new LightBundle(light));
         }
      } else {
         // A null map yields no lights and no polygons, so the overlap union comes out empty.
         this._polygons = new LinkedList<Polygon>();
         this._lights = new LinkedList<Light>();
      }

      computeCastedShadowObjectsByHalfAngle();
   }

   /**
    * True as soon as a creature the user owns, or a public one, matches the filter for this light.
    */
   private static boolean isLightOwned(Light light, String pcUsername, GenericMapModel map) {
      MobFilter filter = MobFilter.ownedLight(light);
      for (AbstractCreatureInPlay ctr : map.getCreatures()) {
         if (ctr.isOwnedByOrPublic(pcUsername) && filter.apply(ctr)) {
            return true;
         }
      }
      return false;
   }

   /*
    * These methods write their result into a Rectangle2D parameter.
    */

   public final void mapBoundsFromWorldToView(Rectangle2D bounds) {
      // Only the two diagonal corners are converted; setFrameFromDiagonal orders them, so a
      // mapping that flips an axis still yields positive width and height.
      this._p1.setLocation(bounds.getMinX(), bounds.getMinY());
      this._p2.setLocation(bounds.getMaxX(), bounds.getMaxY());

      Point2D.Double wp1 = this._map.mapFromWorldToView(this._p1);
      Point2D.Double wp2 = this._map.mapFromWorldToView(this._p2);

      bounds.setFrameFromDiagonal(wp1, wp2);
   }

   /**
    * Same conversion, but the result goes into viewBounds and bounds is left unchanged.
    */
   public final void mapBoundsFromWorldToView(Rectangle2D bounds, Rectangle2D viewBounds) {
      this._p1.setLocation(bounds.getMinX(), bounds.getMinY());
      this._p2.setLocation(bounds.getMaxX(), bounds.getMaxY());

      Point2D.Double wp1 = this._map.mapFromWorldToView(this._p1);
      Point2D.Double wp2 = this._map.mapFromWorldToView(this._p2);

      viewBounds.setFrameFromDiagonal(wp1, wp2);
   }

   /**
    * Returns the bundle's own Area, not a copy, so a caller that changes it changes the stored
    * result. Requires compute to have run; an unknown light is logged and gets a fresh empty Area.
    */
   public Area peekVisibleArea(Light light) {
      LightBundle bundle = this._lightBundles.get(light);
      if (null != bundle) {
         return bundle._visibleArea;
      }

      logger.error("Failed to peek bundle for Light: "+light);
      return new Area();
   }

   /**
    * Replaces the stored area; the argument is returned whether or not a bundle was found.
    */
   private Area pokeVisibleArea(Light light, Area area) {
      LightBundle bundle = this._lightBundles.get(light);
      if (null != bundle) {
         bundle._visibleArea = area;
      } else {
         logger.error("Failed to poke bundle for Light: "+light);
      }
      return area;
   }

   /**
    * Built once per compute as the union of every filtered light's area, then reused until compute
    * clears it; the same object is returned each time.
    */
   public Area peekCombinedVisibleArea() {
      if (null == this._combinedVisibleArea) {
         logger.debug("Calculating combined visible area");
         this._combinedVisibleArea = new Area();
         for (Light light : this._lights) {
            this._combinedVisibleArea.add(peekVisibleArea(light));
         }
      } else {
         logger.trace("Reusing combined visible area");
      }

      return this._combinedVisibleArea;
   }

   /**
    * Builds a caster on SpaceMap.Trivial with masks honored and computes it as the DM.
    */
   public static ShadowCaster computeTrivial(GenericMapModel map, ShadowRepair repair) {
      return computeTrivial(map, Optional.empty(), repair);
   }

   /**
    * Passes the DM map to the GenericMapModel overload with no username.
    */
   public static ShadowCaster computeTrivial(DMMapModel map, ShadowRepair repair) {
      return computeTrivial(map, Optional.empty(), repair);
   }

   /**
    * With a username present, lights are filtered for that player.
    */
   public static ShadowCaster computeTrivial(GenericMapModel map, Optional<String> optPCUsername, ShadowRepair repair) {
      ShadowCaster shadows = new ShadowCaster(new SpaceMap.Trivial(), repair);
      shadows.compute(map, optPCUsername);
      return shadows;
   }

}
