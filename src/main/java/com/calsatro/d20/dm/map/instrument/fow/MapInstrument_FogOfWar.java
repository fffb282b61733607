/*
 * Provides the Fog of War map tool, which lets the DM create, select and reshape the fog polygons
 * on the map view. Mouse, wheel, key-trigger and popup-menu input is all forwarded to one current
 * mode object, and that mode does the editing. The instrument owns the state the modes share: the
 * polygon selection, the snapping flags, scratch points, dashed strokes and the drop bar. Each
 * mode is built lazily, at most once, and setMode swaps modes by exiting the old one, updating the
 * drop bar and console, then entering the new one. Bulk deletions edit the model's polygon list
 * directly, then reset negative space, clear the selection, repaint and refresh the console.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.KeyTriggerBinder;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_ExpandingMessage;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.ToggleFogOfWarArea;
import com.calsatro.lf.HTMLBuilder;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Every keyboard trigger and popup-menu item ends in _mode.action with a HotKeys stroke, so the
 * current mode alone decides what a command means.
 */
public final class MapInstrument_FogOfWar extends MapInstrument_Default {
   /**
    * Package-private, like several fields below, so other classes in this package can read them
    * directly.
    */
   final DM _dm;
   final Console_FogOfWar _console;
   private final DropBar _dropBar;
   /**
    * The first polygon in this selection is what getActivePolygon reports as the active polygon.
    */
   final PolySelection _polySelection = new PolySelection();
   /**
    * Set on a right press and cleared on a right release that did not follow a drag. Together with
    * _mouseDragged, it tells a right click apart from the end of a right drag.
    */
   private boolean _rightButtonDown = false;
   boolean _mouseDragged = false;
   /**
    * Grid snapping starts off and knot snapping starts on. Each setter below repaints only the
    * instrument layer.
    */
   boolean _snappingEnabled = false;
   private boolean _knotSnappingEnabled = true;
   /**
    * These are shared scratch points, and both mapBoundsFromWorldToView overloads overwrite _p1
    * and _p2. A caller must not expect values it stored in them to survive such a call.
    */
   final Point2D.Double _p1 = new Point2D.Double(), _p2 = new Point2D.Double(), _p3 = new Point2D.Double();
   /**
    * Both bounds strokes use this pattern, 10 units on and 10 off.
    */
   private static final float[] DASH_PATTERN = new float[]{10.0F, 10.0F, 10.0F, 10.0F};
   /**
    * Butt caps and mitred joins, with a miter limit of 10 and phase 0. The four-entry pattern is
    * just 10 on, 10 off, repeated.
    */
   static final BasicStroke BOUNDS_STROKE = new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F, DASH_PATTERN, 0.0F);
   /**
    * Assigned in the static block at the end of the class. It is twice as wide, with a dash phase
    * of 10, so along the same path its dashes fall in the gaps of BOUNDS_STROKE.
    */
   static final BasicStroke BOUNDS_STROKE2;
   /**
    * Reset to 0 by initialize. This class never gives it any other value.
    */
   int _pixelsPerCell = 0;
   private final KeyTriggerBinder _keyTriggerBinder;
   /**
    * Each mode field stays null until its getter first runs. From then on the same instance is
    * reused, so any state a mode keeps carries over between switches.
    */
   private ModeBase _manipulateMode = null;
   private ModeBase _rotateMode = null;
   private ModeBase _scaleMode = null;
   private EditMode _editMode = null;
   private ModeBase _paintMode = null;
   private ModeBase _drawMode = null;
   private ModeBase _unitExtendMode = null;
   private ModeBase _visibilityMode = null;
   private ModeBase _easyMode = null;
   /**
    * This is the active mode, which receives all input and drawing. The constructor sets it before
    * the drop bar is built, because DropBar reads it for its body content.
    */
   private ModeBase _mode;
   public final FogOfWarActivityMonitor activityMonitor;
   /**
    * Set only by pokeExternallyBoundToggle. Both initialize and cancel call pokeSelected on it, so
    * it must be assigned before either runs.
    */
   private ToggleFogOfWarArea _externalToggle;

   /**
    * The order of these steps matters. Triggers are registered first. The starting mode comes from
    * the "easyFOW" preference, and is easy mode or visibility mode. The drop bar is built once a
    * mode exists, and only then is the mode entered. The activity monitor is created last.
    */
   public MapInstrument_FogOfWar(DM dm, Console_FogOfWar console) {
      super(dm.accessMapView());
      this._dm = dm;
      this._console = console;
      this._keyTriggerBinder = new KeyTriggerBinder();
      this.registerTriggers();
      if (dm.accessPreferences().accessBoolean("easyFOW")) {
         this._mode = this.getEasyMode();
      } else {
         this._mode = this.getVisibilityMode();
      }

      this._dropBar = new DropBar(dm, this);
      this._mode.enter();
      this.activityMonitor = new FogOfWarActivityMonitor(dm);
   }

   public KeyTriggerBinder getBinderKeyTriggers() {
      return this._keyTriggerBinder;
   }

   public String getName() {
      return "Fog of War";
   }

   /**
    * Runs each time the tool is activated. Rotate, scale and edit modes are not carried over into
    * a new activation: they fall back to manipulate mode. The drop bar text is then reloaded from
    * whichever mode is current.
    */
   public void initialize() {
      super.initialize();
      if (this._mode instanceof RotateMode || this._mode instanceof ScaleMode || this._mode instanceof EditMode) {
         this.setMode(this.getManipulateMode());
      }

      // This has to follow the possible mode switch, so that the messages belong to the mode that
      // is actually active.
      this.setDropbarMessage(this._mode.getShowDropbarMessage(), this._mode.getHideDropbarMessage());
      this._pixelsPerCell = 0;
      this._externalToggle.pokeSelected(true);
      this.accessMapView().setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
      this.repaintMapView();
   }

   /**
    * Links this tool to the external toggle control. initialize marks that control selected and
    * cancel marks it unselected.
    */
   public void pokeExternallyBoundToggle(ToggleFogOfWarArea toggle) {
      this._externalToggle = toggle;
   }

   /**
    * When the mode consumes the cancel, this returns false and changes nothing, so the tool stays
    * active. Otherwise the mode is exited, the view repaints, the toggle is unselected and the
    * call returns true. _mode itself is not replaced.
    */
   public boolean cancel() {
      if (this._mode.interceptCancel()) {
         return false;
      } else {
         this._mode.exit();
         this.repaintMapView();
         this._externalToggle.pokeSelected(false);
         return true;
      }
   }

   /**
    * Replaces the whole selection with polyList. When edit mode is active, that mode is exited
    * first. A list of exactly one polygon then goes through jumpEdit. Any other size, including an
    * empty list, is handed to manipulate mode through the mode's own setMode.
    */
   public void pokeSelectedPolygons(List<Polygon> polyList) {
      this.clearSelection();
      this._polySelection.addAll(polyList);
      if (this._mode instanceof EditMode) {
         this._mode.exit();
         if (polyList.size() == 1) {
            // After clearSelection and addAll, this is the first polygon of the new selection. It
            // is null only if the selection is still empty.
            Polygon peekFirst = this.getActivePolygon();
            if (null != peekFirst) {
               this.jumpEdit(peekFirst, polyList.get(0));
            }
         } else {
            this._mode.setMode(this.getManipulateMode());
         }
      }

      this.repaintInstrument();
   }

   /**
    * The mode switch comes first, so the old mode has already exited before clearSelection calls
    * clearSelectionBounds on the new mode.
    */
   public void setActivePolygon(Polygon poly) {
      this.setMode(this.getManipulateMode());
      this.clearSelection();
      this.addPolygonToSelection(poly);
   }

   /**
    * Same selection change as setActivePolygon but keeps the current mode. jumpEdit relies on this
    * so that edit mode stays active.
    */
   public void setActivePolygonNoModeSwitch(Polygon poly) {
      this.clearSelection();
      this.addPolygonToSelection(poly);
   }

   /**
    * Returns null when nothing is selected, so callers must handle a missing active polygon.
    */
   public Polygon getActivePolygon() {
      return this._polySelection.size() > 0 ? this._polySelection.getFirst() : null;
   }

   /**
    * Moves editing from poly to newOne. poly leaves edit state, newOne becomes the only selected
    * polygon, and then it enters edit state. The last step comes after the selection change,
    * because clearSelection calls exitEditMode on every polygon that was selected.
    */
   public void jumpEdit(Polygon poly, Polygon newOne) {
      poly.exitEditMode();
      this.setActivePolygonNoModeSwitch(newOne);
      newOne.enterEditMode();
      this.repaintMapView();
   }

   protected void leftPressedLogic(MouseEvent e) {
      this._mode.leftPress(e);
   }

   /**
    * A right press resets the drag flag, so a later release counts as a click unless a drag event
    * arrives in between.
    */
   protected void rightPressedLogic(MouseEvent e) {
      this._rightButtonDown = true;
      this._mouseDragged = false;
      this._mode.rightPress(e);
   }

   protected void leftReleasedLogic(MouseEvent e) {
      this._mode.leftRelease(e);
   }

   protected void rightReleasedLogic(MouseEvent e) {
      // A release that ends a drag is swallowed and does not open the popup.
      if (this._mouseDragged) {
         // _mouseDragged is cleared here and on a right press, and it is set by a drag with either button. In this
         // branch _rightButtonDown stays true, and neither the mode nor the superclass sees the
         // release.
         this._mouseDragged = false;
      } else {
         // The popup only opens when at least one polygon is selected. It is shown before the mode
         // and the superclass see the release.
         if (this._polySelection.size() > 0) {
            this.showPopupMenu((Component)e.getSource(), e.getX(), e.getY());
         }

         this._rightButtonDown = false;
         this._mode.rightRelease(e);
         super.rightReleasedLogic(e);
      }
   }

   protected void mouseMovedLogic(MouseEvent e) {
      this._mode.mouseMove(e);
   }

   /**
    * The mode handles the drag first. The flag is then set for either button, and the next right
    * release reads it to suppress the popup.
    */
   protected void mouseDraggedLogic(MouseEvent e) {
      this._mode.mouseDrag(e);
      this._mouseDragged = true;
      if (this._rightButtonDown) {
         return;
      }
   }

   /**
    * The mode sees the wheel event before the default instrument behaviour runs.
    */
   public void mouseWheelMoved(MouseWheelEvent e) {
      this._mode.mouseWheel(e);
      super.mouseWheelMoved(e);
   }

   /**
    * All drawing is delegated to the current mode. drawNotOver takes the same path, so both layers
    * get identical output.
    */
   public void draw(Graphics2D g, GenericMapView map) {
      this._mode.draw(g);
   }

   public void drawNotOver(Graphics2D g2, GenericMapView map) {
      this.draw(g2, map);
   }

   /**
    * Converts the world rectangle to view coordinates in place. setFrameFromDiagonal normalises
    * the corners, so the result has a non-negative width and height even if the view mapping flips
    * an axis. It overwrites the shared scratch points _p1 and _p2.
    */
   public void mapBoundsFromWorldToView(Rectangle2D bounds) {
      this._p1.setLocation(bounds.getMinX(), bounds.getMinY());
      this._p2.setLocation(bounds.getMaxX(), bounds.getMaxY());
      bounds.setFrameFromDiagonal(this.accessMapView().mapFromWorldToView(this._p1), this.accessMapView().mapFromWorldToView(this._p2));
   }

   /**
    * Same conversion, but the result goes into select and bounds is left unchanged. It also
    * overwrites _p1 and _p2.
    */
   public void mapBoundsFromWorldToView(Rectangle2D bounds, Rectangle2D select) {
      this._p1.setLocation(bounds.getMinX(), bounds.getMinY());
      this._p2.setLocation(bounds.getMaxX(), bounds.getMaxY());
      select.setFrameFromDiagonal(this.accessMapView().mapFromWorldToView(this._p1), this.accessMapView().mapFromWorldToView(this._p2));
   }

   /**
    * Builds the default drop bar text for selection, with a bullet list naming the E and S keys.
    * buildDropBar uses it, while setMode replaces it with the new mode's own messages.
    */
   private void setDefaultDropbarMessage() {
      HTMLBuilder sb = new HTMLBuilder();
      sb.append("Select by clicking on top of a Polygon").br();
      sb.append("or by dragging a recticle over multiple Polygons.");
      sb.ulOn();
      sb.li().append("E - Edit Mode");
      sb.li().append("S - Resize Mode");
      sb.ulOff();
      this.setDropbarMessage(sb.conclude(), "Select an existing Polygon or create a new one");
   }

   /**
    * The two strings are passed to the drop bar in this order, as its title and message.
    */
   void setDropbarMessage(String title, String message) {
      this._dropBar.assignMessage(title, message);
   }

   /**
    * Every selected polygon leaves edit state before the list is emptied. Only then does the
    * current mode drop its cached selection bounds, which would otherwise still outline polygons
    * that are no longer selected.
    */
   public void clearSelection() {
      for (Polygon poly : this._polySelection.access()) {
         poly.exitEditMode();
      }

      this._polySelection.clear();
      this._mode.clearSelectionBounds();
   }

   public PolySelection accessSelection() {
      return this._polySelection;
   }

   public boolean isNoneSelected() {
      return this._polySelection.isNoneSelected();
   }

   /**
    * The remaining selection methods are thin wrappers over PolySelection, so the selection rules
    * live in that class.
    */
   public void reduceSelectionToFirst() {
      this._polySelection.reduceSelectionToFirst();
   }

   public boolean isSinglePolygonSelected() {
      return this._polySelection.isSinglePolygonSelected();
   }

   public boolean isMoreThanOnePolygonSelected() {
      return this._polySelection.isMoreThanOnePolygonSelected();
   }

   public void addPolygonToSelection(Polygon poly) {
      this._polySelection.add(poly);
   }

   public void removePolygonFromSelection(Polygon poly) {
      this._polySelection.remove(poly);
   }

   public boolean selectionContains(Polygon poly) {
      return this._polySelection.contains(poly);
   }

   /**
    * Empties the model's polygon list in place, rather than replacing it, so anything holding that
    * list sees it empty. Negative space is reset once the polygons are gone, and the console
    * refreshes last so it shows the new state.
    */
   public void deleteAllPolygons() {
      DMMapModel map = (DMMapModel)this._dm.accessMapView().accessMap();
      map.getFOWPolygons().clear();
      map.resetNegativeSpace();
      this.clearSelection();
      this.repaintMapView();
      this._console.refresh();
   }

   public boolean deleteSelectedPolygons() {
      return this._mode.deleteSelected();
   }

   /**
    * Removal takes two passes. Calling polys.remove inside the for-each loop over polys would
    * throw ConcurrentModificationException. For example, with polygons A (auto), B and C (auto),
    * toRemove becomes [A, C] and polys ends as [B].
    */
   public void deleteAutoGenPolygons() {
      DMMapModel map = (DMMapModel)this._dm.accessMapView().accessMap();
      LinkedList<Polygon> polys = map.getFOWPolygons();
      LinkedList<Polygon> toRemove = new LinkedList();

      for (Polygon poly : polys) {
         if (poly.isAutoGen()) {
            toRemove.add(poly);
         }
      }

      for (Polygon poly : toRemove) {
         polys.remove(poly);
      }

      toRemove.clear();
      // After the polygon list changes, the same clean-up as deleteAllPolygons runs: reset
      // negative space, clear the selection, repaint, refresh the console.
      map.resetNegativeSpace();
      this.clearSelection();
      this.repaintMapView();
      this._console.refresh();
   }

   /**
    * A new menu and new actions are built on every call.
    */
   public JPopupMenu buildPopupMenu() {
      return (new Menu_Tools_FOW()).build();
   }

   /**
    * x and y are the mouse event's coordinates, so the menu opens at the cursor within the
    * component that sent the event.
    */
   private void showPopupMenu(Component source, int x, int y) {
      JPopupMenu menu = this.buildPopupMenu();
      menu.show(source, x, y);
   }

   /**
    * Repaints only the instrument overlay. Use repaintMapView when the fog polygons themselves
    * have changed.
    */
   public void repaintInstrument() {
      this.accessMapView().repaint_Instrument();
   }

   /**
    * Marks the view's floor-mask buffer dirty before repainting, so the fog layer is redrawn and
    * not reused from the buffer.
    */
   void repaintMapView() {
      DMMapView view = (DMMapView)this.accessMapView();
      view.makeBufferDirty_FloorMaskOnly();
      view.repaint();
   }

   /**
    * Resets the drop bar to the default selection message every time the drop bar is requested,
    * whatever mode is active.
    */
   public MapInstrumentDropBar_Abstract buildDropBar() {
      this.setDefaultDropbarMessage();
      return this._dropBar;
   }

   /**
    * The four plain keys (backspace, space, delete, tab) share one KeyStrokeTrigger class that
    * hands its own stroke back to the mode. Each other hotkey has its own trigger class, but every
    * trigger sends its stroke to _mode.action.
    */
   private void registerTriggers() {
      for (KeyStroke stroke : new KeyStroke[]{HotKeys.ksBACKSPACE, HotKeys.ksSPACE, HotKeys.ksDELETE, HotKeys.ksTAB}) {
         this._keyTriggerBinder.addTrigger(new KeyStrokeTrigger(stroke));
      }

      this._keyTriggerBinder.addTrigger(new EditTrigger());
      this._keyTriggerBinder.addTrigger(new SnappingTrigger());
      this._keyTriggerBinder.addTrigger(new ApplyTrigger());
      this._keyTriggerBinder.addTrigger(new DuplicateTrigger());
      this._keyTriggerBinder.addTrigger(new SplitSegmentTrigger());
      this._keyTriggerBinder.addTrigger(new DeleteSegmentTrigger());
      this._keyTriggerBinder.addTrigger(new SplitSegmentAtTrigger());
      this._keyTriggerBinder.addTrigger(new ExtendSegmentTrigger());
      this._keyTriggerBinder.addTrigger(new DeleteKnotTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleRotationTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleScaleTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleNormalLockTrigger());
      this._keyTriggerBinder.addTrigger(new TogglePaintTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleUnitExtendTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleVisibilityTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleLockTrigger());
      this._keyTriggerBinder.addTrigger(new SplitPolygonTrigger());
      this._keyTriggerBinder.addTrigger(new FusePolygonTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleKnotSnappingTrigger());
      this._keyTriggerBinder.addTrigger(new ToggleVisibilityModeTrigger());
      this._keyTriggerBinder.addTrigger(new ForceMultiSelectTrigger());
      this._keyTriggerBinder.addTrigger(new PolygonTypeTrigger());
      this._keyTriggerBinder.addTrigger(new PolygonChangeOrientationTrigger());
   }

   /**
    * Reports the key as consumed exactly when the binder's dispatch returns a non-null result.
    */
   public boolean interceptKeystroke(KeyEvent e) {
      return null != this._keyTriggerBinder.dispatch(e, true);
   }

   /**
    * The old mode always exits first, even when the same mode is requested again. In that case,
    * defineRedundantAssignmentMode on the current mode picks the mode to use, which turns a
    * repeated request into a toggle. The drop bar text and body update before enter, and the
    * console is told last.
    */
   public void setMode(ModeBase mode) {
      this._mode.exit();
      if (this._mode == mode) {
         mode = this._mode.defineRedundantAssignmentMode();
      }

      this._mode = mode;
      this.setDropbarMessage(this._mode.getShowDropbarMessage(), this._mode.getHideDropbarMessage());
      this._dropBar.updateBody();
      this._mode.enter();
      this._console.setMode(this._mode);
   }

   /**
    * Switches to a side mode temporarily with pause and resume, not exit and enter. The drop bar
    * and console are not updated.
    */
   public void setSideMode(ModeBase sideModer) {
      this._mode.pause();
      this._mode = sideModer;
      this._mode.resume();
   }

   /**
    * Each getter builds its mode the first time it is called, passing this instrument to it, and
    * then keeps returning the same object.
    */
   public ModeBase getManipulateMode() {
      if (null == this._manipulateMode) {
         this._manipulateMode = new ManipulateMode(this);
      }

      return this._manipulateMode;
   }

   public EditMode getEditMode() {
      if (null == this._editMode) {
         this._editMode = new EditMode(this);
      }

      return this._editMode;
   }

   public ModeBase getScaleMode() {
      if (null == this._scaleMode) {
         this._scaleMode = new ScaleMode(this);
      }

      return this._scaleMode;
   }

   public ModeBase getRotateMode() {
      if (null == this._rotateMode) {
         this._rotateMode = new RotateMode(this);
      }

      return this._rotateMode;
   }

   public ModeBase getPaintMode() {
      if (null == this._paintMode) {
         this._paintMode = new PaintMode(this);
      }

      return this._paintMode;
   }

   public ModeBase getDrawMode() {
      if (null == this._drawMode) {
         this._drawMode = new DrawMode(this);
      }

      return this._drawMode;
   }

   public ModeBase getUnitExtendMode() {
      if (null == this._unitExtendMode) {
         this._unitExtendMode = new UnitExtendMode(this);
      }

      return this._unitExtendMode;
   }

   public ModeBase getVisibilityMode() {
      if (null == this._visibilityMode) {
         this._visibilityMode = new VisibilityMode(this);
      }

      return this._visibilityMode;
   }

   /**
    * Unlike the other modes, EasyMode is also given the DM.
    */
   public ModeBase getEasyMode() {
      if (null == this._easyMode) {
         this._easyMode = new EasyMode(this._dm, this);
      }

      return this._easyMode;
   }

   public boolean peekSnapping() {
      return this._snappingEnabled;
   }

   /**
    * Only the instrument overlay repaints. The fog buffer is left untouched.
    */
   public void pokeSnapping(boolean value) {
      this._snappingEnabled = value;
      this.accessMapView().repaint_Instrument();
   }

   public void pokeKnotSnapping(boolean value) {
      this._knotSnappingEnabled = value;
      this.accessMapView().repaint_Instrument();
   }

   public boolean peekKnotSnapping() {
      return this._knotSnappingEnabled;
   }

   /**
    * Static check: false when the view has no map, otherwise true exactly when the map has at
    * least one fog polygon. The mouse event plays no part in the result.
    */
   public static boolean triggersFoW(GenericMapView view, MouseEvent ee) {
      DMMapModel map = (DMMapModel)view.accessMap();
      if (null == map) {
         return false;
      } else {
         LinkedList<Polygon> polys = map.getFOWPolygons();
         return !polys.isEmpty();
      }
   }

   /**
    * Registers this instrument with the DM's map console view.
    */
   public void assignSelf() {
      this._dm.accessMapConsoleView().assignInstrument(this);
   }

   public ModeBase peekMode() {
      return this._mode;
   }

   static {
      // Static initialisers run in source order, so DASH_PATTERN already holds its array by the
      // time this stroke is built.
      BOUNDS_STROKE2 = new BasicStroke(2.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F, DASH_PATTERN, 10.0F);
   }

   /**
    * Builds the right-click popup. Each item sends the same HotKeys stroke to _mode.action that
    * the matching key trigger sends, so the menu and the keyboard behave alike in every mode.
    */
   private final class Menu_Tools_FOW {
      private Menu_Tools_FOW() {
      }

      /**
       * Six single actions come first, then four submenus: Modes, Segment, Delete and Region.
       */
      private JPopupMenu build() {
         JPopupMenu menu = D20LF.Mn.popup();
         menu.add(D20LF.Mn.menuItem(new MenuToolSnapping()));
         menu.add(D20LF.Mn.menuItem(new MenuToolKnotSnapping()));
         menu.add(D20LF.Mn.menuItem(new MenuToolNormalLock()));
         menu.add(D20LF.Mn.menuItem(new MenuToolDuplicate()));
         menu.add(D20LF.Mn.menuItem(new MenuToolVisibility()));
         menu.add(D20LF.Mn.menuItem(new MenuToolLock()));
         menu.add((new MenuToolModes()).buildMenu());
         menu.add((new MenuToolSegments()).buildMenu());
         menu.add((new MenuToolDeletes()).buildMenu());
         menu.add((new MenuToolRegion()).buildMenu());
         return menu;
      }

      private class MenuToolRegion {
         private MenuToolRegion() {
         }

         public JMenu buildMenu() {
            JMenu menu = D20LF.Mn.menu("Region");
            menu.add(D20LF.Mn.menuItem(this.new ToolSplit()));
            menu.add(D20LF.Mn.menuItem(this.new ToolFuse()));
            return menu;
         }

         /**
          * Sends the same stroke as FusePolygonTrigger. Whether a fuse happens depends on the
          * current mode's action handling.
          */
         private class ToolFuse extends AbstractAction {
            private ToolFuse() {
               super("Fuse");
               this.putValue("ShortDescription", "Fuse Region between two edges.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('F'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksFUSE_POLYGON);
            }
         }

         /**
          * Sends the same stroke as SplitPolygonTrigger.
          */
         private class ToolSplit extends AbstractAction {
            private ToolSplit() {
               super("Split");
               this.putValue("ShortDescription", "Split Region along blue split line.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('I'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_POLYGON);
            }
         }
      }

      private class MenuToolDeletes {
         private MenuToolDeletes() {
         }

         public JMenu buildMenu() {
            JMenu menu = D20LF.Mn.menu("Delete");
            menu.add(D20LF.Mn.menuItem(this.new ToolDeletePolygon()));
            menu.add(D20LF.Mn.menuItem(this.new ToolDeleteKnot()));
            menu.add(D20LF.Mn.menuItem(this.new DeleteAutoGenAction()));
            return menu;
         }

         /**
          * Nothing is deleted unless the confirmation dialog returns true. After confirmation,
          * every polygon with isAutoGen set is removed through deleteAutoGenPolygons.
          */
         private class DeleteAutoGenAction extends AbstractAction {
            private DeleteAutoGenAction() {
               super("Only Auto-Gen (Flood)");
               this.putValue("ShortDescription", "Delete only auto-generated Regions, such as those created by Flood");
            }

            public void actionPerformed(ActionEvent e) {
               if (D20LF.Dlg.showConfirmation(MapInstrument_FogOfWar.this.accessMapView(), "Delete all auto-generated Regions?")) {
                  MapInstrument_FogOfWar.this.deleteAutoGenPolygons();
               }

            }
         }

         @Deprecated
         private class ToolDeleteAll extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolDeleteAll() {
               super("All templates");
               this.putValue("ShortDescription", "Delete all templates on the map.");
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this.deleteAllPolygons();
            }
         }

         private class ToolDeleteKnot extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolDeleteKnot() {
               super("Knot");
               this.putValue("ShortDescription", "Delete selected Knot");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('K'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDELETE_KNOT);
            }
         }

         /**
          * On a Mac the accelerator is the full ksDELETE stroke. On other platforms a key-typed
          * stroke is built from its key character.
          */
         private class ToolDeletePolygon extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolDeletePolygon() {
               super("Region");
               this.putValue("ShortDescription", "Delete selected Region");
               this.putValue("AcceleratorKey", MacHandler.isMac() ? HotKeys.ksDELETE : KeyStroke.getKeyStroke(HotKeys.ksDELETE.getKeyChar()));
            }

            /**
             * Deletion goes through the mode's action, not deleteSelectedPolygons, so the mode
             * decides what a delete affects.
             */
            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDELETE);
            }
         }
      }

      /**
       * Each Segment item sends a segment stroke. The mode resolves which segment is active and
       * where the cursor is.
       */
      private class MenuToolSegments {
         private MenuToolSegments() {
         }

         public JMenu buildMenu() {
            JMenu menu = D20LF.Mn.menu("Segment");
            menu.add(D20LF.Mn.menuItem(this.new ToolSplitSegment()));
            menu.add(D20LF.Mn.menuItem(this.new ToolSplitSegmentAt()));
            menu.add(D20LF.Mn.menuItem(this.new ToolDeleteSegment()));
            menu.add(D20LF.Mn.menuItem(this.new ToolExtendSegment()));
            return menu;
         }

         private class ToolExtendSegment extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolExtendSegment() {
               super("Extend");
               this.putValue("ShortDescription", "Extend active segment.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('X'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksEXTEND_SEGMENT);
            }
         }

         private class ToolDeleteSegment extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolDeleteSegment() {
               super("Delete");
               this.putValue("ShortDescription", "Delete active segment.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('C'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDELETE_SEGMENT);
            }
         }

         private class ToolSplitSegmentAt extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolSplitSegmentAt() {
               super("Split at");
               this.putValue("ShortDescription", "Split active segment at the cursor location.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('A'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_SEGMENT_AT);
            }
         }

         private class ToolSplitSegment extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolSplitSegment() {
               super("Split");
               this.putValue("ShortDescription", "Split active segment in the middle.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('T'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_SEGMENT);
            }
         }
      }

      /**
       * The mode items send toggle strokes. Whether a second use leaves the mode depends on the
       * mode's own action handling and on setMode.
       */
      private class MenuToolModes {
         private MenuToolModes() {
         }

         public JMenu buildMenu() {
            JMenu menu = D20LF.Mn.menu("Modes");
            menu.add(D20LF.Mn.menuItem(this.new ToolScaleMode()));
            menu.add(D20LF.Mn.menuItem(this.new ToolRotateMode()));
            menu.add(D20LF.Mn.menuItem(this.new ToolEditMode()));
            menu.add(D20LF.Mn.menuItem(this.new ToolPaintMode()));
            menu.add(D20LF.Mn.menuItem(this.new MenuToolToggleVisibilityMode()));
            return menu;
         }

         private class MenuToolToggleVisibilityMode extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private MenuToolToggleVisibilityMode() {
               super("Visibility Mode");
               this.putValue("ShortDescription", "Toggle visibility mode");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('B'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_VISIBILITY_MODE);
            }
         }

         private class ToolPaintMode extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolPaintMode() {
               super("Paint mode");
               this.putValue("ShortDescription", "Toggle into and out of Paint mode.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('H'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_MODE);
            }
         }

         private class ToolEditMode extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolEditMode() {
               super("Edit mode");
               this.putValue("ShortDescription", "Toggle into and out of Edit mode.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('E'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksEDIT_POLY);
            }
         }

         private class ToolRotateMode extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolRotateMode() {
               super("Rotate mode");
               this.putValue("ShortDescription", "Toggle into and out of Rotate mode.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('R'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_ROTATION);
            }
         }

         private class ToolScaleMode extends AbstractAction {
            private static final long serialVersionUID = 1L;

            private ToolScaleMode() {
               super("Scale mode");
               this.putValue("ShortDescription", "Toggle into and out of Scale mode.");
               this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('S'));
            }

            public void actionPerformed(ActionEvent e) {
               MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_SCALE);
            }
         }
      }

      /**
       * The items below act on the selection or on a setting, not on a mode switch. Like the
       * submenu items, they are forwarded to the current mode.
       */
      private class MenuToolNormalLock extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolNormalLock() {
            super("Toggle normal lock");
            this.putValue("ShortDescription", "Toggle normal locking on/off.");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('N'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksNORMAL_LOCK);
         }
      }

      private class MenuToolLock extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolLock() {
            super("Lock");
            this.putValue("ShortDescription", "Toggle Locking of selected polygon");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('L'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_LOCK);
         }
      }

      /**
       * Sends the snapping stroke to the mode, not to pokeSnapping, so the mode chooses how to
       * flip _snappingEnabled.
       */
      private class MenuToolSnapping extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolSnapping() {
            super("Toggle snapping");
            this.putValue("ShortDescription", "Toggle snapping on/off.");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('P'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSNAPPING_ENABLE);
         }
      }

      private class MenuToolKnotSnapping extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolKnotSnapping() {
            super("Toggle Knot snapping");
            this.putValue("ShortDescription", "Toggle Knot snapping on/off.");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('O'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_KNOTSNAPPING);
         }
      }

      private class MenuToolDuplicate extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolDuplicate() {
            super("Duplicate");
            this.putValue("ShortDescription", "Duplicate selected polygon");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('D'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDUPLICATE);
         }
      }

      private class MenuToolVisibility extends AbstractAction {
         private static final long serialVersionUID = 1L;

         private MenuToolVisibility() {
            super("Visibility");
            this.putValue("ShortDescription", "Toggle visibility of selected polygon");
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke('V'));
         }

         public void actionPerformed(ActionEvent e) {
            MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_VISIBILITY);
         }
      }
   }

   /**
    * The trigger classes from here to the end of the key triggers share one pattern. Each binds
    * one HotKeys stroke in its constructor and, when fired, passes that same stroke to the current
    * mode.
    */
   private class PolygonChangeOrientationTrigger extends AbstractKeyTrigger {
      private PolygonChangeOrientationTrigger() {
         super(HotKeys.ksPOLYGON_CHANGE_ORIENTATION);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksPOLYGON_CHANGE_ORIENTATION);
      }
   }

   private class PolygonTypeTrigger extends AbstractKeyTrigger {
      private PolygonTypeTrigger() {
         super(HotKeys.ksPOLYGON_TYPE_CYCLE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksPOLYGON_TYPE_CYCLE);
      }
   }

   private class ToggleVisibilityModeTrigger extends AbstractKeyTrigger {
      private ToggleVisibilityModeTrigger() {
         super(HotKeys.ksTOGGLE_VISIBILITY_MODE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_VISIBILITY_MODE);
      }
   }

   private class ToggleUnitExtendTrigger extends AbstractKeyTrigger {
      private ToggleUnitExtendTrigger() {
         super(HotKeys.ksTOGGLE_UNIT_EXTEND);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_UNIT_EXTEND);
      }
   }

   private class FusePolygonTrigger extends AbstractKeyTrigger {
      private FusePolygonTrigger() {
         super(HotKeys.ksFUSE_POLYGON);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksFUSE_POLYGON);
      }
   }

   private class SplitPolygonTrigger extends AbstractKeyTrigger {
      private SplitPolygonTrigger() {
         super(HotKeys.ksSPLIT_POLYGON);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_POLYGON);
      }
   }

   private class ToggleKnotSnappingTrigger extends AbstractKeyTrigger {
      private ToggleKnotSnappingTrigger() {
         super(HotKeys.ksTOGGLE_KNOTSNAPPING);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_KNOTSNAPPING);
      }
   }

   private class ToggleLockTrigger extends AbstractKeyTrigger {
      private ToggleLockTrigger() {
         super(HotKeys.ksTOGGLE_LOCK);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_LOCK);
      }
   }

   private class ToggleVisibilityTrigger extends AbstractKeyTrigger {
      private ToggleVisibilityTrigger() {
         super(HotKeys.ksTOGGLE_VISIBILITY);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_VISIBILITY);
      }
   }

   private class TogglePaintTrigger extends AbstractKeyTrigger {
      private TogglePaintTrigger() {
         super(HotKeys.ksTOGGLE_MODE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_MODE);
      }
   }

   private class ToggleRotationTrigger extends AbstractKeyTrigger {
      private ToggleRotationTrigger() {
         super(HotKeys.ksTOGGLE_ROTATION);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_ROTATION);
      }
   }

   private class ToggleScaleTrigger extends AbstractKeyTrigger {
      private ToggleScaleTrigger() {
         super(HotKeys.ksTOGGLE_SCALE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksTOGGLE_SCALE);
      }
   }

   private class ToggleNormalLockTrigger extends AbstractKeyTrigger {
      private ToggleNormalLockTrigger() {
         super(HotKeys.ksNORMAL_LOCK);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksNORMAL_LOCK);
      }
   }

   private class DeleteKnotTrigger extends AbstractKeyTrigger {
      private DeleteKnotTrigger() {
         super(HotKeys.ksDELETE_KNOT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDELETE_KNOT);
      }
   }

   private class ExtendSegmentTrigger extends AbstractKeyTrigger {
      private ExtendSegmentTrigger() {
         super(HotKeys.ksEXTEND_SEGMENT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksEXTEND_SEGMENT);
      }
   }

   private class DeleteSegmentTrigger extends AbstractKeyTrigger {
      private DeleteSegmentTrigger() {
         super(HotKeys.ksDELETE_SEGMENT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDELETE_SEGMENT);
      }
   }

   private class SplitSegmentAtTrigger extends AbstractKeyTrigger {
      private SplitSegmentAtTrigger() {
         super(HotKeys.ksSPLIT_SEGMENT_AT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_SEGMENT_AT);
      }
   }

   private class DuplicateTrigger extends AbstractKeyTrigger {
      private DuplicateTrigger() {
         super(HotKeys.ksDUPLICATE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksDUPLICATE);
      }
   }

   /**
    * Used for backspace, space, delete and tab. The stroke is stored so trigger can pass it on,
    * since one class serves all four keys.
    */
   private class KeyStrokeTrigger extends AbstractKeyTrigger {
      private final KeyStroke _stroke;

      KeyStrokeTrigger(KeyStroke stroke) {
         super(stroke);
         this._stroke = stroke;
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(this._stroke);
      }
   }

   /**
    * Enter is passed to the mode as ksENTER. The mode decides what, if anything, it applies.
    */
   private class ApplyTrigger extends AbstractKeyTrigger {
      private ApplyTrigger() {
         super(HotKeys.ksENTER);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksENTER);
      }
   }

   private class SplitSegmentTrigger extends AbstractKeyTrigger {
      private SplitSegmentTrigger() {
         super(HotKeys.ksSPLIT_SEGMENT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSPLIT_SEGMENT);
      }
   }

   private class SnappingTrigger extends AbstractKeyTrigger {
      private SnappingTrigger() {
         super(HotKeys.ksSNAPPING_ENABLE);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksSNAPPING_ENABLE);
      }
   }

   private class EditTrigger extends AbstractKeyTrigger {
      private EditTrigger() {
         super(HotKeys.ksEDIT_POLY);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksEDIT_POLY);
      }
   }

   /**
    * This trigger forwards its stroke to the mode like the others. Any multi-select behaviour lies
    * in the mode's action handling.
    */
   private class ForceMultiSelectTrigger extends AbstractKeyTrigger {
      private ForceMultiSelectTrigger() {
         super(HotKeys.ksFORCE_MULTISELECT);
      }

      protected void trigger() {
         MapInstrument_FogOfWar.this._mode.action(HotKeys.ksFORCE_MULTISELECT);
      }
   }

   /**
    * The shown and hidden bodies are each a single container that is created once and keeps its
    * identity. On every access, its child is replaced with the current mode's content, or with the
    * superclass default when the mode returns null.
    */
   private class DropBar extends MapInstrumentDropBar_ExpandingMessage {
      private JComponent _shownPane;
      private JComponent _hiddenPane;

      DropBar(AbstractApp app, MapInstrument_Default instrument) {
         super(app, instrument, true);
      }

      /**
       * Created on first use and reused afterwards, so the drop bar always holds the same
       * container.
       */
      private JComponent shownPane() {
         if (null == this._shownPane) {
            this._shownPane = LAF.Area.clear();
         }

         return this._shownPane;
      }

      private JComponent hiddenPane() {
         if (null == this._hiddenPane) {
            this._hiddenPane = LAF.Area.clear();
         }

         return this._hiddenPane;
      }

      /**
       * Removing the old child before adding the new one keeps exactly one child in the pane.
       * validate and repaint are needed so Swing lays out and draws the changed child.
       */
      private void refreshShown() {
         JComponent pane = this.shownPane();
         pane.removeAll();
         JComponent content = MapInstrument_FogOfWar.this._mode.peekDropbarContentShown();
         if (null == content) {
            content = super.accessContent_BodyShown();
         }

         pane.add(content);
         pane.validate();
         pane.repaint();
      }

      /**
       * Every call rebuilds the shown body from the mode that is active now, so after a mode
       * switch the next access shows the new mode's content.
       */
      protected JComponent accessContent_BodyShown() {
         this.refreshShown();
         return this.shownPane();
      }

      private void refreshHidden() {
         JComponent pane = this.hiddenPane();
         pane.removeAll();
         JComponent content = MapInstrument_FogOfWar.this._mode.peekDropbarContentHidden();
         if (null == content) {
            content = super.accessContent_BodyHidden();
         }

         pane.add(content);
         pane.validate();
         pane.repaint();
      }

      /**
       * Same refresh for the hidden body, falling back to the superclass's hidden content when the
       * mode supplies none.
       */
      protected JComponent accessContent_BodyHidden() {
         this.refreshHidden();
         return this.hiddenPane();
      }
   }
}
