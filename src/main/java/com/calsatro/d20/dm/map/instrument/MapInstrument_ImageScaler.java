/*
 * Lets the map editor place, select, drag, reorder, rotate, resize, clone, hide and delete image
 * tiles on the map, keeping the tile table in the linked console in step. Mouse handlers decide
 * which tile a gesture acts on: a left press paints a new tile from the console's chosen image or
 * grabs the tile under the cursor for dragging, and a right click records the tile and opens a
 * popup menu for it. Key triggers and popup actions share one set of private editing methods that
 * target the right-clicked tile first and the console's selected tile otherwise. After each edit
 * the map buffer is marked dirty and repainted, and draw outlines every tile plus a preview of
 * where the next paint would land.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.KeyTriggerBinder;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.lf.ChooseDimensionWRP;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.ToggleMapInstrumentArea;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class MapInstrument_ImageScaler extends MapInstrument_Default {
	/**
	 * Owner of the map view, main view, preferences and scale console used by the ordering and
	 * editing helpers.
	 */
	private final DM dm;
	/**
	 * Linked console holding the image chosen for painting, the selected tile, the tile table and
	 * the DPI used to size new tiles.
	 */
	private final Console_ImageScaler scaler;
	
	/**
	 * Cell under the mouse from the last move; null when the cursor is off the map, which hides
	 * the paint preview in draw.
	 */
	private Point hoverCell;
	
	/**
	 * Tile chosen by the last right-click; popup actions and key triggers act on it before the
	 * console selection, and a left release clears it.
	 */
	private AutoScalingImage currentASI = null;
	/**
	 * Tile grabbed by a plain left press; only this tile moves during a drag, and it stays null
	 * after a Ctrl-click or a paint.
	 */
	private AutoScalingImage pressedASI = null;
	/**
	 * Set by any drag so the right release that ends a drag opens no popup; reset by either
	 * button's release.
	 */
	private boolean dragging = false;
	private final KeyTriggerBinder keyBinder;
	/**
	 * Cell distance from the grabbed tile's top-left corner to the pressed cell, kept so the tile
	 * does not jump to the cursor while dragged.
	 */
	private final Point grabOffset;
	/**
	 * Creatures picked once per drag of a sticky tile and moved with it on each drag step; cleared
	 * on left release so the next drag picks again.
	 */
	private List<GenericMapObject> tagAlongMobs = null;
	/**
	 * Toolbar toggle mirroring whether this instrument is active; must be set through
	 * pokeExternallyBoundToggle before initialize or cancel run.
	 */
	private ToggleMapInstrumentArea<MapInstrument_ImageScaler> toggleArea;

	public MapInstrument_ImageScaler(DM dm, Console_ImageScaler scaler) {
		super(dm.accessMapView());
		this.dm = dm;
		this.scaler = scaler;
		keyBinder = new KeyTriggerBinder();
		// Triggers are bound here, before grabOffset is built; they only read it when they fire.
		bindKeyTriggers();
		grabOffset = new Point();
	}
	
	public KeyTriggerBinder getBinderKeyTriggers(){
		return keyBinder;
	}
	
	/**
	 * Key codes come in three forms (KeyStroke, bare key code int, char), matching the
	 * constructors the key triggers pass them to. Plain arrows move a tile one cell; Ctrl arrows
	 * change its size.
	 */
	interface HotKeys{
		KeyStroke ROTATECCW90 = CommonKeyboardShortcuts.normal(KeyEvent.VK_OPEN_BRACKET);
		KeyStroke ROTATECW90 = CommonKeyboardShortcuts.normal(KeyEvent.VK_CLOSE_BRACKET);
		KeyStroke BRINGFORWARDONCE = CommonKeyboardShortcuts.normal(KeyEvent.VK_PAGE_UP);
		int BRINGTOFRONT = KeyEvent.VK_HOME;
		int SENDBACKONCE = KeyEvent.VK_PAGE_DOWN;
		int SENDTOBACK = KeyEvent.VK_END;
		KeyStroke NIXASI = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);
		char RESIZE = 'R';
		char DUPLICATE = 'C';
		KeyStroke ROTATEDEFAULTORIENTATION = CommonKeyboardShortcuts.normal(KeyEvent.VK_BACK_SLASH);
		char HIDEREVEAL = 'V';
		KeyStroke MOVE_UP = CommonKeyboardShortcuts.normal(KeyEvent.VK_UP),
		MOVE_DOWN = CommonKeyboardShortcuts.normal(KeyEvent.VK_DOWN),
		MOVE_LEFT = CommonKeyboardShortcuts.normal(KeyEvent.VK_LEFT),
		MOVE_RIGHT = CommonKeyboardShortcuts.normal(KeyEvent.VK_RIGHT),
		HEIGHT_LESS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_UP),
		HEIGHT_MORE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_DOWN),
		WIDTH_LESS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_LEFT),
		WIDTH_MORE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_RIGHT);
	}

	/**
	 * Each direction is a cell step: (0,-1) moves up or shrinks height by one, (1,0) moves right
	 * or grows width by one.
	 */
	private void bindKeyTriggers(){
		keyBinder.addTrigger(new TranslateTrigger(HotKeys.MOVE_UP,new Point(0,-1)));
		keyBinder.addTrigger(new TranslateTrigger(HotKeys.MOVE_DOWN,new Point(0,1)));
		keyBinder.addTrigger(new TranslateTrigger(HotKeys.MOVE_LEFT,new Point(-1,0)));
		keyBinder.addTrigger(new TranslateTrigger(HotKeys.MOVE_RIGHT,new Point(1,0)));
		keyBinder.addTrigger(new NudgeSizeTrigger(HotKeys.HEIGHT_LESS,new Point(0,-1)));
		keyBinder.addTrigger(new NudgeSizeTrigger(HotKeys.HEIGHT_MORE,new Point(0,1)));
		keyBinder.addTrigger(new NudgeSizeTrigger(HotKeys.WIDTH_LESS,new Point(-1,0)));
		keyBinder.addTrigger(new NudgeSizeTrigger(HotKeys.WIDTH_MORE,new Point(1,0)));
		keyBinder.addTrigger(new RotateCCW90Trigger());
		keyBinder.addTrigger(new RotateCW90Trigger());
		keyBinder.addTrigger(new BringForwardOnceTrigger());
		keyBinder.addTrigger(new BringToFrontTrigger());
		keyBinder.addTrigger(new SendBackOnceTrigger());
		keyBinder.addTrigger(new SendToBackTrigger());
		keyBinder.addTrigger(new NixASITrigger());
		keyBinder.addTrigger(new ResizeTrigger());
		keyBinder.addTrigger(new DuplicateTrigger());
		keyBinder.addTrigger(new RotateDefaultOrientationTrigger());
		keyBinder.addTrigger(new HideRevealTrigger());
	}

	/**
	 * Reports the key as consumed only when the binder found and ran a matching trigger, so
	 * unmatched keys fall through to other handlers.
	 */
	@Override
	public boolean interceptKeystroke(KeyEvent e){
		return keyBinder.dispatch(e, true) != null;
	}

	/**
	 * Clears the tile highlight by forcing a full redraw, tells the console the tool ended, and
	 * unselects the toolbar toggle.
	 */
	@Override
	public boolean cancel() {
		GenericMapView mapView = accessMapView();
		mapView.makeBufferDirty(); mapView.refresh();
		scaler.reactToInstrumentCancel();
		toggleArea.pokeSelected(false);
		return true;
	}
	
	@Override
	public Console_Abstract accessLinkedConsole(){
		return scaler;
	}
	
	@Override
	protected void leftPressedLogic(MouseEvent e) {
		final Point cell = resolveLocation_Cell(e, false);
		if (cell != null) {
			final AutoScalingImageBundle bundle = ((DMMapModel) accessMapView().accessMap()).accessBundle_AutoScalingImage();
			// A drag that follows acts on the tile under a plain press.
			pressedASI = bundle.selectASI(cell);
			
			// Ctrl-click always paints a new tile, even over an existing one, and a drag that
			// follows moves no tile, as after painting on an empty cell. A plain click selects the
			// tile under the cursor and only paints on empty cells.
			if ( e.isControlDown() ) {
				pressedASI = null;
				if ( scaler.hasSelection() )
					addNewASI( scaler.buildNewASIFromSelectedImage( cell ) );
			}
			else {
				if ( bundle.isAnyASIUnderMouse(cell) )
					leftPressed_Select(cell, pressedASI);
				else if ( scaler.hasSelection() )
					addNewASI( scaler.buildNewASIFromSelectedImage( cell ) );
			}
		}
		//Must breakout of normal case due to potential control-click
	}
	
	@Override
	protected void leftReleasedLogic(MouseEvent e) {
		currentASI = null;
		pressedASI = null;
		dragging = false;
		tagAlongMobs = null;
		super.leftReleasedLogic(e);
	}

	/**
	 * Sizes the new tile from the image and DPI at the hover cell, keeping the location the
	 * console gave it, then adds it to the map bundle, refreshes and selects its table row.
	 */
	private void addNewASI(AutoScalingImage newASI) {
		final Rectangle rect = footprintForCursor(dm.accessMainView());
		newASI.setFootprint(new Rectangle(newASI.getLocation(), rect.getSize()));
		
		final GenericMapView mapView = accessMapView();
		((DMMapModel) mapView.accessMap()).accessBundle_AutoScalingImage().addASI(newASI);
		scaler.refreshTable();

		scaler.selectFromMapToTable( newASI );
		
		mapView.makeBufferDirty();
		mapView.repaint();
	}

	/**
	 * Example: pressing cell (5,7) on a tile whose footprint starts at (3,4) gives grabOffset
	 * (2,3); a null tile resets the offset to zero.
	 */
	protected void leftPressed_Select(Point cell, AutoScalingImage pressedASI) {
		if ( pressedASI != null ) {
			selectInTable(pressedASI);
			Rectangle footprint = pressedASI.getFootprint();
			grabOffset.x = cell.x-footprint.x;
			grabOffset.y = cell.y-footprint.y;
		}
		else {
			grabOffset.x = 0;
			grabOffset.y = 0;
		}
	}
	
	/**
	 * Repaints only the instrument layer, since selection changes just the highlight drawn over
	 * the map.
	 */
	private void selectInTable(AutoScalingImage pressedASI) {
		scaler.selectFromMapToTable( pressedASI );
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent e) {
		int button = e.getButton();
		dragging = true;
		if (button == MouseEvent.BUTTON3)
			return;

		Point cell = resolveLocation_Cell(e, false);
		// Locked tiles and drags off the map leave the tile where it is.
		if (pressedASI!=null && !pressedASI.isLocked() && cell!=null) {
			Rectangle footprint = pressedASI.getFootprint();
			Point footLocation = pressedASI.getLocation();
			// Continuing the press example with grabOffset (2,3), dragging to cell (10,10) puts
			// the footprint's corner at (8,7).
			footprint.x = cell.x-grabOffset.x;
			footprint.y = cell.y-grabOffset.y;
			
			//Fast compute shift from original location
			footLocation.x = footprint.x-footLocation.x;
			footLocation.y = footprint.y-footLocation.y;
			if (pressedASI.isSticky()) {
				// Picking only when the list is null keeps the same creatures for the whole drag,
				// even as the tile passes over others.
				if (null == tagAlongMobs)
					tagAlongMobs = CreatureTagAlongLogic.pickMobs(pressedASI, accessMapView().accessMap());
				CreatureTagAlongLogic.translate(footLocation, tagAlongMobs);
			}
			pressedASI.setFootprint( footprint );
			
			// Reselecting each step keeps the table's position and size columns matching the
			// moving tile.
			scaler.selectFromMapToTable(pressedASI);
			
			final GenericMapView mapView = accessMapView();
			mapView.makeBufferDirty();
			mapView.repaint_Instrument();
		}
		super.mouseDraggedLogic(e);
	}
	
	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		// Stores the cell for the paint preview in draw, then resets the bundle's selection
		// cycling so the next press starts the cycle over.
		hoverCell = resolveLocation_Cell(e, false);
		accessMapView().repaint_Instrument();
		
		((DMMapModel)accessMapView().accessMap()).accessBundle_AutoScalingImage().selectCycleReset();
	}
	
	@Override
	protected void rightPressedLogic(MouseEvent e) {
		super.rightPressedLogic(e);
	}

	@Override
	protected void rightReleasedLogic(MouseEvent e) {
		// A right release that ends a drag returns here without opening a popup or calling the
		// superclass release handler.
		if ( dragging ) {
			dragging = false;
			return;
		}
		
		Point cell = resolveLocation_Cell(e, false);
		if (cell != null) {
			GenericMapView mapView = accessMapView();
			AutoScalingImageBundle bundle = ((DMMapModel) mapView.accessMap()).accessBundle_AutoScalingImage();
			// Recording the tile here is what points popup actions and later key triggers at this
			// tile rather than the console selection.
			currentASI = bundle.selectASI(cell);
			
			if ( currentASI != null ) {
				Rectangle bounds = mapView.getFootprintBounds(currentASI.getFootprint());
				// Places the popup at the top-right corner of the tile's on-screen bounds.
				showPopup(
						(Component)e.getSource(), 
						bounds.x + bounds.width, 
						bounds.y);
			}
		}
		super.rightReleasedLogic(e);
	}
	
	/**
	 * Built fresh on each right-click, so the Visible/Invisible item reflects the tile's current
	 * state; needs currentASI to be set first.
	 */
	public JPopupMenu buildPopupMenu(){
		return new Menu_Tools_Tile().build();
	}

	private void showPopup(Component topComp, int x, int y){
		buildPopupMenu().show(topComp, x, y);
	}
	
	@Override
	public void draw(Graphics2D g, GenericMapView mapView) {
		// Works on a copy so stroke and colour changes do not reach the caller's graphics.
		Graphics2D gCopy = (Graphics2D) g.create();
		
		DMMapModel map = (DMMapModel)mapView.accessMap();
		AutoScalingImage selected = scaler.accessSelectedASI();
		
		// Outline thickness tracks zoom: 32 pixels per cell gives a 3 pixel outline and a 1 pixel
		// dashed selection stroke (3/2 in integer maths); below 20 pixels per cell the outline is
		// 1.
		int strokeSize = Math.max(1, mapView.accessState().getPixelsPerCell()/10);
		Color outlineColor = new Color(230, 0, 0, 230);
		Stroke outlineStroke = new BasicStroke(
				strokeSize/2,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER,
				8f,
				new float[] {6,6},
				0);
		Color currentSelectedColor = new Color(230, 230, 0, 230);
		Color currentSelectedColorFill = new Color(250, 250, 50, 70);

		gCopy.setColor( outlineColor );
		gCopy.setStroke( new BasicStroke(strokeSize) );
		
		// Tiles are outlined in the bundle's iteration order, so later tiles' outlines draw over
		// earlier ones.
		for ( Iterator<AutoScalingImage> i = map.accessBundle_AutoScalingImage().accessBundle().iterator(); i.hasNext(); ) {
			// Saving and restoring per tile lets the selected tile's dashed yellow style apply
			// only to that tile.
			Stroke origStroke = gCopy.getStroke();
			Color origColor = gCopy.getColor();
			
			AutoScalingImage tile = i.next();
			Rectangle bounds = mapView.getFootprintBounds(tile.getFootprint());
			if ( tile == selected ) {
				gCopy.setStroke(outlineStroke);
				
				gCopy.setColor( currentSelectedColorFill );
				gCopy.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
				gCopy.setColor( currentSelectedColor );
				// Width and height minus one keep drawRect's outline inside the tile's bounds
				// instead of one pixel past them.
				gCopy.drawRect( bounds.x, bounds.y, bounds.width-1, bounds.height-1 );
				
				if ( i.hasNext() )
					gCopy.setColor( outlineColor );
			}
			else
				gCopy.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			
			gCopy.setColor(origColor);
			gCopy.setStroke(origStroke);
		}

		// Shows the cells a paint would cover, only while the cursor is on the map and the console
		// has an image to paint.
		if (hoverCell!=null && scaler.hasSelection()){
			Rectangle pendingBounds = mapView.getFootprintBounds(footprintForCursor(mapView));
			gCopy.setColor(D20LF.C.Map.guide());
			gCopy.fillRect(pendingBounds.x, pendingBounds.y, pendingBounds.width, pendingBounds.height);
		}
		
		gCopy.dispose();
	}

	/**
	 * Returns a footprint at hoverCell in map cells. Without a DPI value it is 2 by 2; otherwise
	 * image pixels are divided by the DPI value and floored, with at least 1 cell: a 300 by 50
	 * pixel image at 100 gives 3 by 1 cells.
	 */
	private Rectangle footprintForCursor(ImageObserver observer){
		Integer dpCM = scaler.peekDPI();
		Rectangle ret = new Rectangle(hoverCell);
		if (null == dpCM){
			ret.width = 2;
			ret.height = 2;
		}else{
			Image selected = scaler.peekSelectedTile();
			int dpcm = dpCM.intValue();
			ret.width = Math.max(selected.getWidth(observer) / dpcm, 1);
			ret.height = Math.max(selected.getHeight(observer) / dpcm, 1);
		}
		return ret;
    }

	@Override
	public void drawNotOver(Graphics2D g, GenericMapView mapView) {
		draw(g, mapView);
	}
	
	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message bar = new MapInstrumentDropBar_Message(this,true);
		bar.assignMessage("Ctrl-Click to force paint a Tile");
		return bar;
	}

	@Override
	public String getName() {
		return "Manage Tiles";
	}
	
	/**
	 * Tile last chosen by right-click, or a clone made from the menu; null after a left release.
	 */
	protected AutoScalingImage getCurrentlySelectedBundleASI() {
		return currentASI;
	}
	
	/**
	 * rebootTable rebuilds the console table because reordering changes row order; reselecting
	 * afterwards restores the highlighted row.
	 */
	private void refreshAfterOrder(AutoScalingImage asi){
        final GenericMapView mapView = dm.accessMapView();
        mapView.makeBufferDirty();mapView.repaint();
        dm.peekScaleConsole().rebootTable();
        selectInTable(asi);
    }
	
	/**
	 * The four ordering methods share one pattern: take the right-clicked tile, else the console
	 * selection, do nothing if both are null, change the bundle's draw order, then refresh.
	 */
	protected void sendToBack(){
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		if ( asi == null ){
			asi = scaler.accessSelectedASI();
			if ( asi == null )
				return;
		}
		
		DMMapModel map = (DMMapModel)dm.accessMapView().accessMap();
		AutoScalingImageBundle asiBundle = map.accessBundle_AutoScalingImage();
		asiBundle.toBack(asi);
		refreshAfterOrder(asi);
	}
	
	protected void sendBackOnce(){
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		if ( asi == null ){
			asi = scaler.accessSelectedASI();
			if ( asi == null )
				return;
		}
		
		DMMapModel map = (DMMapModel)dm.accessMapView().accessMap();
		AutoScalingImageBundle asiBundle = map.accessBundle_AutoScalingImage();
		asiBundle.sink(asi);
		refreshAfterOrder(asi);
	}
	
	protected void bringToFront(){
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		if ( asi == null ){
			asi = scaler.accessSelectedASI();
			if ( asi == null )
				return;
		}
		
		DMMapModel map = (DMMapModel)dm.accessMapView().accessMap();
		AutoScalingImageBundle asiBundle = map.accessBundle_AutoScalingImage();
		asiBundle.toFront(asi);
		refreshAfterOrder(asi);
	}
	
	protected void bringForwardOnce(){
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		if ( asi == null ){
			asi = scaler.accessSelectedASI();
			if ( asi == null )
				return;
		}

		DMMapModel map = (DMMapModel) dm.accessMapView().accessMap();
		AutoScalingImageBundle asiBundle = map.accessBundle_AutoScalingImage();
		asiBundle.raise(asi);
		refreshAfterOrder(asi);
	}
	
	/**
	 * When the confirmTileDelete preference is on, the question is asked before the target is
	 * resolved; declining leaves everything unchanged.
	 */
	private void deleteSelected() {
		if ( 
				dm.accessPreferences().accessBoolean("confirmTileDelete") && 
				!D20LF.Dlg.showConfirmation(dm.accessAppBlockerView(), "Are you sure you wish to delete this tile?") )
			return;
		
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		if ( asi == null ){
			asi = scaler.accessSelectedASI();
			if ( asi == null )
				return;
		}
		
		// Removal goes through the console, not the bundle directly.
		scaler.deleteASI(asi);
	}
	
	/**
	 * Same target rule as the ordering methods: the right-clicked tile first, then the console's
	 * selection; may return null.
	 */
	private AutoScalingImage resolveTargetASI(){
		AutoScalingImage target = getCurrentlySelectedBundleASI();
		if ( target == null )
			target = scaler.accessSelectedASI();
		return target;
	}
	
	private void refreshView(){
		GenericMapView mapView = dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.repaint();
	}
	
	/**
	 * Checks in cells that the footprint lies fully on the map and is at least 1 by 1. Example: on
	 * a 20 by 20 map, x 18 with width 3 ends at 21 and fails; x 17 with width 3 ends at 20 and
	 * passes.
	 */
	private boolean isInsideMap(Rectangle footprint){
		if (footprint.x < 0)
			return false;
		
		if (footprint.y < 0)
			return false;
		
		if (footprint.width < 1)
			return false;
		
		if (footprint.height < 1)
			return false;
		
		Dimension mapSize = accessMapView().accessMap().getSize();
		if (footprint.x+footprint.width>mapSize.width)
			return false;
		
		if (footprint.y+footprint.height>mapSize.height)
			return false;
		
		return true;
	}
	
	/**
	 * Locked tiles only beep. The footprint is moved first and then checked, so a step that would
	 * leave the map beeps and the tile is not given the new footprint.
	 */
	private void translateSelected(Point translation){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		if (target.isLocked()){
	        D20Sound.beep();
	        return;
        }
		
		Rectangle footprint = target.getFootprint();
		footprint.translate(translation.x, translation.y);
		
		if (isInsideMap(footprint)){
			// Sticky tiles move the creatures on them by the same cell step.
			if (target.isSticky())
				CreatureTagAlongLogic.translate(translation, CreatureTagAlongLogic.pickMobs(target, accessMapView().accessMap()));
			target.setFootprint(footprint);
			refreshView();
		}else
			D20Sound.beep();
	}
	
	/**
	 * Changes width and height by the step and applies it only when the result stays on the map
	 * and at least 1 by 1; shrinking a width of 1 beeps.
	 */
	private void resizeSelected(Point add){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		if (target.isLocked()){
	        D20Sound.beep();
	        return;
        }
		
		Rectangle footprint = target.getFootprint();
		footprint.width += add.x;
		footprint.height += add.y;
		
		if (isInsideMap(footprint)){
			target.setFootprint(footprint);
			refreshView();
		}else
			D20Sound.beep();
	}
	
	/**
	 * Sticky tiles turn their creatures first, using the tile's state before it is rotated. The
	 * rotation goes up by 90, wrapping 270 to 0.
	 */
	private void rotateClockwise(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		if (target.isSticky())
			CreatureTagAlongLogic.rotateClockwise90(target, CreatureTagAlongLogic.pickMobs(target, accessMapView().accessMap()));
		
		target.setRotation((target.getRotation()+90)%360);
		
		Rectangle footprint = target.getFootprint();
		// A quarter turn swaps the footprint's sides, so a 2 by 3 tile becomes 3 by 2; square
		// tiles keep theirs.
		if (footprint.width!=footprint.height){
			int temp = footprint.width;
			footprint.width = footprint.height;
			footprint.height = temp;
			target.setFootprint(footprint);
		}
		
		refreshView();
	}
	
	private void rotateCounterClockwise(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		if (target.isSticky())
			CreatureTagAlongLogic.rotateCounterClockwise90(target, CreatureTagAlongLogic.pickMobs(target, accessMapView().accessMap()));
		
		// Subtracting 90 from 0 gives -90, because Java's remainder keeps the sign; resetRotation
		// treats -90 and 270 alike.
		target.setRotation((target.getRotation()-90)%360);
		
		Rectangle footprint = target.getFootprint();
		if (footprint.width!=footprint.height){
			int temp = footprint.width;
			footprint.width = footprint.height;
			footprint.height = temp;
			target.setFootprint(footprint);
		}
		
		refreshView();
	}
	
	/**
	 * A half turn keeps width and height, so only the rotation and any creatures on a sticky tile
	 * change.
	 */
	private void rotate180(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		if (target.isSticky())
			CreatureTagAlongLogic.rotate180(target, CreatureTagAlongLogic.pickMobs(target, accessMapView().accessMap()));
		
		target.setRotation((target.getRotation()+180)%360);
		
		refreshView();
	}
	
	/**
	 * Only an odd number of quarter turns swapped the sides, so the footprint is swapped back for
	 * ±90 and ±270 before rotation returns to 0; 180 leaves it alone.
	 */
	private void resetRotation(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		int rotation = target.getRotation();
		if (rotation==-90 || rotation==270 || rotation==90 || rotation==-270){
			Rectangle footprint = target.getFootprint();
			if (footprint.width!=footprint.height){
				int temp = footprint.width;
				footprint.width = footprint.height;
				footprint.height = temp;
				target.setFootprint(footprint);
			}
		}
		
		target.setRotation(0);
		
		refreshView();
	}
	
	/**
	 * Any mask other than MASK_ALL, partial masks included, becomes MASK_ALL; only MASK_ALL turns
	 * into MASK_NONE.
	 */
	private void toggleVisibility(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		int newMask;
		if (target.getVisibilityMask() == DM.MASK_ALL)
			newMask = DM.MASK_NONE;
		else
			newMask = DM.MASK_ALL;
		
		target.setVisibilityMask(newMask);
		
		refreshView();
		
		// The table is refreshed because it shows each tile's visibility.
		scaler.refreshTable();
	}
	
	private void showTile() {
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		target.setVisibilityMask(DM.MASK_ALL);
		
		refreshView();
		
		scaler.refreshTable();
	}
	
	private void hideTile() {
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		target.setVisibilityMask(DM.MASK_NONE);
		
		refreshView();
		
		scaler.refreshTable();
	}
	
	/**
	 * The clone becomes currentASI, so later popup or key actions target the copy rather than the
	 * original.
	 */
	private void duplicateSelected(){
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		AutoScalingImage cloned = (AutoScalingImage) target.clone();
		DMMapModel map = (DMMapModel) dm.accessMapView().accessMap();
		AutoScalingImageBundle bundle = map.accessBundle_AutoScalingImage();
		bundle.addASI(cloned);
		
		scaler.refreshTable();
		scaler.selectFromMapToTable(cloned);
		currentASI = cloned;
		
		refreshView();
	}
	
	/**
	 * Opens a width/height dialog seeded with the tile's current size and applies the result only
	 * if the user confirms.
	 */
	private void showResizeDialog() {
		AutoScalingImage target = resolveTargetASI();
		if (target == null)
			return;
		
		final Rectangle footprint = target.getFootprint();
		
		ChooseDimensionWRP.Control control = new ChooseDimensionWRP.Control() {
			@Override
			public String defineTitle() {
				return "Tile Dimension";
			}
			@Override
			public String defineWidthLabel() {
				return "Width";
			}
			@Override
			public String defineHeightLabel() {
				return "Height";
			}
			@Override
			public Dimension defineInitialSize() {
				return footprint.getSize();
			}
		};
		
		ChooseDimensionWRP dialog = new ChooseDimensionWRP(control);
		dialog.showDialog(scaler.getView());
		if (!dialog.isCancelled()){
			Dimension dim = dialog.resolveDimension();
			footprint.width = dim.width;
			footprint.height = dim.height;
			target.setFootprint(footprint);
			scaler.selectFromMapToTable(target);
			refreshView();
		}
	}
	
	/**
	 * Moves the target one cell per key press in the direction given at construction.
	 */
	private final class TranslateTrigger extends AbstractKeyTrigger{
		private final Point offset;
		private TranslateTrigger(KeyStroke key, Point offset){
			super(key);
			this.offset = offset;
		}
		@Override
		protected void trigger(){
			translateSelected(offset);
		}
	}
	
	/**
	 * Grows or shrinks the target by the cell step given at construction; negative values shrink.
	 */
	private final class NudgeSizeTrigger extends AbstractKeyTrigger{
		private final Point offset;
		private NudgeSizeTrigger(KeyStroke key, Point offset){
			super(key);
			this.offset = offset;
		}
		@Override
		protected void trigger(){
			resizeSelected(offset);
		}
	}

	private class RotateCCW90Trigger extends AbstractKeyTrigger{
		private RotateCCW90Trigger(){
			super(HotKeys.ROTATECCW90);
		}
		@Override
		protected void trigger() {
			rotateCounterClockwise();
		}
	}
	
	private class RotateCW90Trigger extends AbstractKeyTrigger{
		private RotateCW90Trigger(){
			super(HotKeys.ROTATECW90);
		}
		@Override
		protected void trigger() {
			rotateClockwise();
		}
	}

	private class BringForwardOnceTrigger extends AbstractKeyTrigger{
		private BringForwardOnceTrigger(){
			super(HotKeys.BRINGFORWARDONCE);
		}
		@Override
		protected void trigger() {
			bringForwardOnce();
		}
	}

	private class BringToFrontTrigger extends AbstractKeyTrigger{
		private BringToFrontTrigger(){
			super(HotKeys.BRINGTOFRONT);
		}
		@Override
		protected void trigger() {
			bringToFront();
		}
	}

	private class SendBackOnceTrigger extends AbstractKeyTrigger{
		private SendBackOnceTrigger(){
			super(HotKeys.SENDBACKONCE);
		}
		@Override
		protected void trigger() {
			sendBackOnce();
		}
	}
	
	private class SendToBackTrigger extends AbstractKeyTrigger{
		private SendToBackTrigger(){
			super(HotKeys.SENDTOBACK);
		}
		@Override
		protected void trigger() {
			sendToBack();
		}
	}

	private class NixASITrigger extends AbstractKeyTrigger{
		private NixASITrigger(){
			super(HotKeys.NIXASI);
		}
		@Override
		protected void trigger() {
			deleteSelected();
		}
	}

	private class ResizeTrigger extends AbstractKeyTrigger{
		private ResizeTrigger(){
			super(KeyEvent.VK_R);
		}
		@Override
		protected void trigger() {
			showResizeDialog();
		}
	}

	private class DuplicateTrigger extends AbstractKeyTrigger{
		private DuplicateTrigger(){
			super(HotKeys.DUPLICATE);
		}
		@Override
		protected void trigger() {
			duplicateSelected();
		}
	}

	private class RotateDefaultOrientationTrigger extends AbstractKeyTrigger{
		private RotateDefaultOrientationTrigger(){
			super(HotKeys.ROTATEDEFAULTORIENTATION);
		}
		@Override
		protected void trigger() {
			resetRotation();
		}
	}

	private class HideRevealTrigger extends AbstractKeyTrigger{
		private HideRevealTrigger(){
			super(HotKeys.HIDEREVEAL);
		}
		@Override
		protected void trigger() {
			toggleVisibility();
		}
	}

	/**
	 * Popup for the right-clicked tile. Its actions run the same private methods as the key
	 * triggers and so act on currentASI first.
	 */
	private final class Menu_Tools_Tile {

		private JPopupMenu build() {
			JPopupMenu popUp = D20LF.Mn.popup();
			
			popUp.add(new MenuToolRotate().buildMenu());
			popUp.add(D20LF.Mn.menuItem(new MenuToolResize()));
			popUp.add(new MenuToolBringForward().build());
			popUp.add(new MenuToolSendBack().build());
			popUp.add(D20LF.Mn.menuItem(new MenuToolDuplicate()));
			// Offers whichever visibility change is opposite to the tile's current state.
			if ( currentASI.determineIfItemIsVisible() )
				popUp.add(D20LF.Mn.menuItem(new MenuToolHide()));
			else
				popUp.add(D20LF.Mn.menuItem(new MenuToolReveal()));
			popUp.addSeparator();
			popUp.add(D20LF.Mn.menuItem(new MenuToolDelete()));
						
			return popUp;
		}
		
		private class MenuToolRotate{
			public JMenu buildMenu(){
				JMenu menu = D20LF.Mn.menu("Rotate");
				menu.add(D20LF.Mn.menuItem(new ToolRotateLeftNinety()));
				menu.add(D20LF.Mn.menuItem(new ToolRotateRightNinety()));
				menu.add(D20LF.Mn.menuItem(new ToolRotateRightOneEighty()));
				menu.add(D20LF.Mn.menuItem(new ToolRotateDefault()));
				return menu;
			}
			
			private class ToolRotateLeftNinety extends AbstractAction{
				private ToolRotateLeftNinety(){
					super("Counter-clockwise");
					putValue(AbstractAction.SHORT_DESCRIPTION, "Rotate this Tile counter-clockwise by 90 degress");
					// On Mac the accelerator shown is the creature menu's rotate key; elsewhere it
					// is the plain '[' character.
					putValue(AbstractAction.ACCELERATOR_KEY, MacHandler.isMac() ? Menu_Creature_Rotate.CounterClockwise.HOT_KEY : KeyStroke.getKeyStroke('['));
				}
				public void actionPerformed(ActionEvent e) {
					rotateCounterClockwise();
				}
			}

			private class ToolRotateRightNinety extends AbstractAction{
				private ToolRotateRightNinety(){
					super("Clockwise");
					putValue(AbstractAction.SHORT_DESCRIPTION, "Rotate this Tile clockwise by 90 degress");
					putValue(AbstractAction.ACCELERATOR_KEY, MacHandler.isMac() ? Menu_Creature_Rotate.Clockwise.HOT_KEY : KeyStroke.getKeyStroke(']'));
				}
				public void actionPerformed(ActionEvent e) {
					rotateClockwise();
				}
			}

			private class ToolRotateRightOneEighty extends AbstractAction{
				private ToolRotateRightOneEighty(){
					super("180");
				}
				public void actionPerformed(ActionEvent e) {
					rotate180();
				}
			}

			private class ToolRotateDefault extends AbstractAction{
				private ToolRotateDefault(){
					super("Default");
					putValue(AbstractAction.SHORT_DESCRIPTION, "Reset this Tile to its default orientation");
					// On Mac this shows the instrument's own backslash KeyStroke; elsewhere the
					// plain '\' character.
					putValue(AbstractAction.ACCELERATOR_KEY, MacHandler.isMac() ? HotKeys.ROTATEDEFAULTORIENTATION : KeyStroke.getKeyStroke('\\'));
				}
				public void actionPerformed(ActionEvent e) {
					resetRotation();
				}
			}
			
		}

		private class MenuToolResize extends AbstractAction{
			private MenuToolResize(){
				super("Resize");
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				showResizeDialog();
			}
		}
				
		private class MenuToolDuplicate extends AbstractAction{
			private MenuToolDuplicate(){
				super("Clone");
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
			}
			public void actionPerformed(ActionEvent e) {
				duplicateSelected();
			}
		}
		
		private class MenuToolReveal extends AbstractAction{
			private MenuToolReveal(){
				super("Visible");
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
			}
			public void actionPerformed(ActionEvent e) {
				hideTile();
			}
		}

		private class MenuToolHide extends AbstractAction{
			private MenuToolHide(){
				super("Invisible");
				putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
			}
			public void actionPerformed(ActionEvent e) {
				showTile();
			}
		}
		
		private class MenuToolBringForward{
			private JMenu build(){
				JMenu menu = D20LF.Mn.menu("Bring Forward");
				menu.add(D20LF.Mn.menuItem(new ToolBringForwardOnce()));
				menu.add(D20LF.Mn.menuItem(new ToolBrindForwardToFront()));
				return menu;
			}
			
			private class ToolBringForwardOnce extends AbstractAction{				
				private ToolBringForwardOnce(){
					super("Once");
					putValue(AbstractAction.ACCELERATOR_KEY, HotKeys.BRINGFORWARDONCE);
				}
				public void actionPerformed(ActionEvent e) {
					bringForwardOnce();
				}
			}

			private class ToolBrindForwardToFront extends AbstractAction{
				private ToolBrindForwardToFront(){
					super("To Front");
					putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(HotKeys.BRINGTOFRONT, 0));
				}
				public void actionPerformed(ActionEvent e) {
					bringToFront();
				}
			}
		}
		
		private class MenuToolSendBack{
			private JMenu build(){
				JMenu menu = D20LF.Mn.menu("Send Back");
				menu.add(D20LF.Mn.menuItem(new ToolSendBackOnce()));
				menu.add(D20LF.Mn.menuItem(new ToolSendBackToBack()));
				return menu;
			}
			
			private class ToolSendBackOnce extends AbstractAction{
				private ToolSendBackOnce(){
					super("Once");
					putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(HotKeys.SENDBACKONCE, 0));
				}
				public void actionPerformed(ActionEvent e) {
					sendBackOnce();
				}
			}

			private class ToolSendBackToBack extends AbstractAction{
				private ToolSendBackToBack(){
					super("To Back");
					putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(HotKeys.SENDTOBACK, 0));
				}
				public void actionPerformed(ActionEvent e) {
					sendToBack();
				}
			}
		}
		
		private class MenuToolDelete extends AbstractAction{
			private MenuToolDelete(){
				super("Delete");
				// Only Mac menus show the Delete accelerator.
				if ( MacHandler.isMac() ) {
					putValue(AbstractAction.ACCELERATOR_KEY, HotKeys.NIXASI );
				}
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		}
				
	}

	/**
	 * Must be called before initialize or cancel, both of which change the toggle's selected
	 * state.
	 */
	public void pokeExternallyBoundToggle(ToggleMapInstrumentArea<MapInstrument_ImageScaler> toggleArea) {
		this.toggleArea = toggleArea;
	}	
	
	@Override
	public void initialize() {
		super.initialize();
		toggleArea.pokeSelected(true);
		
		GenericMapView mapView = accessMapView();
		mapView.makeBufferDirty(); mapView.refresh();
	}
}
