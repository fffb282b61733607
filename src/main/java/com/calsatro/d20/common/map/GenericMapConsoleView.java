/*
 * Hosts a map view in the centre of a dark panel and routes mouse input to the current map
 * instrument while a map is loaded. Subclasses supply the map view, the default instrument and
 * hooks told of each new map and view state. After construction, initInstruments must run once: it
 * installs the default instrument, then locks assignment until allowInstruments is called.
 * assignMapPlusState and discardMapPlusState swap the shared model and view state and refresh
 * active map consoles and dependent gumps. Zoom and refocus calls change that view state and
 * rebuild the view's buffer.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.map.instrument.MapInstrument_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public abstract class GenericMapConsoleView extends JPanel implements CanBeCancelled {
	private final AbstractApp app;

	private GenericMapModel genericMapModel;
	private GenericMapViewState viewState;

	private final GenericMapView mapView;

	private int cornerInset;

	private JToggleButton rulerToggle = new JToggleButton();

	protected GenericMapConsoleView(final AbstractApp app) {
		this.app = app;

		// Called from the constructor, so a subclass implementation runs before that subclass's
		// own fields are initialized.
		this.mapView = buildContent_MapView(app);

		setCornerInset(32);

		setBackground(Color.DARK_GRAY);
		buildContent();

		registerZoomTriggers();
	}

	/**
	 * Set by updateJumpDelta to the zoom table length divided by the zoom index, or to 1 at index
	 * zero.
	 */
	private int mapJumpDelta;

	private MapInstrument_Default defaultInstrument;
	private MapInstrument_Default currentInstrument;
	/**
	 * While true, assignInstrument ignores every request; dismissCurrentInstrument lifts the lock
	 * only for its own reassignment.
	 */
	private boolean instrumentsLocked;

	public final void initInstruments() {
		this.defaultInstrument = buildDefaultMapInstrument();

		// One broker serves both mouse and motion events and reads currentInstrument on each
		// event, so later instrument changes need no new listeners.
		MapMouseSignalBroker broker = new MapMouseSignalBroker();
		this.mapView.addMouseListener(broker);
		this.mapView.addMouseMotionListener(broker);

		assignInstrument(this.defaultInstrument);
		// Locking comes after the default assignment, because locking first would turn that
		// assignment into a no-op.
		this.instrumentsLocked = true;
	}

	protected abstract MapInstrument_Default buildDefaultMapInstrument();

	public void assignDefaultInstrument() {
		assignInstrument(accessDefaultInstrument());
	}

	/**
	 * The lock check comes first, so a null while locked returns silently instead of throwing.
	 * After that, order matters: the view learns the instrument before initialize runs, then focus
	 * returns to the view and any floating item is cleared.
	 */
	public void assignInstrument(MapInstrument_Default instrument) {
		if (this.instrumentsLocked) {
			return;
		} else if (null == instrument) {
			throw new IllegalArgumentException("null instrument not permitted");
		} else if (currentInstrument == instrument) {
			LoggingManager.debug(GenericMapConsoleView.class, "Ignoring attempt to reassign same instrument:" + instrument);
			return;
		}

		currentInstrument = instrument;
		mapView.assignInstrument(currentInstrument);
		currentInstrument.initialize();
		mapView.requestFocus();
		mapView.clearFloat();
	}

	public void allowInstruments() {
		instrumentsLocked = false;
	}

	/**
	 * Acts only when the caller is the current instrument, so a stale instrument cannot dismiss
	 * its successor.
	 */
	public void dismissCurrentInstrument(MapInstrument_Default instrumentInvoking) {
		if (currentInstrument == instrumentInvoking) {
			// A failed cancel, or a null current instrument, is logged, but the default instrument
			// is still restored.
			boolean cancelled = null != currentInstrument && currentInstrument.cancel();
			if (!cancelled) LoggingManager.severe(GenericMapConsoleView.class, "Unhandled failed cancel in: " + currentInstrument);
			boolean locked = instrumentsLocked;
			instrumentsLocked = false;
			// Clearing first defeats the same-instrument check in assignInstrument, so the default
			// is reinitialized even when it was the one dismissed.
			currentInstrument = null;
			// The lock is lifted for this call and restored in finally, even if the assignment
			// throws.
			try {
				assignInstrument(defaultInstrument);
			} finally {
				instrumentsLocked = locked;
			}
		}
	}

	/**
	 * The default instrument is cancelled but kept. Any other instrument is replaced by the
	 * default only when its cancel reports success; otherwise it stays current.
	 */
	public void cancelInstrument() {
		if (currentInstrument == defaultInstrument) {
			defaultInstrument.cancel();
		} else if (currentInstrument.cancel()) {
			assignInstrument(defaultInstrument);
		}
		mapView.refresh();
	}

	public MapInstrument_Default accessDefaultInstrument() {
		return defaultInstrument;
	}

	public MapInstrument_Abstract accessCurrentInstrument() {
		return currentInstrument;
	}

	public boolean isCurrentInstrumentDefault() {
		return currentInstrument == defaultInstrument;
	}

	public boolean interceptKeystroke(KeyEvent keyEvent) {
		if (null != currentInstrument) {
			return currentInstrument.interceptKeystroke(keyEvent);
		}
		return false;
	}

	public boolean isInstrumentCurrent(MapInstrument_Default instrument) {
		return currentInstrument == instrument;
	}

	private void registerZoomTriggers() {
		app.registerKeyTrigger(new KeyTrigger_ZoomIn());
		app.registerKeyTrigger(new KeyTrigger_ZoomOut());
	}

	private class KeyTrigger_ZoomIn extends KeyTrigger_ZoomAbstract {
		private KeyTrigger_ZoomIn() {
			super(CommonHotKeys.Map.ZOOM_IN);
		}

		@Override
		protected void logic() {
			zoomIn();
		}
	}

	private class KeyTrigger_ZoomOut extends KeyTrigger_ZoomAbstract {
		private KeyTrigger_ZoomOut() {
			super(CommonHotKeys.Map.ZOOM_OUT);
		}

		@Override
		protected void logic() {
			zoomOut();
		}
	}

	private abstract class KeyTrigger_ZoomAbstract extends AbstractKeyTrigger {
		private KeyTrigger_ZoomAbstract(KeyStroke keyStroke) {
			super(keyStroke);
		}

		protected abstract void logic();

		/**
		 * Every zoom key press rebuilds visible cells and repaints, even when applyZoom skipped
		 * the rebuild because of the mousezoom preference.
		 */
		@Override
		protected final void trigger() {
			logic();

			mapView.rebuildCellsVisible();
			mapView.repaint();
		}
	}

	@Deprecated
	public void signalCancel(String msg) {
		cancelInstrument();
	}

	protected abstract GenericMapView buildContent_MapView(AbstractApp parent);

	protected void buildContent() {
		setLayout(new BorderLayout());
		add(mapView, BorderLayout.CENTER);

		mapView.addFocusListener(new FocusMonkey());
	}

	private class FocusMonkey extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			mapView.requestFocus();
		}
	}

	protected JComponent buildContent_ConsoleButtons_East_Additional() {
		return null;
	}

	protected boolean isRulerModeActive() {
		return rulerToggle.isSelected();
	}

	protected void leaveRulerMode() {
		rulerToggle.setSelected(false);
	}

	public static Dimension getSizeCornerButtonIcon() {
		return new Dimension(10, 10);
	}

	protected abstract void recognizeMapState(GenericMapViewState viewState);

	protected abstract void recognizeMap(GenericMapModel map);

	/**
	 * Events reach the current instrument only while a model is loaded; with no map they are
	 * dropped.
	 */
	private class MapMouseSignalBroker extends EliteMouseAdapter implements MouseMotionListener {

		@Override
		protected void leftPressed(MouseEvent e) {
			if (hasMap()) currentInstrument.leftPressed(e);
		}

		@Override
		protected void rightPressed(MouseEvent e) {
			if (hasMap()) currentInstrument.rightPressed(e);
		}

		@Override
		protected void leftReleased(MouseEvent e) {
			if (hasMap()) currentInstrument.leftReleased(e);
		}

		@Override
		protected void rightReleased(MouseEvent e) {
			if (hasMap()) currentInstrument.rightReleased(e);
		}

		@Override
		public final void mouseExited(MouseEvent e) {
		}

		@Override
		public final void mouseMoved(MouseEvent e) {
			if (hasMap()) {
				// A tooltip failure is logged and does not stop the move from reaching the
				// instrument.
				try {
					currentInstrument.updateTooltip(e);
				} catch (Exception exception) {
					LoggingManager.severe(MapMouseSignalBroker.class, "Failed to updateTooltip on current instrument", exception);
				}
				currentInstrument.mouseMoved(e);
			}
		}

		@Override
		public final void mouseDragged(MouseEvent e) {
			if (hasMap()) currentInstrument.mouseDragged(e);
		}
	}

	/**
	 * Unlike refocusMap, this always rebuilds the buffer and visible cells, even when the focus is
	 * unchanged.
	 */
	public void centerOver(Point focus) {
		if (null == genericMapModel || null == viewState) {
			LoggingManager.severe(GenericMapConsoleView.class, "aborted attempt center, no map showing");
			return;
		}

		viewState.setFocus(focus);
		this.mapView.makeBufferDirty();
		this.mapView.rebuildCellsVisible();
		repaint();
	}

	public void refocusMap(Point focus) {
		// -1 means keep the current zoom; the two-argument form treats it as no zoom change.
		refocusMap(focus, null == viewState ? -1 : viewState.getZoom());
	}

	public void refocusMap(Point focus, int zoom) {
		if (null == viewState) return;

		// Work is skipped for a null or equal focus and for -1 or an equal zoom. For example, the
		// same focus with zoom -1 only repaints.
		boolean updateFocus = focus != null && !focus.equals(viewState.getFocus());
		boolean updateZoom = zoom != -1 && zoom != viewState.getZoom();

		if (updateFocus) viewState.setFocus(focus);
		if (updateZoom) viewState.setZoom(zoom);
		if (updateFocus || updateZoom) {
			this.mapView.makeBufferDirty();
			this.mapView.rebuildCellsVisible();
			this.mapView.clearFloat();
		}
		repaint();
	}

	public void assignMapPlusState(GenericMapModel map, GenericMapViewState state) {
		// Both arguments are required; clearing goes through discardMapPlusState instead.
		if (map == null || state == null) throw new IllegalArgumentException("invoke discardMap() to clear the map");

		this.genericMapModel = map;
		this.viewState = state;

		// Sequence: store model and state, derive the jump delta, hand both to the view, run the
		// subclass hooks, then refresh the active template and marker consoles and the dependent
		// gumps.
		updateJumpDelta(state);

		this.mapView.assignMap(map, state);

		recognizeMapState(state);
		recognizeMap(map);

		Console_MapTemplate.updateIfActiveConsole(app);
		Console_MapMarker_Abstract.updateIfActiveConsole(app);
		updateMapDependentGumps();
	}

	public void updateMapDependentGumps() {
		try {
			// Each retrieved gump is cast to MapDependent. An exception from any one is logged and
			// skips the gumps after it.
			for (TabletopGump dependent : app.accessMenu().retrieveGumps(MapDependent.class)) {
				((MapDependent) dependent).recognizeMapChanged(this.mapView);
			}
		} catch (Exception exception) {
			LoggingManager.severe(GenericMapConsoleView.class, "Failed to updateMapDependentGumps", exception);
		}
	}

	public void discardMapPlusState(javax.swing.JComponent discardMessage) {
		// The blank message is set even when no map is loaded, before the early return.
		mapView.setBlankness(discardMessage);
		if (genericMapModel == null || viewState == null) return;

		mapView.discardMap();

		// The subclass state hook is told null here, but recognizeMap is not called.
		recognizeMapState(null);
		genericMapModel = null;
		viewState = null;

		Console_MapMarker_Abstract.updateIfActiveConsole(app);
		updateMapDependentGumps();
	}

	public void zoomIn() {
		if (null == genericMapModel) return;
		if (null == viewState) return;
		// Stops at the last zoom index, so getZoom()+1 stays inside ZOOMS; zoomOut likewise stops
		// at index 0.
		if (viewState.isZoomedIn()) return;

		applyZoom(viewState.getZoom() + 1);
	}

	public void zoomOut() {
		if (null == genericMapModel) return;
		if (null == viewState) return;
		if (viewState.isZoomedOut()) return;

		applyZoom(viewState.getZoom() - 1);
	}

	private void applyZoom(int zoom) {
		// The delta is computed before setZoom, so it reflects the zoom in effect before this
		// change.
		updateJumpDelta(this.viewState);

		viewState.setZoom(zoom);

		mapView.makeBufferDirty();
		this.mapView.clearFloat();

		// With the mousezoom preference on, visible cells are not rebuilt here, only the buffer is
		// marked dirty.
		if (!accessApp().accessPreferences().accessBoolean("mousezoom")) {
			mapView.rebuildCellsVisible();
		}

		repaint();
	}

	/**
	 * With 44 zoom steps, index 22 gives 44/22 = 2 and index 43 gives 1. Index 0 would divide by
	 * zero, so it uses 1.
	 */
	private void updateJumpDelta(GenericMapViewState viewState_) {
		if (viewState_.getZoom() != 0) {
			mapJumpDelta = GenericMapViewState.ZOOMS.length / viewState_.getZoom();
		} else {
			mapJumpDelta = 1;
		}
	}

	public boolean hasMap() {
		return genericMapModel != null;
	}

	public GenericMapModel accessGenericMapModel() {
		return genericMapModel;
	}

	public GenericMapView accessGenericMapView() {
		return mapView;
	}

	public AbstractApp accessApp() {
		return app;
	}

	public int getCornerInset() {
		return cornerInset;
	}

	public void setCornerInset(int magnitude) {
		cornerInset = magnitude;
	}

}
