/*
 * Handles the fog-of-war mode that selects, moves, fuses, duplicates, deletes and retypes map
 * Regions. A left press either changes the selection under the cursor or starts a rubber-band box.
 * Each later drag either rebuilds the selection from that box or moves the selected Regions. The
 * release then clears the box and the per-gesture flags. Key strokes are checked in a fixed order
 * after the base mode has had its chance, and the console's buttons act on the instrument's shared
 * selection. The mouse handlers share the inherited fields _multiSelectBox and
 * _multiSelectDragInProgress with this class's forceMultiSelect flag, so a press must set them up
 * before drags read them.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

final class ManipulateMode extends ModeBase {
   /**
    * Suffix for the names of duplicated Regions. It goes up by one after each duplicate, whatever
    * the source Region, and nothing here resets it.
    */
   private int duplicateCount = 0;
   /**
    * Armed by the force-multiselect key. The next press then starts a rubber-band box even when it
    * lands on a Region, and leftRelease clears the flag again.
    */
   private boolean forceMultiSelect = false;

   ManipulateMode(MapInstrument_FogOfWar instrument) {
      super(instrument);
   }

   public void enter() {
   }

   protected String defineAdditionalDetail() {
      return "Full control over the size, shape, and other properties of selected Regions.";
   }

   protected void finishShowDropbarMessage(HTMLBuilder builder) {
      builder.ulOn();
      builder.li().append("<b><font color=#F7FE2E>E</font></b> - Enter Edit Mode.");
      builder.li().append("<b><font color=#F7FE2E>R</font></b> - Enter Rotate Mode.");
      builder.li().append("<b><font color=#F7FE2E>S</font></b> - Enter Scale Mode.");
      builder.li().append("<b><font color=#F7FE2E>F</font></b> - Fuse two templates together that intersect and will <i>not</i> result in any holes.");
      builder.li().append("<b><font color=#F7FE2E>L</font></b> - Toggle the <b>Lock</b> attribute on the selected Regions.");
      builder.li().append("<b><font color=#F7FE2E>V</font></b> - Toggle the <b>Visibility</b> attribute on the selected Regions.");
      builder.li().append("<b><font color=#F7FE2E>D</font></b> - Duplicate selected Region. Only duplicates the first Region in a selection set.");
      // On a Mac the label shows the Delete hotkey's own key character; on other platforms it
      // reads "Del".
      String ksName = MacHandler.isMac() ? Character.toString(HotKeys.ksDELETE.getKeyChar()) : "Del";
      builder.li().append("<b><font color=#F7FE2E>" + ksName + "</font></b> - Delete selected Regions.");
      builder.ulOff();
      builder.ulOn();
      builder.li().append("<b><font color=#F7FE2E>Shift+Click</font></b> - Combine selection.");
      builder.li().append("<b><font color=#F7FE2E>Ctrl+Click</font></b> - Cycle selection.");
      builder.li().append("<b><font color=#F7FE2E>Shift+Drag</font></b> - Drag multiple selection. Start your drag over a Region.");
      builder.li().append("<b><font color=#F7FE2E>Tab</font></b> - Toggle snap to grid.");
      builder.ulOff();
      builder.ulOn();
      builder.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Visibility Mode.");
      builder.ulOff();
   }

   public void leftPress(MouseEvent mors) {
      super.leftPress(mors);
      this.handlePress(mors);
      this.repaintInstrument();
   }

   private void handlePress(MouseEvent mors) {
      // The first hit is the Region that plain clicks act on; a Ctrl+Click cycle uses the first
      // two hits.
      List<Polygon> hits = this.findPolygons(mors.getX(), mors.getY(), _fullSpatialCheck);
      Polygon primary = hits.isEmpty() ? null : hits.get(0);
      // A press on empty space, or any press while forced multi-select is armed, goes to the else
      // branch and starts a rubber band.
      if (primary != null && !this.forceMultiSelect) {
         boolean shiftDown = mors.isShiftDown();
         // Ctrl+Click only cycles when at least two Regions lie under the cursor; with one hit it
         // behaves as a normal click.
         if (mors.isControlDown() && hits.size() >= 2) {
            this.cycleSelection(hits, shiftDown);
         } else {
            boolean inSet = this._instrument.selectionContains(primary);
            // A plain click on a Region that is already selected keeps the whole selection, so a
            // following drag moves all of it. A Shift+Click on a selected Region changes nothing.
            if (inSet && !shiftDown) {
               this._multiSelectDragInProgress = false;
            } else {
               if (!inSet) {
                  if (shiftDown) {
                     this._instrument.addPolygonToSelection(primary);
                  } else {
                     this._instrument.clearSelection();
                     this._instrument.addPolygonToSelection(primary);
                  }
               }

            }
         }
      } else {
         this._instrument.clearSelection();
         this._multiSelectBox = new Rectangle2D.Float();
         // The box starts with zero size at the cursor; handleDrag stretches it from the press
         // point on each drag.
         this._multiSelectBox.setFrameFromDiagonal(this._mouseAt, this._mouseAt);
         this._multiSelectDragInProgress = true;
         this.repaintInstrument();
      }
   }

   /**
    * Moves the first hit to the end of the map's Region list and selects the second hit. Without
    * Shift the selection becomes just that Region. With Shift, a one-item selection gains it, and
    * a larger selection has its last item replaced by it. Example: selection [A,B] and hits [C,D]
    * give selection [A,D], with C moved to the end of the list. With Shift and an empty selection
    * nothing is added.
    */
   private void cycleSelection(List<Polygon> hits, boolean shiftDown) {
      // Fewer than two hits leaves the list and the selection unchanged.
      if (hits.size() < 2) {
      } else {
         Polygon primary = hits.get(0);
         Polygon secondary = hits.get(1);
         LinkedList<Polygon> polys = this.accessMapView().accessMap().getFOWPolygons();
         boolean removed = polys.remove(primary);
         // If the first hit is not in the map list, the error is logged and the Region is not
         // appended. The selection change below still happens.
         if (removed) {
            polys.add(primary);
         } else {
            LoggingManager.severe(ManipulateMode.class, "Failed to remove first hit");
         }

         if (!shiftDown) {
            this._instrument.clearSelection();
            this._instrument.addPolygonToSelection(secondary);
         } else {
            LinkedList<Polygon> selection = this._instrument.accessSelection().accessPolygons();
            if (selection.size() == 1) {
               this._instrument.addPolygonToSelection(secondary);
            } else if (selection.size() > 1) {
               selection.removeLast();
               this._instrument.addPolygonToSelection(secondary);
            }
         }

         this.repaintMapView();
      }
   }

   public void leftRelease(MouseEvent mors) {
      super.leftRelease(mors);
      if (!this._draggedOccurred && !this._multiSelectDragInProgress && !this.forceMultiSelect) {
         this._draggedOccurred = false;
      }

      // These resets run on every release, so each press-drag-release gesture starts with no box,
      // no forced multi-select and no Ctrl snapping.
      this._multiSelectDragInProgress = false;
      this.forceMultiSelect = false;
      this._controlSnapping = false;
      this._multiSelectBox = null;
   }

   public void mouseWheel(MouseWheelEvent wors) {
      // The selection bounds are recalculated before the base class handles the wheel event.
      this.recalcSelectionBounds();
      this.repaintInstrument();
      super.mouseWheel(wors);
   }

   public void mouseDrag(MouseEvent mors) {
      super.mouseDrag(mors);
      this.handleDrag(mors);
      this.repaintMapView();
   }

   /**
    * Rubber-band selection is rebuilt from scratch on every drag event, once handlePress has
    * created _multiSelectBox; without it the selection is dragged.
    */
   private void handleDrag(MouseEvent mors) {
      // A multi-Region or empty selection, or an active rubber band, goes to the first branch.
      // Exactly one selected Region with no rubber band is dragged on its own in the else branch.
      if (!this._instrument.isSinglePolygonSelected() || this._multiSelectDragInProgress || this.forceMultiSelect) {
         if (this._multiSelectBox != null && (this._multiSelectDragInProgress || this.forceMultiSelect)) {
            // The box runs from the press point to the current cursor, so dragging back shrinks
            // it.
            this._multiSelectBox.setFrameFromDiagonal(this._mousePressAt, mors.getPoint());
            LinkedList<Polygon> polys = this.accessMapView().accessMap().getFOWPolygons();
            // The selection is rebuilt from nothing on each event, so Regions that leave the box
            // are deselected again.
            this._instrument.clearSelection();
            Iterator polyIt = polys.iterator();

            while(polyIt.hasNext()) {
               Polygon poly = (Polygon)polyIt.next();
               Rectangle2D polyBounds = poly.getBoundsTransformed();
               // Regions are tested by their transformed bounding rectangles mapped into view
               // space, because the box is built from mouse coordinates. A Region whose bounds
               // touch the box is selected even if its outline does not.
               this._instrument.mapBoundsFromWorldToView(polyBounds);
               if (polyBounds.intersects(this._multiSelectBox) && !this._instrument.selectionContains(poly)) {
                  this._instrument.addPolygonToSelection(poly);
               }
            }

         } else {
            PolySelection selection = this._instrument.accessSelection();
            // dragPolygons gives the snapped offset. When no snap happened the selection moves by
            // the raw _delta instead, so the outline follows the Regions.
            java.awt.geom.Point2D.Double snapDelta = this.dragPolygons(selection.access(), selection.getLocation());
            if (!this._snapped) {
               selection.translateBy(this._delta);
            } else {
               selection.translateBy(snapDelta);
            }

         }
      } else {
         Polygon poly = this.getActivePolygon();
         // A Region with the translation lock set is not moved.
         if (poly != null && !poly.isTranslationLock()) {
            Rectangle2D size = poly.getBoundsTransformed();
            // The top-left corner of the Region's transformed bounds is the reference point handed
            // to dragPolygon.
            this._instrument._p1.setLocation(size.getMinX(), size.getMinY());
            // Holding Ctrl while dragging a single Region turns on snapping for this drag only.
            // draw also shows the snapping ring while this is on.
            if (mors.isControlDown()) {
               this._controlSnapping = true;
            } else {
               this._controlSnapping = false;
            }

            this.dragPolygon(poly, this._instrument._p1);
         }
      }
   }

   public void draw(Graphics2D g2) {
      // The transform, stroke and colour are saved so the ring, box and bounds drawing cannot leak
      // state into super.draw.
      AffineTransform atx = g2.getTransform();
      Stroke stroke = g2.getStroke();
      Color c = g2.getColor();
      if (this._instrument._snappingEnabled || this._controlSnapping) {
         this.drawSnappingRing(g2);
      }

      g2.setTransform(atx);
      g2.setStroke(stroke);
      this.accessMapView();
      // The box is drawn twice, dark with BOUNDS_STROKE and then light with BOUNDS_STROKE2, so it
      // stays visible on both light and dark map areas.
      if (this._multiSelectBox != null) {
         g2.setColor(this._darkColor);
         g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
         g2.draw(this._multiSelectBox);
         g2.setColor(this._lightColor);
         g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
         g2.draw(this._multiSelectBox);
      }

      // The combined outline is drawn only when the selection is not exactly one Region. The
      // positive width and height test skips it when the mapped bounds are empty.
      if (!this._instrument.isSinglePolygonSelected()) {
         Rectangle2D.Double worldBounds = this._instrument.accessSelection().getDraggableBounds();
         this._instrument.mapBoundsFromWorldToView(worldBounds, this._tempRect);
         if (this._tempRect.getWidth() > 0.0 && this._tempRect.getHeight() > 0.0) {
            this.drawBounds(g2, this._tempRect, this._darkColor, this._lightColor, (Point2D.Double)null);
         }
      }

      g2.setColor(c);
      g2.setStroke(stroke);
      super.draw(g2);
   }

   public boolean action(KeyStroke ks) {
      // The base mode sees every key first, and a true result stops handling here. Only the
      // force-multiselect, lock, visibility and delete branches below return their own result. The
      // other handled keys fall through to return false.
      if (super.action(ks)) {
         return true;
      } else if (ks.equals(HotKeys.ksEDIT_POLY)) {
         this.enterEditMode();
      } else if (ks.equals(HotKeys.ksTOGGLE_VISIBILITY_MODE)) {
         this.setMode(this._instrument.getVisibilityMode());
      } else {
         if (ks.equals(HotKeys.ksFORCE_MULTISELECT)) {
            // This key only arms the flag; the next press and drag use it.
            this.forceMultiSelect = true;
            return true;
         }

         if (ks.equals(HotKeys.ksFUSE_POLYGON)) {
            this.fuseSelected();
         } else {
            if (ks.equals(HotKeys.ksTOGGLE_LOCK)) {
               // Each Region's lock is flipped on its own rather than set to one value. Example: a
               // locked Region and a free Region swap states.
               Iterator lockIt = this._instrument.accessSelection().access().iterator();

               while(lockIt.hasNext()) {
                  Polygon poly = (Polygon)lockIt.next();
                  poly.setTranslationLock(!poly.isTranslationLock());
               }

               this.repaintInstrument();
               this.repaintMapView();
               // The console is told the map changed so the change is recorded with the map.
               this._instrument._console.recognizeMapChanged(this.accessMapView());
               return true;
            }

            if (ks.equals(HotKeys.ksTOGGLE_VISIBILITY)) {
               Iterator visibilityIt = this._instrument.accessSelection().access().iterator();

               while(visibilityIt.hasNext()) {
                  Polygon poly = (Polygon)visibilityIt.next();
                  poly.setVisible(!poly.isVisible());
               }

               this.repaintInstrument();
               this.repaintMapView();
               this._instrument._console.recognizeMapChanged(this.accessMapView());
               return true;
            }

            // The unit-extend key does nothing in this mode and falls through to return false.
            if (!ks.equals(HotKeys.ksTOGGLE_UNIT_EXTEND)) {
               if (ks.equals(HotKeys.ksDUPLICATE)) {
                  // Only the active Region is duplicated, even when several are selected.
                  if (this.getActivePolygon() != null) {
                     Polygon oldPoly = this.getActivePolygon();
                     Polygon duplicate = this.createDeepClone(oldPoly);
                     Point2D position = oldPoly.getTranslation();
                     // The copy is offset by 0.25 on both axes. Example: a translation of (10, 4)
                     // puts the copy at (10.25, 4.25).
                     duplicate.translateTo(position.getX() + (double)0.25F, position.getY() + (double)0.25F);
                     // Example: a source named "Wall" with the counter at 3 gives "Wall_3", and
                     // the next duplicate of any Region gets suffix 4.
                     duplicate.setName(oldPoly.getName() + "_" + this.duplicateCount);
                     ++this.duplicateCount;
                     GenericMapView view = this.accessMapView();
                     DMMapModel map = (DMMapModel)view.accessMap();
                     // The copy goes to the front of the map list, then the negative space is
                     // rebuilt before the copy becomes the active Region.
                     map.getFOWPolygons().addFirst(duplicate);
                     map.resetNegativeSpace();
                     this.setActivePolygon(duplicate);
                     this._instrument._console.recognizeMapChanged(view);
                     this.repaintMapView();
                     this._instrument._console.refresh();
                  }
               } else {
                  if (ks.equals(HotKeys.ksDELETE)) {
                     return this.deleteSelected();
                  }

                  if (ks.equals(HotKeys.ksTOGGLE_SCALE)) {
                     // Scale and Rotate work on a single Region, so a multi-selection is cut down
                     // to its first Region before switching.
                     if (this._instrument.isMoreThanOnePolygonSelected()) {
                        this._instrument.reduceSelectionToFirst();
                     }

                     this.setMode(this._instrument.getScaleMode());
                  } else if (ks.equals(HotKeys.ksTOGGLE_ROTATION)) {
                     if (this._instrument.isMoreThanOnePolygonSelected()) {
                        this._instrument.reduceSelectionToFirst();
                     }

                     this.setMode(this._instrument.getRotateMode());
                  } else if (ks.equals(HotKeys.ksTOGGLE_MODE)) {
                     this.setMode(this._instrument.getPaintMode());
                  } else {
                     Iterator polyIt;
                     Polygon poly;
                     // Each Region steps from its own type: OCCLUDER to BLOCKER to
                     // OCCLUDER_BLOCKER to NEITHER, then back to OCCLUDER. NEITHER and any other
                     // type become OCCLUDER.
                     if (ks.equals(HotKeys.ksPOLYGON_TYPE_CYCLE)) {
                        polyIt = this._instrument.accessSelection().access().iterator();

                        while(polyIt.hasNext()) {
                           poly = (Polygon)polyIt.next();
                           if (poly.getType() == Polygon.Types.POLYGON_OCCLUDER) {
                              poly.setType(Polygon.Types.POLYGON_BLOCKER);
                              System.out.println("changed to POLYGON_BLOCKER");
                           } else if (poly.getType() == Polygon.Types.POLYGON_BLOCKER) {
                              poly.setType(Polygon.Types.POLYGON_OCCLUDER_BLOCKER);
                              System.out.println("changed to POLYGON_OCCLUDER_BLOCKER");
                           } else if (poly.getType() == Polygon.Types.POLYGON_OCCLUDER_BLOCKER) {
                              poly.setType(Polygon.Types.POLYGON_NEITHER);
                              System.out.println("changed to POLYGON_NEITHER");
                           } else {
                              poly.setType(Polygon.Types.POLYGON_OCCLUDER);
                              System.out.println("changed to POLYGON_OCCLUDER");
                           }
                        }

                        this.repaintMapView();
                     } else if (ks.equals(HotKeys.ksPOLYGON_CHANGE_ORIENTATION)) {
                        PolySelection selection = this._instrument.accessSelection();
                        polyIt = selection.access().iterator();

                        while(polyIt.hasNext()) {
                           poly = (Polygon)polyIt.next();
                           // A counter-clockwise outline gets inward normals; any other outline
                           // gets outward normals.
                           if (MathUtilities.isCCW(poly)) {
                              poly.setNormalsInward();
                           } else {
                              poly.setNormalsOutward();
                           }

                           if (MathUtilities.isCCW(poly)) {
                           }
                        }

                        this.repaintMapView();
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Runs passes until one fuses nothing. Each pass fuses the first pair that will fuse, puts the
    * result in place of both in the selection and the map list, and starts over. Example:
    * overlapping A, B, C fuse A+B in pass one, AB+C in pass two, and pass three stops the loop.
    * With fewer than two selected nothing happens, and the console is not told of any change.
    */
   private void fuseSelected() {
      if (this._instrument.isMoreThanOnePolygonSelected()) {
         int again = 0;

         do {
            boolean didAnything = false;
            Object fusedTile0 = null;
            Object fusedTile1 = null;
            Object fused = null;
            // Records pairs already tried in this pass, so (B,A) is not retried after (A,B)
            // failed.
            VisitedCollection visitedList = new VisitedCollection();
            List<Polygon> selection = this._instrument.accessSelection().access();
            Iterator outerIt = selection.iterator();

            while(outerIt.hasNext()) {
               Polygon tile0 = (Polygon)outerIt.next();
               Iterator innerIt = selection.iterator();

               while(innerIt.hasNext()) {
                  Polygon tile1 = (Polygon)innerIt.next();
                  // The equals check keeps a Region from being paired with itself.
                  if (!tile0.equals(tile1) && !visitedList.visited(tile0, tile1)) {
                     visitedList.add(tile0, tile1);
                     fused = this.fusePolygons(tile0, tile1);
                     if (fused != null) {
                        fusedTile0 = tile0;
                        fusedTile1 = tile1;
                        didAnything = true;
                        break;
                     }

                     // Each failed pair is logged, so one pass can log many times before a pair
                     // fuses.
                     LoggingManager.info(ManipulateMode.class, "Could not fuse combination.");
                  }
               }

               // Both loops end at the first success. The selection and map list change only after
               // the iterators are done.
               if (didAnything) {
                  break;
               }
            }

            if (didAnything) {
               this._instrument.removePolygonFromSelection((Polygon)fusedTile0);
               this._instrument.removePolygonFromSelection((Polygon)fusedTile1);
               this._instrument.addPolygonToSelection((Polygon)fused);
               DMMapModel map = (DMMapModel)this.accessMapView().accessMap();
               LinkedList<Polygon> allRegions = map.getFOWPolygons();
               allRegions.remove(fusedTile0);
               allRegions.remove(fusedTile1);
               // The fused Region goes to the end of the map list, and the negative space is
               // rebuilt from the new list.
               allRegions.add((Polygon)fused);
               map.resetNegativeSpace();
            }

            visitedList.reset();
            // Another pass runs only if this one fused something.
            again = didAnything ? 1 : 0;
         } while(again != 0);

         this._instrument._console.recognizeMapChanged(this.accessMapView());
         this.repaintMapView();
      }
   }

   /**
    * Both Regions become world-space outlines, and their Areas are joined into one union. When the
    * union is a single closed outline, it is rebuilt in tile0's local space with tile0's position.
    * Otherwise the method returns null, so disjoint Regions and unions with holes are refused.
    * Names and groups are kept when they match and are joined with "+" when they differ: "Door"
    * and "Wall" give "Door+Wall". The result is locked if either input was locked and visible if
    * either was visible.
    */
   private Polygon fusePolygons(Polygon tile0, Polygon tile1) {
      GeneralPath tile0Path = new GeneralPath();
      this.convertToWorldShape(tile0, tile0Path);
      Area tile0Area = new Area(tile0Path);
      GeneralPath tile1Path = new GeneralPath();
      this.convertToWorldShape(tile1, tile1Path);
      Area tile1Area = new Area(tile1Path);
      tile0Area.add(tile1Area);
      Polygon ret = null;
      if (!this.hasMultipleSubpaths(tile0Area)) {
         ret = Polygon.instance();
         this.copyShapeIntoPolygon(tile0Area, ret, tile0);
         String tile0Name = tile0.getName();
         String tile1Name = tile1.getName();
         ret.setName(tile0Name.equals(tile1Name) ? tile0Name : tile0Name + "+" + tile1Name);
         String tile0Group = tile0.getGroup();
         String tile1Group = tile1.getGroup();
         ret.setGroup(tile0Group.equals(tile1Group) ? tile0Group : tile0Group + "+" + tile1Group);
         ret.setPosition(tile0.getPosition());
         ret.setTranslationLock(tile0.isTranslationLock() || tile1.isTranslationLock());
         ret.setVisible(tile0.isVisible() || tile1.isVisible());
         ret.setAutoGen(false);
      }

      return ret;
   }

   /**
    * Counts SEG_CLOSE segments and stops at the second one. A union with more than
    * one closed subpath means the pieces don't touch or the result has a hole, so the fuse is
    * refused.
    */
   private boolean hasMultipleSubpaths(Area shape) {
      PathIterator pit = shape.getPathIterator((AffineTransform)null);
      double[] tempcoords = new double[6];
      int moves = 0;

      while(!pit.isDone()) {
         int seg = pit.currentSegment(tempcoords);
         if (seg == PathIterator.SEG_CLOSE) {
            ++moves;
            if (moves > 1) {
               return true;
            }
         }

         pit.next();
      }

      // An empty area, or one with a single SEG_CLOSE, counts as one subpath.
      return false;
   }

   /**
    * Only SEG_MOVETO and SEG_LINETO add knots, and SEG_CLOSE closes the outline. Curve
    * segments are skipped. Each point goes from world space into the source's local space before
    * it is added.
    */
   private void copyShapeIntoPolygon(Area shape, Polygon destination, Polygon source) {
      PathIterator pit = shape.getPathIterator((AffineTransform)null);
      double[] tempcoords = new double[6];
      Knot.Provider knotProvider = (Knot.Provider)this.accessMapView().accessMap();

      while(!pit.isDone()) {
         // A fresh six-slot array is filled for each segment, the largest count that
         // currentSegment writes.
         double[] coords = new double[6];
         int segType = pit.currentSegment(coords);
         if (segType == PathIterator.SEG_LINETO) {
            // _mp1 and _mp2 are scratch points from the base mode that are reused for every knot.
            this._mp1.setLocation(coords[0], coords[1]);
            source.worldToLocalSpace(this._mp1, this._mp2);
            destination.addKnot(this._mp2.x, this._mp2.y, knotProvider);
         } else if (segType == PathIterator.SEG_MOVETO) {
            this._mp1.setLocation(coords[0], coords[1]);
            source.worldToLocalSpace(this._mp1, this._mp2);
            destination.addKnot(this._mp2.x, this._mp2.y, knotProvider);
         } else if (segType == PathIterator.SEG_CLOSE) {
            destination.close();
         }

         pit.next();
      }

      // These steps run once, after all knots are in place: bounds first, then the anchor is
      // centred, then the normals are computed.
      destination.calcBounds();
      destination.centerAnchor();
      destination.calcNormals();
   }

   public String getName() {
      return "Manipulate";
   }

   public JComponent buildConsole() {
      return new Console();
   }

   /**
    * Centres the map on the selected Region only when exactly one is selected; otherwise the click
    * does nothing.
    */
   private class DemandAction extends AbstractAction {
      private DemandAction() {
         super("Demand");
         this.putValue("ShortDescription", "Center the Map over the selected Region");
      }

      public void actionPerformed(ActionEvent ev) {
         List<Polygon> selection = ManipulateMode.this._instrument.accessSelection().access();
         if (selection.size() == 1) {
            ManipulateMode.this.accessMapView().demandFoWPolygon(selection.get(0));
         }

      }
   }

   private class SetModeAction extends AbstractAction {
      private final ModeBase mode;

      /**
       * The button starts disabled; the selection listener in buildEditArea enables it only while
       * exactly one Region is selected.
       */
      private SetModeAction(ModeBase mode) {
         String name = mode.getName();
         this.putValue("Name", name);
         this.putValue("ShortDescription", "Toggle " + name + " Mode");
         this.setEnabled(false);
         this.mode = mode;
      }

      public void actionPerformed(ActionEvent ev) {
         ManipulateMode.this._instrument.setMode(this.mode);
      }
   }

   private class DeletePolygonsAction extends SelectedPolygonsAction {
      private DeletePolygonsAction() {
         super("Delete");
      }

      /**
       * The list passed in is ignored; deleteSelected reads the instrument's selection itself.
       */
      protected void perform(List<Polygon> selection) {
         ManipulateMode.this.deleteSelected();
      }
   }

   private class LockPolygonsAction extends SelectedPolygonsAction {
      private final boolean locked;

      private LockPolygonsAction(String name, boolean locked) {
         super(name);
         this.locked = locked;
      }

      /**
       * Sets every selected Region to the fixed lock value, so "Lock" and "Free" give the same
       * result on a mixed selection, unlike the L key's toggle.
       */
      protected void perform(List<Polygon> selection) {
         Iterator tileIt = selection.iterator();

         while(tileIt.hasNext()) {
            Polygon tile = (Polygon)tileIt.next();
            tile.setTranslationLock(this.locked);
         }

      }
   }

   private class Console extends JComponent {
      private Console() {
         // The mode buttons and the Region action buttons sit side by side in a FlowLayout.
         this.setLayout(new FlowLayout());
         this.add(this.buildEditArea());
         this.add(this.buildPolygonActions());
      }

      private JComponent buildEditArea() {
         // Gives one button each for Edit, Scale and Rotate, then a gap, then the Demand button.
         ModeBase[] tempModes = new ModeBase[]{ManipulateMode.this._instrument.getEditMode(), ManipulateMode.this._instrument.getScaleMode(), ManipulateMode.this._instrument.getRotateMode()};
         final JComponent area = LAF.Area.clear(new FlowLayout());
         ModeBase[] modes = tempModes;
         int modeCount = tempModes.length;

         for(int i = 0; i < modeCount; ++i) {
            ModeBase mode = modes[i];
            area.add(LAF.Button.common(new SetModeAction(mode)));
         }

         area.add(Box.createHorizontalStrut(6));
         area.add(LAF.Button.common(new DemandAction()));
         // Buttons in this area only apply when exactly one Region is selected
         ManipulateMode.this._instrument.accessSelection().addChangeListener(new PolySelection.Listener() {
            public void updated(List<Polygon> polygons) {
               // Every button in this area, Demand included, follows the one-Region rule.
               boolean active = polygons.size() == 1;
               Component[] components = area.getComponents();
               int componentCount = components.length;

               for(int i = 0; i < componentCount; ++i) {
                  Component c = components[i];
                  c.setEnabled(active);
               }

            }
         });
         return area;
      }

      private JComponent buildPolygonActions() {
         // Each null entry becomes a 6-pixel gap that separates the button groups.
         Action[] actions = new Action[]{ManipulateMode.this.new VisibilityPolygonsAction("Show", false), ManipulateMode.this.new VisibilityPolygonsAction("Hide", true), null, new LockPolygonsAction("Lock", true), new LockPolygonsAction("Free", false), null, new DeletePolygonsAction()};
         JComponent area = LAF.Area.clear(new FlowLayout());
         Action[] allActions = actions;
         int actionCount = actions.length;

         for(int i = 0; i < actionCount; ++i) {
            Action action = allActions[i];
            area.add(null != action ? LAF.Button.common(action) : Box.createHorizontalStrut(6));
         }

         ManipulateMode.this._instrument.accessSelection().addChangeListener(new PolySelectionChanger(area));
         return area;
      }
   }

   /**
    * Holds one tried pair for the fuse search; the order of the two Regions does not matter to
    * VisitedCollection.visited.
    */
   private final class VisitedPair {
      public Polygon _p1 = null;
      public Polygon _p2 = null;

      public VisitedPair(Polygon p1, Polygon p2) {
         this._p1 = p1;
         this._p2 = p2;
      }
   }

   private final class VisitedCollection {
      private final LinkedList<VisitedPair> visitedPairs;

      private VisitedCollection() {
         this.visitedPairs = new LinkedList();
      }

      public void add(Polygon tile0, Polygon tile1) {
         this.visitedPairs.add(ManipulateMode.this.new VisitedPair(tile0, tile1));
      }

      public boolean visited(Polygon tile0, Polygon tile1) {
         boolean visited = false;
         Iterator pairIt = this.visitedPairs.iterator();

         while(pairIt.hasNext()) {
            VisitedPair vp = (VisitedPair)pairIt.next();
            // Pairs match by reference and in either order, so (A,B) also covers (B,A).
            if (vp._p1 == tile0 && vp._p2 == tile1 || vp._p1 == tile1 && vp._p2 == tile0) {
               visited = true;
               break;
            }
         }

         return visited;
      }

      public void reset() {
         this.visitedPairs.clear();
      }
   }
}
