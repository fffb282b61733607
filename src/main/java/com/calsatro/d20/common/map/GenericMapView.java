/*
 * Renders a cell-based tactical map as a Swing component and converts between screen pixels and
 * map cells. Two view-sized buffers are rebuilt only when marked dirty: the floor buffer holds the
 * mask fill, the canvas, two tile layers, auto-scaling images and the grid, and the other holds
 * walls. Each paint then overlays the mask, templates, markers, items, creatures, the active
 * instrument and animations. Cell and pixel conversions pivot on the view center, the state's
 * focus cell and pixels per cell, and shift half a cell on any map axis of odd length. Callers run
 * buildContent, then assignMap, before painting; subclasses supply mask painting, visibility tests
 * and damage display.
 */
package com.calsatro.d20.common.map;

import com.calsatro.animation.MGAnimationSchedule;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.decision.DecisionQueueVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.ZoomedImageCache;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Abstract view to represent the MapBoard
 */
public abstract class GenericMapView extends MouseAutoScroller.PassThru implements Observer, SpaceMap {

	/**
	 * Source of preferences, the image provider, the status binder, the main view, the selection
	 * model and the display flags that paintComponent rereads on every paint.
	 */
	private final AbstractApp<?> app;

	/**
	 * Unit preferences read once at construction and handed unchanged to every item and creature
	 * paint call.
	 */
	private final D20PreferenceModel_Units unitsPrefs;

	/**
	 * A null map is the "nothing loaded" state: paintComponent then draws only the out-of-bounds
	 * fill and the blankness placeholder.
	 */
	protected GenericMapModel _map;
	/**
	 * Holds the focus cell, pixels per cell and grid visibility; the painting and conversion code
	 * dereferences it without checks whenever _map is non-null.
	 */
	protected GenericMapViewState _state;
	protected final ImageProvider _imgProvider;
	protected GenericInitModel _init;

	/**
	 * Set by handleResize from the component size; stays null until the first resize, and
	 * paintComponent skips all painting while it is null or has a non-positive side.
	 */
	protected Dimension _sizeView;
	/**
	 * Half of _sizeView with integer division, e.g. 801x600 gives (400,300); this is the pixel
	 * where the focus cell is anchored.
	 */
	protected Point _centerView;

	// --- images
	private BufferedImage floorBuffer;
	/**
	 * Starts at -1x-1, which cannot equal a positive view size, so the first dirty paint always
	 * allocates the floor buffer.
	 */
	private Dimension lastFloorSize = new Dimension(-1, -1);
	/**
	 * Set by makeBufferDirty and cleared once paintComponent has redrawn the floor buffer.
	 */
	private boolean floorDirty;

	private BufferedImage wallBuffer;
	private Dimension lastWallSize = new Dimension(-1, -1);
	/**
	 * wallsDirty works like floorDirty for the wall buffer; showCreatureBorder is overwritten from
	 * the app at each paint.
	 */
	private boolean wallsDirty, showCreatureBorder;

	/**
	 * Scaled floor tiles keyed by tile id and cell size; flushed by makeBufferDirty, since a zoom
	 * change invalidates every scaled copy.
	 */
	private ZoomedImageCache zoomCache;
	/**
	 * Indexed [row][col] and sized to the map by recognizeResize; paintFloor reads it, so it must
	 * match the current map's dimensions before the floor is painted.
	 */
	private boolean[][] cellVisible;
	/**
	 * Copy of the current map's dimensions, refreshed by recognizeResize.
	 */
	private Dimension mapSize;
	/**
	 * Span of visible cells in cell units: x,y are the first visible column and row, width,height
	 * are the visible column and row counts. paintGrid uses it to bound its lines.
	 */
	private Rectangle visibleCells;
	/**
	 * Animation schedule painted last, above every other layer.
	 */
	private MGAnimationSchedule animations;
	/**
	 * Chooses whether templates are painted before items and creatures or after them; buildContent
	 * sets it false.
	 */
	private boolean templatesAboveCreatures;

	/**
	 * Active MapInstrument.
	 */
	private MapInstrument_Default _instrument;

	/**
	 * Child overlay that fills the view and hosts the floating creature-menu button.
	 */
	private MapViewHUD hud;
	private final GenericMapConsoleView consoleView;

	/**
	 * The grid is left out of the floor buffer when a cell is narrower than this; at 3 pixels per
	 * cell no grid is drawn, even with the grid turned on.
	 */
	private static final int GRID_MIN_PIXELS_PER_CELL = 4;

	/**
	 * Created by buildContent; paintComponent asks it to paint its own overlay after the markers.
	 */
	private MouseAutoScroller autoScroller;
	/**
	 * mouseOver selects whether the instrument is painted with draw or drawNotOver; rotatePic and
	 * rotateArrow are reread from the app each paint and passed to creature painting.
	 */
	private boolean mouseOver, rotatePic, rotateArrow;
	private final CreatureStatusBinder binder;
	/**
	 * When true the mask is painted straight over floor and walls, beneath templates, markers,
	 * items and creatures; when false it is painted after creatures and the upper templates,
	 * hiding them too.
	 */
	private final boolean maskFirst;
	/**
	 * Static and shared by every instance; each paint overwrites it from the app's setting.
	 */
	public static volatile boolean invertRotation = false;

	/**
	 * Sets up only app-derived services and the mouse-over listener. The zoom cache, HUD, scroller
	 * and resize listener come from buildContent, and methods that touch the cache, such as
	 * makeBufferDirty and assignMap, need buildContent to have run first.
	 */
	public GenericMapView(AbstractApp<?> app, GenericInitModel init, GenericMapConsoleView consoleView, boolean enableMask) {
		super();
		this.app = app;
		this.maskFirst = enableMask;
		this.unitsPrefs = app.accessPreferences().accessUnits();
		this._imgProvider = app.accessImageProvider();
		this._init = init;
		this.consoleView = consoleView;
		this.mouseOver = false;
		addMouseListener(new MouseOverAgent());
		this.rotatePic = false;
		this.rotateArrow = false;
		this.showCreatureBorder = false;
		this.binder = app.accessBinder_Status();
		// Default placeholder painted centered while no map is assigned; setBlankness can replace
		// it.
		this.blankness = LAF.Label.dialog("Please wait...");
	}

	public ImageProvider peekImageProvider() {
		return this._imgProvider;
	}

	/**
	 * Must run once, after construction and before the view is shown. It creates the zoom cache,
	 * the animation schedule and the HUD, starts both buffers dirty, and installs the wheel and
	 * resize listeners.
	 */
	protected final void buildContent() {
		addMouseWheelListener(new MouseWheeler());

		this.autoScroller = MouseAutoScroller.attach(this);

		this.zoomCache = new ZoomedImageCache(50);
		this.floorDirty = true;
		this.wallsDirty = true;
		this.mapSize = new Dimension();
		this.visibleCells = new Rectangle();
		this.animations = new MGAnimationSchedule(this, 200);
		this.templatesAboveCreatures = false;
		this._instrument = null;
		this.hud = new MapViewHUD(this);
		setLayout(new BorderLayout());
		// The HUD is the only child and fills the view, so floated content is positioned in the
		// same pixel space as the map.
		add(this.hud, BorderLayout.CENTER);
		setFocusable(true);
		setRequestFocusEnabled(true);
		// Added last, so handleResize never runs before the cache it flushes exists.
		addComponentListener(new ResizeMonitor());
	}

	public void clearFloat() {
		this.hud.clearFloat();
	}

	/**
	 * With no state the flag is dropped, but the top-right panel is still notified and both
	 * buffers are still marked dirty, so the next paint rebuilds the floor without a grid.
	 */
	public void assignGridVisible(boolean val) {
		if (null != this._state) {
			this._state.setGridVisible(val);
		}
		this.app.accessMainView().accessTopRight().recognizeMapState(this._state);
		makeBufferDirty();
		repaint();
	}

	/**
	 * Zooming is delegated to the console view; the wheel handler below relies on the zoom taking
	 * effect before it recomputes the cell under the cursor.
	 */
	public void zoomIn() {
		this.consoleView.zoomIn();
	}

    public void zoomOut() {
		this.consoleView.zoomOut();
    }

	/**
	 * Recomputes size and center, marks both buffers dirty and recomputes visible cells; the next
	 * paint reallocates the buffers because their last sizes no longer match.
	 */
	private void handleResize() {
		this._sizeView = this.getSize();
		this._centerView = new Point(this._sizeView.width / 2, this._sizeView.height / 2);
		makeBufferDirty();
		rebuildCellsVisible();
	}

	/**
	 * Marks both buffers dirty and flushes the tile cache, so the floor is rebuilt from freshly
	 * scaled tiles on the next paint.
	 */
	public void makeBufferDirty() {
		this.floorDirty = true;
		this.wallsDirty = true;
		this.zoomCache.flush();
	}

	/**
	 * Leaves the floor buffer and the tile cache intact and rebuilds only the wall layer, the
	 * cheaper path when only walls change.
	 */
	public void makeBufferDirty_WallsOnly() {
		this.wallsDirty = true;
	}

	/**
	 * Must be called on the EDT.
	 */
	public void forcePaint() {
		// Visible cells are recomputed before the buffers are marked dirty, so the rebuilt floor
		// uses the current viewport.
		rebuildCellsVisible();
		makeBufferDirty();
		repaint();
	}

	/**
	 * Expects a non-null map, since recognizeResize reads its size; discardMap is the way to
	 * clear. The tile cache is flushed up front only when both states exist and their zoom
	 * differs.
	 */
	public void assignMap(GenericMapModel map, GenericMapViewState state) {
		if (this._state != null && state != null) {
			if (this._state.getPixelsPerCell() != state.getPixelsPerCell()) {
				this.zoomCache.flush();
			}
		}
		this._map = map;
		this._state = state;
		if (null != state) {

			// Reapplies the new state's own grid flag, which also marks the buffers dirty and
			// tells the top-right panel.
			assignGridVisible(state.isGridVisible());
			app.accessMainView().accessTopRight().recognizeMapState(state);
		} else {
			assignGridVisible(false);
			app.accessMainView().accessTopRight().recognizeMapState(null);
		}
		clearFloat();
		makeBufferDirty();
		// Reallocates cellVisible for the new map's dimensions before the repaint reads it.
		recognizeResize(null);

		repaint();
	}

	/**
	 * Clears map and state but keeps the old cellVisible array; paintComponent returns early with
	 * a null map, so that array is not read until the next assignMap.
	 */
	public void discardMap() {
		this._map = null;
		this._state = null;
		this.app.accessMainView().accessTopRight().recognizeMapState(null);
		clearFloat();
		makeBufferDirty();
		repaint();
	}

	public boolean hasMap() {
		return this._map != null;
	}

	public AbstractApp<?> accessApp() {
		return this.app;
	}

	public GenericMapModel accessMap() {
		return this._map;
	}

	public GenericMapConsoleView accessConsoleView() {
		return this.consoleView;
	}

	public ArrayList<AbstractCreatureInPlay> accessCreatures() {
		return this._map.getCreatures();
	}

	/**
	 * Convenience method.
	 */
	public ArrayList<AbstractCreatureInPlay> accessSelectedCreatures() {
		// Keeps map order and includes only creatures on this map, even if the selection model
		// holds others.
		MobSelectionModel selector = this.app.accessSelectedCreatures();
		ArrayList<AbstractCreatureInPlay> selected = new ArrayList<>();
		for (AbstractCreatureInPlay mob : accessCreatures()) {
			if (selector.isSelected(mob)) {
				selected.add(mob);
			}
		}
		return selected;
	}

	public GenericMapViewState accessState() {
		return this._state;
	}

	/**
	 * Used to resolve items that a Creature can take.
	 * 
	 * This build set includes a flood of Items that are partially 
	 * outside of the calculated footprint(s).
	 */
	public List<PublicItemInPlay> accessItemsNearCreature(AbstractCreatureInPlay character) {
		// Returns an empty list when the creature is not on this map; otherwise it keeps every
		// item whose footprint merely touches the enlarged reach shape, which is how
		// partly-outside items get in.
		List<PublicItemInPlay> builder = new ArrayList<>();
		if (character.isOnMap(this._map)) {
			Shape reachableFootprint = resolveCreatureFootprintForTakingItems(character);

			for (PublicItemInPlay item : this._map.getItems()) {
				Rectangle itemFootprint = item.getFootprint();
				if (reachableFootprint.intersects(itemFootprint)) {
					builder.add(item);
				}
			}
		}
		return builder;
	}

	public Shape resolveCreatureFootprintForTakingItems(AbstractCreatureInPlay character) {
		// Creatures with a size code of 3 or more get a wider reach. fudge is 1 for sizes 3 and 4
		// and size-3 above that, e.g. size 6 gives 3. A 1x1 footprint at (10,10) with size 3
		// becomes (9,9,3,3); sizes below 3 keep the bare footprint.
		byte size = character.getTemplate().getSize();
		Rectangle footprint = character.getFootprint();
		if (size >= 3) {
			int fudge = (size > 4) ? (size - 4) + 1 : 1;
			footprint.x -= fudge;
			footprint.y -= fudge;
			footprint.width += (fudge * 2);
			footprint.height += (fudge * 2);
		}
		return footprint;
	}

	/**
	 * Convenience method.
	 */
	public void scheduleAnimation(MapAnimation_Abstract animation, int interval) {
		// The animation is initialized with the app before it is scheduled, so it has the app by
		// the time it first paints.
		animation.initialize(accessApp());
		this.animations.schedule(animation, interval);
	}

	public void repaint_Instrument() {
		repaint();
	}

	/**
	 * Convenience method.
	 */
	final void assignInstrument(MapInstrument_Default instrument) {
		// Expects a non-null instrument, since buildDropBar is called on it. A non-null dropbar is
		// wrapped in a centered, gapless pass-through panel with a 10-pixel top margin and handed
		// to the main view; a null dropbar leaves the main view's current dropbar in place.
		this._instrument = instrument;
		MapInstrumentDropBar_Abstract dropbar = instrument.buildDropBar();
		if (dropbar != null) {
			int hgap = 0;
			int vgap = 0;
			int align = FlowLayout.CENTER;
			FlowLayout layout = new FlowLayout(align, hgap, vgap);
			JComponent hull = MouseAutoScroller.passThru(layout);
			hull.add(dropbar);
			hull.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			this.app.accessMainView().assignDropbar(hull);
		}
		// The HUD is revalidated so its layout follows the change before the repaint.
		this.hud.validate();
		repaint();
	}

	public final MapInstrument_Default accessInstrument() {
		return this._instrument;
	}

	/**
	 * Convenience method.
	 */
	public void refresh() {
		refreshInstrumentDropBar();
		repaint();
	}

	public void refreshInstrumentDropBar() {
		// With no instrument there is no dropbar to update, but the HUD is still revalidated and
		// repainted.
		if (this._instrument != null) {
			this._instrument.updateDropBar();
		}
		this.hud.validate();
		repaint();
	}

	private JComponent blankness;

	public void setBlankness(JComponent comp) {
		this.blankness = comp;
	}

	/**
	 * Layers are painted bottom to top in a fixed order, and moving a call changes what covers
	 * what: buffers, optional early mask, lower templates and markers, items, creatures, upper
	 * templates, late mask, upper markers, scroller, instrument, animations.
	 */
	@Override
	protected final void paintComponent(Graphics g) {
		// Refreshed on every paint, so a change to the app's setting applies from the next repaint
		// on.
		this.invertRotation = this.app.isRotateInverted();
		if (null == this._sizeView || this._sizeView.width <= 0 || this._sizeView.height <= 0) {
			LoggingManager.debug(GenericMapView.class, "Ignoring case where map size is negative");
		} else {

			final Graphics2D gr2D = (Graphics2D) g;

			// With no map the whole view gets the out-of-bounds colour and the placeholder at its
			// preferred size, painted through a clipped graphics centered in the view: a 200x40
			// placeholder in 800x600 lands at (300,280).
			if (this._map == null) {
				gr2D.setColor(D20LF.C.Map.outOfBounds);
				gr2D.fillRect(0, 0, this._sizeView.width, this._sizeView.height);
				if (null != this.blankness) {
					final Dimension blankSize = this.blankness.getPreferredSize();
					this.blankness.setSize(blankSize);

					int x = (this._sizeView.width - blankSize.width) / 2;
					int y = (this._sizeView.height - blankSize.height) / 2;
					Graphics fucked = gr2D.create(x, y, blankSize.width, blankSize.height);
					this.blankness.paint(fucked);
				}
				return;
			}

			this.rotateArrow = this.app.isRotateArrow();
			this.rotatePic = this.app.isRotatePic();
			this.showCreatureBorder = this.app.isShowCreatureBorder();

			// --- floor image info
			if (this.floorDirty) {
				// The buffer is replaced only on a size change; otherwise the old image is reused,
				// and paintMapBorder's full-view fill paints over its previous contents.
				if (!this.lastFloorSize.equals(this._sizeView)) {
					this.floorBuffer = new BufferedImage(this._sizeView.width, this._sizeView.height, BufferedImage.TYPE_INT_ARGB);
					this.lastFloorSize = this._sizeView;
				}

				Graphics2D bufG = (Graphics2D) this.floorBuffer.getGraphics();
					Dimension dim = this._map.getSize();

					// Steps inside the floor buffer: mask fill and canvas, base tile layer,
					// auto-scaling images, the second tile layer, then the grid. Images therefore
					// sit between the two tile layers.
					paintMapBorder(bufG, dim);
					short[][] floor0 = this._map.peekFloor0();
					paintFloor(bufG, floor0, dim);
					paintASI(bufG);
					short[][] floor1 = this._map.peekFloor();
					paintFloor(bufG, floor1, dim);
					if (this._state.isGridVisible() && this._state.getPixelsPerCell() >= GRID_MIN_PIXELS_PER_CELL) {
						paintGrid(bufG);
					}
					bufG.dispose();

				this.floorDirty = false;
			}

			// Stops before drawImage would dereference a missing buffer and shows the
			// out-of-bounds fill instead.
			if (this.floorBuffer == null) {
				LoggingManager.warn(GenericMapView.class, "Failed to build _bufferFloor");
				gr2D.setColor(D20LF.C.Map.outOfBounds);
				gr2D.fillRect(0, 0, this._sizeView.width, this._sizeView.height);
				return;
			}

			if (this.wallsDirty) {
				// The wall buffer is reallocated on a size change and then passed through
				// JAdvImageFactory.washImage before walls are redrawn; unlike the floor buffer,
				// nothing else covers its old pixels.
				if (!this.lastWallSize.equals(this._sizeView)) {
					this.wallBuffer = new BufferedImage(this._sizeView.width, this._sizeView.height, BufferedImage.TYPE_INT_ARGB);
					this.lastWallSize = this._sizeView;
				}
				JAdvImageFactory.washImage(this.wallBuffer);
				Graphics2D bufG = (Graphics2D) this.wallBuffer.getGraphics();
				paintWalls(bufG);
				bufG.dispose();
				this.wallsDirty = false;
			}

			// Both cached layers are drawn at the origin because each is exactly the view size.
			gr2D.drawImage(this.floorBuffer, 0, 0, this);
			gr2D.drawImage(this.wallBuffer, 0, 0, this);

			if (this.maskFirst) {
				paintMask(gr2D);
			}

			// --- Draw the Chalk ---
			if (!this.templatesAboveCreatures) {
				paintTemplates(gr2D);
			}
			paintMarkers(gr2D, true);

			// --- Draw Items ---
			paintItems(gr2D);

			// --- Overlay the combored creatures and creature shadows
			paintCreatures(gr2D);

			// --- Overlay the Chalk ---
			if (this.templatesAboveCreatures) {
				paintTemplates(gr2D);
			}
			if (!this.maskFirst) {
				paintMask(gr2D);
			}
			paintMarkers(gr2D, false); // above mask to ignore fog of war

			this.autoScroller.paintIfNecessary(gr2D);

			// --- Overlay the active MapInstrument
			if (this._instrument != null) {
				// Instrument failures are logged, not rethrown, so the animation layer below is
				// still painted.
				try {
					if (this.mouseOver) {
						this._instrument.draw(gr2D, this);
					} else {
						this._instrument.drawNotOver(gr2D, this);
					}
				} catch (Exception unknown) {
					LoggingManager.severe(GenericMapView.class, "Unexpected exception drawing instrument", unknown);
				}
			}

			// --- Overlay the animations
			this.animations.paintImmediate(gr2D, this._sizeView);
		}
	}

	private void paintTemplates(Graphics2D gr2D) {
		for(MapTemplate template:this._map.getTemplates()) {
			template.paintImmediate(gr2D, this);
		}
	}

	/**
	 * Walks the list from last to first, so the marker at index 0 is painted last and ends up on
	 * top; a marker whose layer is neither Below nor Above is painted in neither pass.
	 */
	private void paintMarkers(Graphics2D gr2D, boolean belowLayer) {
		List<MapMarker> markers = this._map.accessMarkers();
		for(int i=markers.size();i-->0;) {
			MapMarker marker = markers.get(i);
			if((belowLayer && MapMarker.Layer.Below==marker.getLayer()) || (!belowLayer && MapMarker.Layer.Above==marker.getLayer())) {
				marker.paintImmediate(gr2D, this);
			}
		}
	}

	protected abstract void paintMask(Graphics2D gr2D);

	/**
	 * Skips cells outside the viewport and cells holding tile id 0, so parts of a layer with id 0
	 * let the layer beneath show through.
	 */
	private void paintFloor(Graphics2D gr2D, short[][] floor, Dimension dim) {
		int h = dim.height;
		int w = dim.width;
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				if (this.cellVisible[row][col] && floor[row][col] != 0 && floor[row][col] != 0) {
					paintCell(gr2D, getCellBounds(col, row), floor, col, row);
				}
			}
		}
	}

	/**
	 * Lines span the visible cells' pixel rectangle with both ends inclusive. Visible cells
	 * (2,3,5,4) at 20 pixels give a 100x80 rectangle, so 5 horizontal lines at 0,20,…,80 relative
	 * offsets and 6 vertical lines.
	 */
	protected void paintGrid(Graphics2D gr2D) {
		if(null!=this._map) {
			gr2D.setColor(this._map.getGridColor());
		} else {
			gr2D.setColor(D20LF.C.Map.grid());
		}

		gr2D.setStroke(new BasicStroke(1.0f));
		Rectangle bounds = getFootprintBounds(this.visibleCells);

		// The step equals the cell size, so a line is drawn on every cell edge.
		int inc = this._state.getPixelsPerCell();

		final int bottom = bounds.y + bounds.height;
		final int right = bounds.x + bounds.width;

		// Horizontal lines
		for (int y = bounds.y; y <= bottom; y += inc) {
			gr2D.drawLine(bounds.x, y, right, y);
		}

		// Vertical lines
		for (int x = bounds.x; x <= right; x += inc) {
			gr2D.drawLine(x, bounds.y, x, bottom);
		}
	}

	protected void paintASI(Graphics2D gr2D) {
		// --- add an AutoScalingImage
		for (AutoScalingImage image : this._map.accessBundle_AutoScalingImage().accessBundle()) {
			// An image is painted when it reports itself visible or when shouldDrawASI allows it;
			// with the default hook below, every image is painted.
			Rectangle footprint = getFootprintBounds(image.getFootprint());
			boolean visible = image.determineIfItemIsVisible();
			if (visible || shouldDrawASI(image)) {
				image.paint(gr2D, this, footprint);
			}
		}
	}

	/**
	 * Hook for subclasses to hide images that are not visible; the base view shows all of them.
	 */
	protected boolean shouldDrawASI(AutoScalingImage image) {
		return true;
	}

	public void processASI(Graphics2D gr2D, AutoScalingImage image) {
		// Do nothing.
	}

	/**
	 * Hook; when a subclass returns true, paintMapBorder outlines the map rectangle in a contrast
	 * colour.
	 */
	protected boolean paintMapBoundary() {
		return false;
	}

	/**
	 * Fills the whole view with the mask colour, then the map's pixel rectangle with the canvas
	 * colour. Width and height run from cell (0,0)'s corner to the far cell's far edge: a 10x8 map
	 * at 20 pixels gives 200x160.
	 */
	protected void paintMapBorder(Graphics2D gr2D, Dimension dim) {
		Color maskColor = this._map.getMaskColor();
		gr2D.setColor(maskColor);
		gr2D.fillRect(0, 0, this._sizeView.width, this._sizeView.height);

		Rectangle bounds = getCellBounds(0, 0);
		Rectangle farPoint = getCellBounds(dim.width - 1, dim.height - 1);
		int width = farPoint.x - bounds.x + farPoint.width;
		int height = farPoint.y - bounds.y + farPoint.height;

		if (paintMapBoundary()) {
			gr2D.setColor(LAF.Colors.contrast(maskColor));
			Stroke orig = gr2D.getStroke();
			// The outline is a quarter of a cell wide but at least 4 pixels: 40 pixels per cell
			// gives 10, 8 pixels per cell gives 4. The original stroke is restored afterwards.
			gr2D.setStroke(new BasicStroke(Math.max((this._state.getPixelsPerCell() / 4), 4)));
			gr2D.drawRect(bounds.x, bounds.y, width, height);
			gr2D.setStroke(orig);
		}

		gr2D.setColor(this._map.getCanvasColor());
		// The canvas is filled after the outline, so it covers the inner half of the stroke.
		gr2D.fillRect(bounds.x, bounds.y, width, height);
	}

	protected void paintCell(Graphics2D gr2D, Rectangle bounds, short[][] floor, int col, int row) {
		short imgUIN = floor[row][col];
		Image floorImg;
		// Cache hits need both the same tile id and the same cell size; a miss loads the floor
		// image and stores a copy scaled to the cell.
		if (this.zoomCache.isCached(imgUIN, bounds.width, bounds.height)) {
			floorImg = this.zoomCache.fetch(imgUIN);
		} else {
			floorImg = this.zoomCache.cache(imgUIN, this._imgProvider.getFloorImage(imgUIN), bounds.width, bounds.height, this);
		}
		gr2D.drawImage(floorImg, bounds.x, bounds.y, this);
	}

	protected void paintWalls(Graphics2D gr2D) {
		// Walls may change the stroke while drawing; it is restored so later painting on this
		// graphics is unaffected.
		Stroke defStroke = gr2D.getStroke();

		Iterator<GenericMapWall> i = this._map.getWalls().iterator();
		while (i.hasNext()) {
			i.next().draw(gr2D, this);
		}

		gr2D.setStroke(defStroke);
	}

	protected void paintItems(Graphics2D gr2D) {
		final int pixels = this._state.getPixelsPerCell();
		List<? extends PublicItemInPlay> items = this._map.getItems();
		for (PublicItemInPlay item : items) {
			Rectangle bounds = getFootprintBounds(item.getFootprint());

			// Items entirely outside the view are skipped; the three false arguments sit where
			// creature painting passes its rotation flags and damage display.
			if (bounds.intersects(0, 0, this._sizeView.width, this._sizeView.height)) {
				item.paint(this.app, gr2D, this._imgProvider, this, bounds, pixels, isItemVisible(item), false, false, false, this.binder, this.showCreatureBorder, this.unitsPrefs);
			}
		}
	}

	protected abstract boolean showDamage();

	/**
	 * Uses a child graphics, so colour and stroke changes here do not leak into later layers.
	 */
	protected void paintCreatures(Graphics2D gr2D) {
		final int pixels = this._state.getPixelsPerCell();

		gr2D = (Graphics2D)gr2D.create();

		List<AbstractCreatureInPlay> offscreen = new ArrayList<>();

		MobSelectionModel selector = this.app.accessSelectedCreatures();

		AbstractCreatureInPlay current = (AbstractCreatureInPlay) this._init.accessCurrentCreature();

		// Each creature is painted inside its own try, so one failing creature is logged and the
		// rest are still drawn.
		for(AbstractCreatureInPlay creature:this._map.getCreatures()) {
			try {
				final Rectangle bounds = getFootprintBounds(creature.getFootprint());
				
				// draw any movement paths
				MapObjectMovementModel movement = creature.getMovement();
				// Movement paths are drawn even for off-screen creatures, so a path entering the
				// view from outside still shows.
				if (movement != null) {
					paintMovementPath(gr2D, creature, pixels);
				}
				
				if (bounds.intersects(0, 0, this._sizeView.width, this._sizeView.height)) {
					
					// Bounds are shrunk before the selection box and the creature are drawn, so
					// the box matches the shrunken figure.
					shrinkForSize(bounds, creature.accessSize());
					
					if(selector.isSelected(creature)) {
						// A selected creature gets its team colour at alpha 200 behind it and a
						// faint dark outline kept one pixel inside the box.
						gr2D.setColor(D20LF.C.withAlpha(D20LF.Team.color(creature.getTemplate().getTeam()), 200));
						gr2D.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
						gr2D.setColor(new Color(0,0,0,100));
						gr2D.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
					}

					creature.paint(this.app, gr2D, this._imgProvider, this, bounds, pixels, isCreatureVisible(creature), this.rotatePic, this.rotateArrow, showDamage(), this.binder, this.showCreatureBorder, this.unitsPrefs);

					if (this.app.isCreatureIDShowing()) {
						String id = Long.toString(creature.getUIN());
						D20LF.FX.paintMessageOverAlpha(gr2D, id, bounds, pixels);
					}
				} else {
					// Off-screen creatures are collected and get their edge arrows only after
					// every creature has been drawn, so the arrows stay on top.
					offscreen.add(creature);
				}
			}catch(Exception unknown) {
				LoggingManager.severe(GenericMapView.class, "Failed to paint ctr: "+creature, unknown);
			}
		}

		// Draw a symbol marking the active Creature
		if (current != null) {
			// The turn marker is drawn only when the current creature's map id matches this map
			// and its footprint overlaps the view.
			Long mapUIN = current.getMapUIN();
			if (mapUIN != null) {
				if(mapUIN.equals(this._map.getUIN())) {
					Rectangle bounds = getFootprintBounds(current.getFootprint());
					if(bounds.intersects(0, 0, this._sizeView.width, this._sizeView.height)) {
						paintOnscreenIndicator(gr2D, current, bounds, pixels);
					}
				}
			}
		}

		// Draw off screen indicators
		for (AbstractCreatureInPlay actor : offscreen) {
			paintOffscreenIndicator(gr2D, actor, pixels);
		}

		gr2D.dispose();
	}

	/**
	 * Scales a cell rectangle about its center for the four smallest size codes; other sizes keep
	 * a factor of 1 and stay unchanged. A 40x40 box at (100,100) for TINY (0.65) becomes 26x26 at
	 * (107,107).
	 */
	private void shrinkForSize(Rectangle bounds, byte accessSize) {
		
		double widthFactor = 0;
		double heightFactor = 0;
		double scaleFactor = 1;
		
		// the four smallest size categories are drawn shrunk inside their cell
		switch (accessSize) {
		case D20Rules.Size.FINE:
			scaleFactor = 0.35;
			break;
		case D20Rules.Size.DIMINUTIVE:
			scaleFactor = 0.5;
			break;
		case D20Rules.Size.TINY:
			scaleFactor = 0.65;
			break;
		case D20Rules.Size.SMALL:
			scaleFactor = 0.85;
			break;
		}
		
		widthFactor = (bounds.getWidth() - bounds.getWidth() * scaleFactor)/2;
		heightFactor = (bounds.getHeight() - bounds.getHeight() * scaleFactor)/2;
		
		bounds.setFrame(bounds.getX() + widthFactor, bounds.getY() + heightFactor, bounds.getWidth() * scaleFactor, bounds.getHeight() * scaleFactor);
		
	}

	protected abstract boolean isCreatureVisible(AbstractCreatureInPlay creature);

	protected abstract boolean isItemVisible(PublicItemInPlay item);

	private void paintMovementPath(Graphics2D gr2D, AbstractCreatureInPlay creature, int pixels) {

		gr2D = (Graphics2D) gr2D.create();

		MapObjectMovementModel movement = creature.getMovement();

		Rectangle paintBounds = creature.getFootprint();
		// The wide stroke is as wide as the creature's footprint in pixels, so 30 pixels per cell
		// and a 2-cell-wide creature give 60; the narrow stroke is a fifth of a cell, at least 1.
		BasicStroke thickPath = new BasicStroke(pixels * paintBounds.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke thinPath = new BasicStroke(Math.max(1, pixels / 5), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		// Both strokes share one translucent off-white, so the narrow line over the wide band
		// shows as a denser core.
		gr2D.setColor(D20LF.C.withAlpha(D20ImageEffects.OFF_WHITE, 95));

		List<Point> path = movement.accessReturnPath();

		// finalize path
		path.add(creature.getLocation());

		GeneralPath linearPath = new GeneralPath();

		Iterator<Point> pathSteps = path.iterator();
		Point firstStep = pathSteps.next();
		// The footprint rectangle is reused as a cursor, moved to each step, so every path point
		// is the center of the footprint at that step.
		paintBounds.x = firstStep.x;
		paintBounds.y = firstStep.y;
		Rectangle bounds = getFootprintBounds(paintBounds);
		linearPath.moveTo(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		while (pathSteps.hasNext()) {
			Point nextStep = pathSteps.next();
			paintBounds.x = nextStep.x;
			paintBounds.y = nextStep.y;
			bounds = getFootprintBounds(paintBounds);
			linearPath.lineTo(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		}

		gr2D.setStroke(thickPath);
		gr2D.draw(linearPath);

		gr2D.setStroke(thinPath);
		gr2D.draw(linearPath);

		gr2D.dispose();
	}

	/**
	 * Draws a 30-pixel team-coloured line at the view edge on the side facing the creature. It
	 * compares the creature's resolveCenter result with the focus cell and picks the edge by
	 * comparing the direction's angle with the view diagonal's angle b.
	 */
	private void paintOffscreenIndicator(Graphics2D gr2D, AbstractCreatureInPlay mob, int pixels) {
		final int arrowLengthPixls = 30;
		Point focusCell = this._state.getFocus();
		Point focusPix = getCellLocation(focusCell);
		Point mobPix = mob.resolveCenter();

		gr2D.setColor(D20LF.C.withAlpha(D20LF.Team.color(mob.getTemplate().getTeam()), 140));
		gr2D.setStroke(new BasicStroke(Math.max(1, pixels / 4)));
		int x1 = 0, y1 = 0;
		int x2 = 0, y2 = 0;
		// Same column as the focus: vertical line at the focus column, from the top edge when the
		// creature is above, from the bottom edge otherwise.
		if (focusCell.x == mobPix.x) {
			x1 = focusPix.x;
			x2 = x1;
			boolean up = (mobPix.y < focusCell.y);
			if (up) {
				y1 = 0;
				y2 = 30;
			} else {
				y1 = this._sizeView.height - 1;
				y2 = y1 - 30;
			}
		} else if (focusCell.y == mobPix.y) {
			y1 = focusPix.y;
			y2 = y1;
			boolean left = (mobPix.x < focusCell.x);
			if (left) {
				x1 = 0;
				x2 = 30;
			} else {
				x1 = this._sizeView.width - 1;
				x2 = x1 - 30;
			}
		} else {
			if (mobPix.x > focusCell.x) {

				// Screen y grows downward, so the slope is negated to make a positive a mean "up
				// and right". Against an 800x600 view, b = atan(600/800) ≈ 0.64. A creature 4
				// right and 1 up gives a ≈ 0.245 < b, so the line starts on the right edge at
				// (799, 300 - 100) = (799,200) and ends near (769,207).
				double a = -Math.atan((double) (mobPix.y - focusCell.y) / (mobPix.x - focusCell.x));
				double b = Math.atan((double) this._sizeView.height / this._sizeView.width);
				if (a >= 0) {
					if (a >= b) {
						x1 = this._centerView.x + (int) (this._centerView.y / Math.tan(a));
						y1 = 0;
					} else {
						x1 = this._sizeView.width - 1;
						y1 = this._centerView.y - (int) (this._centerView.x * Math.tan(a));
					}

					x2 = (int) (x1 - (arrowLengthPixls * Math.cos(a)));
					y2 = (int) (y1 + (arrowLengthPixls * Math.sin(a)));

				} else {
					a = -a;
					if (a < b) {
						x1 = this._sizeView.width - 1;
						y1 = this._centerView.y + (int) (this._centerView.x * Math.tan(a));
					} else {
						x1 = this._centerView.x + (int) (this._centerView.y / Math.tan(a));
						y1 = this._sizeView.height - 1;
					}

					x2 = (int) (x1 - (arrowLengthPixls * Math.cos(a)));
					y2 = (int) (y1 - (arrowLengthPixls * Math.sin(a)));
				}
			} else {
				// Mirror of the branch above for creatures left of the focus: the left edge
				// replaces the right, and the line runs inward by adding the cosine term.
				double a = Math.atan((double) (focusCell.y - mobPix.y) / (focusCell.x - mobPix.x));
				double b = Math.atan((double) this._sizeView.height / this._sizeView.width);
				if (a >= 0) {
					if (a >= b) {
						x1 = this._centerView.x - (int) (this._centerView.y / Math.tan(a));
						y1 = 0;
					} else {
						x1 = 0;
						y1 = this._centerView.y - (int) (this._centerView.x * Math.tan(a));
					}

					x2 = (int) (x1 + (arrowLengthPixls * Math.cos(a)));
					y2 = (int) (y1 + (arrowLengthPixls * Math.sin(a)));

				} else {
					a = -a;
					if (a < b) {
						x1 = 0;
						y1 = this._centerView.y + (int) (this._centerView.x * Math.tan(a));
					} else {
						x1 = this._centerView.x - (int) (this._centerView.y / Math.tan(a));
						y1 = this._sizeView.height - 1;
					}

					x2 = (int) (x1 + (arrowLengthPixls * Math.cos(a)));
					y2 = (int) (y1 - (arrowLengthPixls * Math.sin(a)));
				}
			}
		}

		gr2D.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws four team-coloured triangles, one at the midpoint of each side, each with its base on
	 * the edge and its tip offset pixels outside. offset is half of two-thirds of a cell, at least
	 * 1 before halving: 30 pixels per cell gives 10, 1 pixel gives 0.
	 */
	private void paintOnscreenIndicator(Graphics2D gr2D, AbstractCreatureInPlay mob, Rectangle bounds, int pixels) {
		gr2D.setColor(D20LF.C.withAlpha(D20LF.Team.color(mob.getTemplate().getTeam()), 200));
		int offset = Math.max((2 * pixels) / 3, 1) / 2;
		int x1 = bounds.x + (bounds.width / 2);
		int y1 = bounds.y + (bounds.height / 2);
		int right = bounds.x + bounds.width;
		int bottom = bounds.y + bounds.height;

		int points[] = new int[3];

		points[0] = x1;
		points[1] = x1 + offset;
		points[2] = x1 - offset;
		int yPoints[] = new int[3];
		yPoints[0] = bounds.y - offset;
		yPoints[1] = bounds.y;
		yPoints[2] = bounds.y;

		gr2D.fill(new Polygon(points, yPoints, points.length));

		yPoints[0] = bottom + offset;
		yPoints[1] = bottom;
		yPoints[2] = bottom;

		gr2D.fill(new Polygon(points, yPoints, points.length));

		points[0] = bounds.x - offset;
		points[1] = bounds.x;
		points[2] = bounds.x;

		yPoints[0] = y1;
		yPoints[1] = y1 - offset;
		yPoints[2] = y1 + offset;

		gr2D.fill(new Polygon(points, yPoints, points.length));

		points[0] = right + offset;
		points[1] = right;
		points[2] = right;

		gr2D.fill(new Polygon(points, yPoints, points.length));
	}

	/**
	 * Half a cell on each axis whose map length is odd, else 0; an 11x8 map at 20 pixels gives
	 * (10,0). Subtracting it centers the focus cell on the view center along odd axes, while even
	 * axes put a cell corner there.
	 */
	private Point cellOffset() {
		Dimension d = this._map.getSize();
		int size = this._state.getPixelsPerCell();
		int half = size / 2;
		return new Point(d.width % 2 == 1 ? half : 0, d.height % 2 == 1 ? half : 0);
	}

	/**
	 * @return the pixel bounds of the designated map cell; never null.
	 */
	public final Rectangle getCellBounds(Point location) {
		return getCellBounds(location.x, location.y);
	}

	/**
	 * Splits each coordinate into whole cells and a pixel fraction. With focus (5,5), 20 pixels,
	 * center (400,300) and an even map, (7.5,4.25) maps to (450,285); an odd width would move x 10
	 * pixels left.
	 */
	public Point resolvePixelLocationFromMapLocation(Point2D.Float location) {
		Point focusCell = this._state.getFocus();
		int pixels = this._state.getPixelsPerCell();
		int deltaX = (int) location.x - focusCell.x;
		int deltaY = (int) location.y - focusCell.y;
		int offsetX = (int) ((location.x - ((int) location.x)) * pixels);
		int offsetY = (int) ((location.y - ((int) location.y)) * pixels);
		Point upperLeft = new Point(this._centerView.x + deltaX * pixels + offsetX, this._centerView.y + deltaY * pixels + offsetY);
		Dimension mapBounds = this._map.getSize();

		if (mapBounds.width % 2 == 1) {
			// Adjust if odd width
			upperLeft.x -= pixels / 2;
		}
		if (mapBounds.height % 2 == 1) {
			// Adjust if odd height
			upperLeft.y -= pixels / 2;
		}
		return upperLeft;
	}

	public Point2D.Float resolveMapLocationFromPixelLocation(Point pixelPoint) {
		// Always works at sub-cell precision and returns the inverse of
		// resolvePixelLocationFromMapLocation, in floats.
		Point2D.Double mapPoint = mapFromViewToWorld(pixelPoint.x, pixelPoint.y, true);
		return new Point2D.Float((float) mapPoint.getX(), (float) mapPoint.getY());
	}

	public float resolveMapLengthInCellsToPixelLength(float lengthCells) {
		float pixelsOfCell = this._state.getPixelsPerCell();
		return lengthCells * pixelsOfCell;
	}

	/**
	 * @return location for given MouseEvent on the map; <b>always</b> returns a location.
	 */
	public final Point2D.Double mapFromViewToWorld(MouseEvent event, boolean subCelled) {
		return mapFromViewToWorld(event.getX(), event.getY(), subCelled);
	}

	/**
	 * @return location for given Point on the map; <b>always</b> returns a location.
	 */
	public final Point2D.Double mapFromViewToWorld(Point point, boolean subCelled) {
		return mapFromViewToWorld(point.x, point.y, subCelled);
	}

	/**
	 * Removes the center, re-adds the odd-axis half cell, then divides by the cell size: with the
	 * setup above, pixel (450,285) gives (7.5,4.25). The pixel is truncated to int first; the
	 * subCelled flag does not change the result.
	 */
	public final Point2D.Double mapFromViewToWorld(float x, float y, boolean subCelled) {
		Point offset = cellOffset();
		Point p = new Point((int) x - this._centerView.x + offset.x, (int) y - this._centerView.y + offset.y);
		float cellSize = this._state.getPixelsPerCell();
		Point focusCell = this._state.getFocus();

		return new Point2D.Double(p.x / cellSize + focusCell.x, p.y / cellSize + focusCell.y);
	}

	/**
	 * Pure scaling with no focus or center offset, used for lengths and map-relative pixel
	 * positions; the result passes through float precision.
	 */
	public final Point2D.Double mapFromWorldToPixel(double x, double y) {
		float cellSize = this._state.getPixelsPerCell();
		return new Point2D.Double((float) (x * cellSize), (float) (y * cellSize));
	}

	public static Point2D.Double mapFromWorldToPixel(double x, double y, float pixelsPerCell) {
		return new Point2D.Double((float) (x * pixelsPerCell), (float) (y * pixelsPerCell));
	}

	public final Point2D.Double mapFromPixelToWorld(double x, double y) {
		float cellSize = this._state.getPixelsPerCell();
		return new Point2D.Double((float) (x / cellSize), (float) (y / cellSize));
	}

	/**
	 * Takes a point in cell units despite the parameter name: with focus (5,5), 20 pixels, center
	 * (400,300) and an even map, (7.5,4.25) becomes (450,285).
	 */
	public final Point2D.Double mapFromWorldToView(Point2D.Double mapPixel) {
		Point focusCell = this._state.getFocus();
		double xOffset = mapPixel.x - focusCell.x;
		double yOffset = mapPixel.y - focusCell.y;
		int pixelsPerCell = this._state.getPixelsPerCell();

		Point offsetCenter = cellOffset();
		return new Point2D.Double(this._centerView.x + (xOffset * pixelsPerCell) - offsetCenter.x, this._centerView.y + (yOffset * pixelsPerCell) - offsetCenter.y);
	}

	public final Rectangle getCellBounds(int col, int row) {

		Point focusCell = this._state.getFocus();
		int xOffset = col - focusCell.x;
		int yOffset = row - focusCell.y;

		int pixelsPerCell = this._state.getPixelsPerCell();

		Point offsetCenter = cellOffset();
		// Cell (7,4) with focus (5,5), 20 pixels, center (400,300) and an even map gives
		// (440,280,20,20).
		Rectangle bounds = new Rectangle(this._centerView.x + xOffset * pixelsPerCell - offsetCenter.x, this._centerView.y + yOffset * pixelsPerCell - offsetCenter.y, pixelsPerCell, pixelsPerCell);

		return bounds;
	}

	/**
	 * @return the center of the designated map cell; never null.
	 */
	public final Point getCellLocation(Point coord) {

		Point focusCell = this._state.getFocus();
		int xOffset = coord.x - focusCell.x;
		int yOffset = coord.y - focusCell.y;

		int pixelsPerCell = this._state.getPixelsPerCell();

		Point offsetCenter = cellOffset();
		// Adds half a cell to the cell's corner; with the setup above, cell (7,4) gives (450,290).
		Point location = new Point(this._centerView.x + xOffset * pixelsPerCell - offsetCenter.x + pixelsPerCell / 2, this._centerView.y + yOffset * pixelsPerCell - offsetCenter.y + pixelsPerCell
				/ 2);

		return location;
	}

	/**
	 * @return center of the view; never null.
	 */
	public final Point getCenterView() {
		return this._centerView;
	}

	/**
	 * @return upper left vertex for the designated map cell; never null.
	 */
	public final Point getVertex(int col, int row) {
		Point focusCell = this._state.getFocus();
		int xOffset = col - focusCell.x;
		int yOffset = row - focusCell.y;

		int pixelsPerCell = this._state.getPixelsPerCell();

		Point offsetCenter = cellOffset();
		// Same corner as getCellBounds, without the size.
		return new Point(this._centerView.x + xOffset * pixelsPerCell - offsetCenter.x, this._centerView.y + yOffset * pixelsPerCell - offsetCenter.y);
	}

	/**
	 * Cells per grid unit. This view draws one grid unit per cell.
	 */
	public int getGridScale() {
		return 1;
	}

	/**
	 * @return pixel bounds covered by the given footprint; never null.
	 */
	public final Rectangle getFootprintBounds(Rectangle footprint) {
		Point focusCell = this._state.getFocus();
		int xOffset = footprint.x - focusCell.x;
		int yOffset = footprint.y - focusCell.y;

		int pixelsPerCell = this._state.getPixelsPerCell();

		Point offsetCenter = cellOffset();
		// The corner comes from the footprint's first cell and the size scales with the footprint:
		// (7,4,2,3) gives (440,280,40,60) with the setup above.
		return new Rectangle(this._centerView.x + xOffset * pixelsPerCell - offsetCenter.x, this._centerView.y + yOffset * pixelsPerCell - offsetCenter.y, pixelsPerCell * footprint.width,
				pixelsPerCell * footprint.height);
	}

	/**
	 * @return proximate vertex coord for the given screen location; null when off the map.
	 */
	public final Point getVertexCoord(Point location) {
		return getVertexCoord(location, false);
	}

	/**
	 * Shifts the point by half a cell before dividing, so the result is the nearest grid corner
	 * rather than the cell under the point. On an even map with center x 400, focus x 5 and 20
	 * pixels, x=455 yields vertex 8 (pixel 460) and x=445 yields 7 (pixel 440). Returns null
	 * before the first resize.
	 */
	public final Point getVertexCoord(Point location, boolean findEvenOffMapBecausePainting) {
		if (null == this._centerView) {
			return null;
		}

		int halfCell = (this._state.getPixelsPerCell() / 2);

		Point offset = cellOffset();

		Point p = new Point(location.x - this._centerView.x + halfCell, location.y - this._centerView.y + halfCell);
		int pixelsPerCell = this._state.getPixelsPerCell();
		Point focusCell = this._state.getFocus();

		if (offset.x != 0) {
			if (p.x > offset.x) {
				p.x += offset.x;
			} else if (p.x <= offset.x) {
				p.x -= offset.x;
			}
		} else {
			if (p.x < 0) {
				p.x -= pixelsPerCell;
			}
		}

		if (offset.y != 0) {
			if (p.y > offset.y) {
				p.y += offset.y;
			} else if (p.y <= offset.y) {
				p.y -= offset.y;
			}
		} else {
			if (p.y < 0) {
				p.y -= pixelsPerCell;
			}
		}

		int cX = (p.x / pixelsPerCell) + focusCell.x;
		int cY = (p.y / pixelsPerCell) + focusCell.y;

		Dimension mapSize = this._map.getSize();

		if (findEvenOffMapBecausePainting) {
			return new Point(cX, cY);
		} else {
			// Vertex indices run from 0 to the map size inclusive, since an n-cell axis has n+1
			// grid lines; that is why equality with width or height is accepted.
			if (cX < 0 || cX > mapSize.width || cY < 0 || cY > mapSize.height) {
				return null;
			}

			return new Point(cX, cY);
		}
	}

	/**
	 * @return coordinate on the map for the given Point on the screen; null for an out of bounds case.
	 */
	public final Point getCellCoord(Point location) {
		return getCellCoord(location, false);
	}

	/**
	 * Returns null without a map, and null for cells outside the map unless the flag asks for the
	 * raw coordinate.
	 */
	public final Point getCellCoord(Point location, boolean findEvenOffMapBecausePainting) {
		if (null == this._map) {
			return null;
		}

		Point offset = cellOffset();

		Point p = new Point(location.x - this._centerView.x, location.y - this._centerView.y);
		int pixelsPerCell = this._state.getPixelsPerCell();
		Point focusCell = this._state.getFocus();

		// Integer division truncates toward zero, so offsets are adjusted to make division land in
		// the right cell. On odd axes, with offset 10 and 20 pixels, p=5 becomes -5 giving cell 0
		// and p=15 becomes 25 giving 1. On even axes a negative p loses a cell, so p=-5 becomes
		// -25 giving -1.
		if (offset.x != 0) {
			if (p.x > offset.x) {
				p.x += offset.x;
			} else if (p.x <= offset.x) {
				p.x -= offset.x;
			}
		} else {
			if (p.x < 0) {
				p.x -= pixelsPerCell;
			}
		}

		if (offset.y != 0) {
			if (p.y > offset.y) {
				p.y += offset.y;
			} else if (p.y <= offset.y) {
				p.y -= offset.y;
			}
		} else {
			if (p.y < 0) {
				p.y -= pixelsPerCell;
			}
		}

		int cX = (p.x / pixelsPerCell) + focusCell.x;
		int cY = (p.y / pixelsPerCell) + focusCell.y;

		if (findEvenOffMapBecausePainting) {
			return new Point(cX, cY);
		} else {
			if (!isCellOnMap(cX, cY)) {
				return null;
			}

			return new Point(cX, cY);
		}
	}

	/**
	 * True for 0 ≤ col < width and 0 ≤ row < height.
	 */
	public final boolean isCellOnMap(int col, int row) {
		Dimension mapSize = this._map.getSize();
		return col >= 0 && col < mapSize.width && row >= 0 && row < mapSize.height;
	}

	public Point getCellCoordIncludingOutOfBounds(Point location) {
		// Same arithmetic as getCellCoord without the map bounds check; returns null when the map,
		// the location or the view center is missing.
		if (null != this._map && null != location && null != this._centerView) {

			Point offset = cellOffset();

			Point p = new Point(location.x - this._centerView.x, location.y - this._centerView.y);
			int pixelsPerCell = this._state.getPixelsPerCell();
			Point focusCell = this._state.getFocus();

			if (offset.x != 0) {
				if (p.x > offset.x) {
					p.x += offset.x;
				} else if (p.x <= offset.x) {
					p.x -= offset.x;
				}
			} else {
				if (p.x < 0) {
					p.x -= pixelsPerCell;
				}
			}

			if (offset.y != 0) {
				if (p.y > offset.y) {
					p.y += offset.y;
				} else if (p.y <= offset.y) {
					p.y -= offset.y;
				}
			} else {
				if (p.y < 0) {
					p.y -= pixelsPerCell;
				}
			}

			int cX = (p.x / pixelsPerCell) + focusCell.x;
			int cY = (p.y / pixelsPerCell) + focusCell.y;

			return new Point(cX, cY);
		}

		return null;
	}

	/**
	 * Any notification from an observed model just schedules a repaint; the buffers stay as they
	 * are.
	 */
	public void update(Observable enginesObserved, Object reason) {
		repaint();
	}

	/**
	 * Does nothing before the first resize or without a map. It marks each cell as visible when
	 * its pixel box overlaps the view, and it measures visibleCells from that scan. Width counts
	 * hits in the first row that has any, and height counts rows with at least one hit.
	 */
	public final void rebuildCellsVisible() {
		if (this._sizeView == null || this._map == null)
			return;

		boolean metFirstCeilingColumn = false;
		boolean metFirstCeilingRow = false;
		boolean metFirstPixelRow = false;
		// Only width and height are reset; when no cell is visible, x and y keep their previous
		// values.
		this.visibleCells.width = 0;
		this.visibleCells.height = 0;

		Dimension size = this._map.getSize();

		for (int r = 0, rowsMax = size.height; r < rowsMax; r++) {
			boolean countHeight = true;
			for (int c = 0, colsMax = size.width; c < colsMax; c++) {
				Rectangle bounds = getCellBounds(c, r);
				if (bounds.intersects(0, 0, this._sizeView.width, this._sizeView.height)) {
					if (!metFirstCeilingColumn) {
						metFirstCeilingColumn = true;
						this.visibleCells.x = c;
					}
					if (!metFirstPixelRow) {
						this.visibleCells.width += 1;
					}
					if (!metFirstCeilingRow) {
						metFirstCeilingRow = true;
						this.visibleCells.y = r;
					}
					if (countHeight) {
						this.visibleCells.height += 1;
						countHeight = false;
					}

					this.cellVisible[r][c] = true;
				} else {
					this.cellVisible[r][c] = false;
				}
			}
			// Closing width counting after the first row with a hit relies on the visible cells
			// forming a rectangle, so that row already holds the full column span.
			if (this.visibleCells.height > 0) {
				if (!metFirstPixelRow) {
					metFirstPixelRow = true;
				}
			}
		}
	}

	/**
	 * bounds is in cell units, since it is compared against footprints; every creature it touches
	 * is passed to the selection model with the modifiers, and the model's resulting size decides
	 * whether the menu button appears.
	 */
	public void select(Rectangle bounds, int modifiers) {
		MobSelectionModel selector = this.app.accessSelectedCreatures();

		List<AbstractCreatureInPlay> selected = new ArrayList<>();

		for (AbstractCreatureInPlay mob : this._map.getCreatures()) {
			if (bounds.intersects(mob.getFootprint())) {
				selected.add(mob);
			}
		}

		selector.select(selected, modifiers);

		showCreatureMenu(selector.size(), selected);
	}

	private void showCreatureMenu(int selected, List<AbstractCreatureInPlay> candidates) {
		// The preference switches the button off entirely, and in that case any button already
		// floating is left alone.
		if(!accessApp().accessPreferences().accessBoolean("showCreatureMenuButton")) return;
		
		// The button appears only when exactly one creature is selected and the current user may
		// act on it; in any other case a floating button is cleared.
		if (selected != 1) {
			this.hud.clearFloat();
			return;
		}

		final AbstractCreatureInPlay creature = candidates.get(0);
		if(!creature.isActionable(this.app.accessUsername())) {
			this.hud.clearFloat();
			return;
		}

		// Checks at click time that the creature is still on the current map, because the map may
		// have changed since the button appeared; the popup opens at the button's position and the
		// button is cleared either way.
		@SuppressWarnings("serial") 
		class MenuAction extends AbstractAction {

			MenuAction() {
				super("+");
				putValue(SHORT_DESCRIPTION, "Show the menu for this Creature");
			}

			public void actionPerformed(ActionEvent e) {
				if(creature.isOnMap(accessMap())) {
					JComponent source = (JComponent) e.getSource();
					Point menuSpawnPoint = source.getLocation();
					MapInstrument_Default.launchPopup(GenericMapView.this, creature, menuSpawnPoint);
				}
				
				clearFloat();
			}

		}

		JButton button = LAF.Button.common(new MenuAction());

		Dimension buttonSize = button.getPreferredSize();
		button.setSize(buttonSize);

		// The button sits just right of the creature and is vertically centered on it; a 40x40
		// creature at (300,200) with a 30x24 button gives (340,208). Past the right edge, it is
		// pulled back to end at the edge.
		Rectangle creatureBounds = getFootprintBounds(creature.getFootprint());
		Point buttonLoc = creatureBounds.getLocation();
		buttonLoc.x += creatureBounds.width;
		Dimension mySize = getSize();
		if (buttonLoc.x >= mySize.width) {
			buttonLoc.x = getSize().width - buttonSize.width;
		}
		buttonLoc.y += (creatureBounds.height - buttonSize.height) / 2;

		this.hud.floatContent(button, buttonLoc);
	}

	public void select(Point coord, int modifiers) {
		MobSelectionModel selector = this.app.accessSelectedCreatures();

		// coord is a pixel point, converted to a cell; the hit creature is selected with the
		// modifiers and then moved to the front of the map's creature order.
		AbstractCreatureInPlay selected = (AbstractCreatureInPlay) this._map.getCreature(getCellCoord(coord));

		if (selected != null) {
			selector.select(selected, modifiers);
			showCreatureMenu(selector.size(), Collections.singletonList(selected));

			this._map.creatureToFront(selected);
		}
	}

	/**
	 * Clamps the location so the whole footprint stays inside the map, changing projectedLocation
	 * in place: a 2x2 creature on a 20x15 map sent to (19,-3) ends at (18,0). The zero checks run
	 * last, so a footprint larger than the map is pinned at 0.
	 */
	public void assignMobLocation(GenericMapObject mob, Point projectedLocation) {
		Rectangle mobBounds = mob.getFootprint();
		Dimension mapDimensions = this._map.getSize();

		// Check for a bounds violation of the map's limits ignoring height and width
		if (projectedLocation.x + mobBounds.width > mapDimensions.width) {
			projectedLocation.x = mapDimensions.width - mobBounds.width;
		}
		if (projectedLocation.y + mobBounds.height > mapDimensions.height) {
			projectedLocation.y = mapDimensions.height - mobBounds.height;
		}
		if (projectedLocation.x < 0) {
			projectedLocation.x = 0;
		}
		if (projectedLocation.y < 0) {
			projectedLocation.y = 0;
		}

		mob.setLocation(projectedLocation);
		clearFloat();
	}

	/**
	 * Convenience method.
	 */
	public final DecisionQueueVC accessDecisionQueue() {
		return this.app.accessMenu().accessDecisionGump().accessDecisionQueue();
	}

	public Point getCreatureCoordClosestToLocation(AbstractCreatureInPlay mob, Point location) {

		Point creatureCoordClosestToLocation = null;
		// Traverse all the creature's occupied cells to find which one is closest
		double currentDistance = Double.MAX_VALUE;
		// Euclidean distance to every occupied cell; the strict comparison keeps the first cell
		// found on ties, scanning column by column. A footprint (4,4,2,2) and location (10,4) give
		// (5,4); an empty footprint gives null.
		Rectangle footprint = mob.getFootprint();
		for (int u = 0; u < footprint.width; u++) {
			for (int v = 0; v < footprint.height; v++) {
				Point fetched = new Point(footprint.x + u, footprint.y + v);
				double possibleDistance = fetched.distance(location);
				if (possibleDistance < currentDistance) {
					creatureCoordClosestToLocation = fetched;
					currentDistance = possibleDistance;
				}
			}
		}

		return creatureCoordClosestToLocation;
	}

	public final Point resolveLocation_Cell(MouseEvent e, boolean showWhileOffMap) {
		// Picks between the bounded lookup, which returns null off the map, and the unbounded one,
		// which returns raw coordinates.
		if(!showWhileOffMap)
			return getCellCoord(e.getPoint());
		else
			return getCellCoordIncludingOutOfBounds(e.getPoint());
	}

	public void demandMapMarker(MapMarker subject) {
		MapMarker.MarkerKey key = subject.buildKey();
		// Refocuses once per matching marker, so with several matches the last one decides the
		// focus; coordinates are truncated to whole cells.
		for(MapMarker marker:this._map.accessMarkers()) {
			if(key.matches(marker)) {
				this.consoleView.refocusMap(new Point((int)marker.getX(), (int)marker.getY()));
			}
		}
	}

	public void demandFoWPolygon(com.calsatro.d20.common.geometry.Polygon subject) {
		// Focuses on the center of the polygon's bounds shifted by its position, truncated to
		// whole cells.
		Rectangle2D b = subject.calcBounds();
		Point2D.Double trans = subject.getPosition();
		int x = (int) (b.getX()+(b.getWidth()/2)+trans.x);
		int y = (int) (b.getY()+(b.getHeight()/2)+trans.y);
		this.consoleView.refocusMap(new Point(x, y));
	}

	public static void goTranslucent(Graphics2D gr2D, float opacity) {
		// Replaces the graphics' composite, so callers must restore the previous composite
		// themselves.
		gr2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
	}

	/**
	 * Builds the polygon's outline in map units with its translation applied: the first segment's
	 * start, then each segment's end, then closed. An empty segment list throws
	 * NoSuchElementException from the iterator.
	 */
	public static Shape normalize(com.calsatro.d20.common.geometry.Polygon source) {
		GeneralPath shape = new GeneralPath();

		Point2D.Double translation = source.getTranslation();

		LinkedList<Segment> segments = source.getSegments();
		Iterator<Segment> i = segments.iterator();
		Segment seg = i.next();
		{
			Knot start = seg.getSegStart();
			Point2D.Double point = start.getPoint();
			shape.moveTo(point.x + translation.x, point.y + translation.y);
		}

		{
			Knot end = seg.getSegEnd();
			Point2D.Double point = end.getPoint();

			shape.lineTo(point.x + translation.x, point.y + translation.y);
		}

		while (i.hasNext()) {
			seg = i.next();
			Knot end = seg.getSegEnd();
			Point2D.Double point = end.getPoint();

			shape.lineTo(point.x + translation.x, point.y + translation.y);
		}

		shape.closePath();

		return shape;
	}

	/**
	 * Rebuilds target in view pixels through mapFromWorldToView but leaves out the polygon's
	 * translation, which callers apply by transform. It starts at the first segment's start and
	 * adds each segment's end, skipping null ends; a null first start leaves only a closed empty
	 * path.
	 */
	public static void applyPolygon(com.calsatro.d20.common.geometry.Polygon source, GeneralPath target, SpaceMap map) {
		Point2D.Double point;

		LinkedList<Segment> segments = source.getSegments();

		target.reset();
		Segment seg = segments.getFirst();
		Knot knot = seg.getSegStart();
		if (knot != null) {
			point = knot.getPoint();
			point = map.mapFromWorldToView(point);

			target.moveTo(point.x, point.y);

			for (Segment nextSeg : segments) {
				Knot nextKnot = nextSeg.getSegEnd();
				if (nextKnot == null) {
					// useless to study :)
					continue;
				}
				point = nextKnot.getPoint();
				point = map.mapFromWorldToView(point);

				target.lineTo(point.x, point.y);
			}
		}

		target.closePath();
	}

	/**
	 * Keeps the area from the latest paintCeilingOverlap call.
	 */
	private Area ceilingArea = new Area();

	/**
	 * Fills everything on the map not covered by the given polygons with chroma; only the colour
	 * is restored afterwards.
	 */
	protected final void paintCeilingOverlap(Graphics2D gr2D, Dimension dim, List<com.calsatro.d20.common.geometry.Polygon> fow, Color chroma) {
		Color origColor = gr2D.getColor();

		gr2D.setColor(chroma);

		this.ceilingArea = buildCeilingArea(dim, fow, this);

		if (this.ceilingArea != null) {
			gr2D.fill(this.ceilingArea);
		}

		gr2D.setColor(origColor);
	}

	/**
	 * @return the polygons that are not visible.
	 */
	public static List<com.calsatro.d20.common.geometry.Polygon> peekRelevantToFoW(List<com.calsatro.d20.common.geometry.Polygon> polygons) {
		// Keeps the input order and the same polygon objects, dropping only those that report
		// themselves visible.
		List<com.calsatro.d20.common.geometry.Polygon> relevant = new LinkedList<>();
		for (com.calsatro.d20.common.geometry.Polygon polygon : polygons) {
			if (!polygon.isVisible()) {
				relevant.add(polygon);
			}
		}
		return relevant;
	}

	private static Area buildCeilingArea(Dimension dim, List<com.calsatro.d20.common.geometry.Polygon> visibility, SpaceMap panel) {

		/*
		 * Start from the whole map area in view space and subtract the union of all given polygons.
		 */
		// Get the shape of the map without FOW
		Point2D.Double point = new Point2D.Double(dim.getWidth(), dim.getHeight());
		// The map rectangle is scaled to pixels and its origin stays at 0, so a 10x8 map at 20
		// pixels gives a 200x160 area that is then moved to where map point (0,0) appears in the
		// view.
		point = panel.mapFromWorldToPixel(point.x, point.y);
		Point2D.Double originPoint = new Point2D.Double(0, 0);
		originPoint = panel.mapFromWorldToPixel(originPoint.x, originPoint.y);

		Rectangle2D.Double mapBoundingBox = new Rectangle2D.Double(originPoint.x, originPoint.y, point.x, point.y);

		Area ceiling = new Area(mapBoundingBox);

		// Read-in the map from map space to view space
		Point2D.Double mapSpaceTranslation = new Point2D.Double(0, 0);
		mapSpaceTranslation = panel.mapFromWorldToView(mapSpaceTranslation);
		AffineTransform translation = new AffineTransform();
		translation.setToIdentity();
		translation.translate(mapSpaceTranslation.x, mapSpaceTranslation.y);
		ceiling.transform(translation);

		// Without polygons, the whole map rectangle is the ceiling.
		if (visibility.isEmpty()) {
			return ceiling;
		}

		GeneralPath shape = new GeneralPath();
		Area unionFOW = new Area();
		for (com.calsatro.d20.common.geometry.Polygon polygon : visibility) {
			// Each polygon goes to view space through applyPolygon, then its own translation,
			// scaled to pixels, is applied before it joins the union that is cut from the ceiling.
			applyPolygon(polygon, shape, panel);

			Area area = new Area(shape);

			Point2D.Double polygonPointTranslation = polygon.getTranslation();
			polygonPointTranslation = panel.mapFromWorldToPixel(polygonPointTranslation.x, polygonPointTranslation.y);
			translation.setToIdentity();
			translation.translate(polygonPointTranslation.x, polygonPointTranslation.y);

			area.transform(translation);

			unionFOW.add(area);

		}

		ceiling.subtract(unionFOW);

		return ceiling;
	}

	public static Area buildNegativeAreaInMapSpace(Dimension dim, List<com.calsatro.d20.common.geometry.Polygon> blueprints) {
		// Get the shape of the map without FOW
		Point2D.Double point = new Point2D.Double(dim.getWidth(), dim.getHeight());
		// Same subtraction done in map units with no view transform; normalize already includes
		// each polygon's translation.
		Point2D.Double originPoint = new Point2D.Double(0, 0);
		Rectangle2D.Double mapBoundingBox = new Rectangle2D.Double(originPoint.x, originPoint.y, point.x, point.y);
		Area traversable = new Area(mapBoundingBox);
		for (com.calsatro.d20.common.geometry.Polygon FOWpolygon : blueprints) {
			Shape shape = GenericMapView.normalize(FOWpolygon);
			Area hole = new Area(shape);
			traversable.subtract(hole);
		}
		return traversable;
	}

	protected void paintEasyFOW(Graphics2D gr2D, Color disabledColor) {
		GenericMapModel map = accessMap();
		if(null!=map) {
			// A per-cell fog flag array indexed [y][x], as its use below shows; each flagged cell
			// is filled with disabledColor, with no culling of off-screen cells. Nothing is drawn
			// without a map or flag array.
			boolean fow[][] = map.peekEasyFOW();
			if(null != fow) {
				gr2D.setColor(disabledColor);
				Dimension mapSize = map.getSize();
				for (int y = 0; y < mapSize.height; y++) {
					for (int x = 0; x < mapSize.width; x++) {
						if(fow[y][x]) {
							Rectangle bounds = getCellBounds(x,y);
							gr2D.fill(bounds);
						}
					}
				}
			}
		}
	}

	/**
	 * Paints only polygons that are visible and not in edit mode. Each is built in view space,
	 * shifted by its translation in pixels through a temporary graphics translation, filled with
	 * its colour from chroma and outlined when strokeColor is set. Antialiasing is set off at the
	 * end; transform, stroke and colour are restored.
	 */
	protected final static void paintFOW(Graphics2D gr, List<com.calsatro.d20.common.geometry.Polygon> fow, SpaceMap panel, ColorProvider chroma, Color strokeColor) {
		if (fow == null || fow.size() == 0)
			return;

		GeneralPath shape = new GeneralPath();
		AffineTransform transform = new AffineTransform();

		AffineTransform originalTransform = gr.getTransform();
		Stroke orgStroke = gr.getStroke();
		Color orgColor = gr.getColor();
		gr.setStroke(new BasicStroke(3.0f));
		gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Iterator<com.calsatro.d20.common.geometry.Polygon> i = fow.iterator();
		while (i.hasNext()) {
			com.calsatro.d20.common.geometry.Polygon poly = i.next();
			if (!poly.isInEditMode() && poly.isVisible()) {
				applyPolygon(poly, shape, panel);

				Point2D trans = poly.getTranslation();
				// Change the map transform to view
				Point2D.Double point = panel.mapFromWorldToPixel(trans.getX(), trans.getY());
				transform.setToIdentity();
				gr.translate(point.getX(), point.getY());

				gr.setColor(chroma.getColor(poly));
				gr.fill(shape);
				if (null != strokeColor) {
					gr.setColor(strokeColor);
					gr.draw(shape);
				}
				// The translation is undone after each polygon so shifts do not add up across
				// polygons.
				gr.setTransform(originalTransform);
			}
		}
		gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		gr.setTransform(originalTransform);
		gr.setStroke(orgStroke);
		gr.setColor(orgColor);
	}

	protected final static void paintLights(Graphics2D gr, List<Light> lights, SpaceMap panel) {
		if (lights == null || lights.size() == 0)
			return;

		// Each light draws itself and may change transform, stroke or colour; all three are
		// restored once every light has drawn.
		AffineTransform originalTransform = gr.getTransform();
		Stroke orgStroke = gr.getStroke();
		Color orgColor = gr.getColor();

		Iterator<Light> i = lights.iterator();
		while (i.hasNext()) {
			Light light = i.next();
			light.draw(gr, panel);
		}

		gr.setTransform(originalTransform);
		gr.setStroke(orgStroke);
		gr.setColor(orgColor);
	}

	/**
	 * Shifts the focus by offset cells when one is given, which needs a state. It then reallocates
	 * the cell visibility array for the current map's size and recomputes the visible cells, so a
	 * map must be assigned.
	 */
	public void recognizeResize(Point offset) {
		if (null != offset) {
			Point oldFocus = this._state.getFocus();
			oldFocus.translate(offset.x, offset.y);
			this._state.setFocus(oldFocus);
		}

		Dimension size = this._map.getSize();

		this.cellVisible = new boolean[size.height][size.width];
		this.mapSize.width = size.width;
		this.mapSize.height = size.height;
		rebuildCellsVisible();
	}

	/**
	 * Keeps size, center, buffers and visible cells in step with the component, then revalidates
	 * the HUD so the floating button follows.
	 */
	@SuppressWarnings("serial")
	private class ResizeMonitor extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			handleResize();

			GenericMapView.this.hud.validate();
			repaint();
		}
	}

	/**
	 * Handles mouse scroll wheel events.
	 */
	private class MouseWheeler implements MouseWheelListener {
		/**
		 * Negative rotation zooms in and positive zooms out. When "mousezoom" is on, the focus is
		 * shifted so the cell under the cursor stays put: (12,7) before and (10,6) after translate
		 * the state by (2,1). The instrument receives the event last, whatever the zoom.
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {

			// Record the initial cell under the mouse cursor

			Point initialPoint = getCellCoord(e.getPoint());

			int notchesMoved = e.getWheelRotation();
			if (notchesMoved < 0) {
				zoomIn();
			} else if (notchesMoved > 0) {
				zoomOut();
			}

			if (accessApp().accessPreferences().accessBoolean("mousezoom")) {

				// The new focus will be off by some value, just translate the state by that amount to put it back where it was

				Point recalculatedPoint = getCellCoord(e.getPoint());

				if (initialPoint != null && recalculatedPoint != null) {
					int dx = initialPoint.x - recalculatedPoint.x;
					int dy = initialPoint.y - recalculatedPoint.y;

					accessState().translate(dx, dy);
				}

				rebuildCellsVisible();
				repaint();
			}

			GenericMapView.this._instrument.mouseWheelMoved(e);
		}
	}

	/**
	 * Tracks whether the pointer is over the view, so paintComponent can choose between the
	 * instrument's two drawing modes.
	 */
	@SuppressWarnings("serial")
	private class MouseOverAgent extends MouseAdapter {
		public void mouseEntered(MouseEvent e) {
			GenericMapView.this.mouseOver = true;
		}

		public void mouseExited(MouseEvent e) {
			GenericMapView.this.mouseOver = false;
		}

		public void mouseDragged(MouseEvent e) {
			GenericMapView.this.mouseOver = true;
		}

		public void mouseMoved(MouseEvent e) {
			GenericMapView.this.mouseOver = true;
		}
	}
	
	/**
	 * Opacity levels on the 0 to 1 scale that goTranslucent takes.
	 */
	public static class Tranlucency {
		public static final float TILE = 0.45f;

		public static final float MINI = 0.55f;

		public static final float ITEM = 0.55f;
	}
}
