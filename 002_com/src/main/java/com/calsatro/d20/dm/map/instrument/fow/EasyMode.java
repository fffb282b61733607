/*
 * Provides a grid-square fog-of-war mode in which a left-button drag picks a rectangle of map
 * squares. On release, every square in that rectangle of the map's boolean grid, and the visible
 * flag of each fog polygon the rectangle touches, is set to the shared hiding flag. The drag
 * corners are kept in map coordinates in dragStart and dragEnd, outlined in yellow while dragging,
 * and cleared on release, cancel or exit. TAB and the Show/Hide toggle buttons flip the hiding
 * flag. MapControlArea supplies console buttons that create or remove the grid or set every square
 * at once, and it is rebuilt when the map changes.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.options.D20PreferencesModel_DM;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public final class EasyMode extends ModeBase {

	private static final Logger LOG = Logger.getLogger(EasyMode.class);

	private final DM dm;

	/**
	 * True means Hide and false means Show; the same value is written into grid squares and into
	 * polygon visible flags, so a hidden square holds true.
	 */
	private boolean hiding;

	EasyMode(DM dm, MapInstrument_FogOfWar instrument) {
		super(instrument);

		this.dm = dm;
		hiding = false;
	}

	@Override
	public JComponent buildConsole() {
		this.consoleArea = Box.createVerticalBox();

		// recognizeMapChanged rebuilds this area without a null check, so buildConsole must have
		// run before the first map change reaches this mode.
		this.controlArea = new MapControlArea(accessMapView(), _instrument);

		JComponent ret = LAF.Area.clear();
		ret.setBorder(D20LF.Brdr.padded(4));

		ret.add(wrap(this.controlArea));

		class RestoreEasyAction extends AbstractAction {
			RestoreEasyAction() {
				super("Disable Advanced Fog of War");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				D20PreferencesModel_DM prefs = (D20PreferencesModel_DM) dm.accessPreferences();
				prefs.assignBoolean("easyFOW", true);
				dm.savePreferences();

				// Refresh
				_instrument._console.establishContent();
			}
		}
		ret.add(LAF.Button.common(new RestoreEasyAction()), BorderLayout.SOUTH);


		return ret;
	}

	private JComponent consoleArea;

	private MapControlArea controlArea;

	public JComponent peekConsoleArea() {
		return this.consoleArea;
	}

	/**
	 * Stacks the given controls above a scrolling HTML guide with a borderless scroll pane; it is
	 * static, so any console can reuse it.
	 */
	public static JComponent wrap(JComponent content) {
		HTMLBuilder html = new HTMLBuilder();

		html
				.append("Easy Fog of War is a grid square based approach to hiding and revealing the map.").ulOn().li()
				.append("If a Map doesn't have Easy FoW, click the ").bold("Create Easy Fog of War").append(" button.");
		html.li()
				.append("Easy FoW has two modes, ").bold("Show").append(" and ").bold("Hide").append(". Press ").bold("TAB").append(" to quickly toggle between the modes");
		html.li().append("Press or drag on the Map to either show or hide the Easy FoW Squares based on the current mode.");
		html.append("Players will see the Map updated automatically.");
		html.li()
				.append("Maps with Advanced Fog of War are compatible with Easy FoW and the Regions will show or hide accordingly.").append(" Press ").bold("Enable Advanced Fog of War").append(" to activate the full Fog of War features.");
		html.ulOff();

		JEditorPane guide = LAF.Text.html(html.conclude());

		JComponent top = LAF.Area.clear(new BorderLayout(0, 2));

		JScrollPane down = LAF.Area.sPane(guide, 20, 31);
		down.setBorder(null);

		top.add(content, BorderLayout.NORTH);
		top.add(down);

		return top;
	}

	public String getName() {
		return "Easy";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
	}

	/**
	 * Drag corners in map coordinates: dragStart is set on press and dragEnd on each drag event,
	 * and both are null when no drag is under way.
	 */
	private Point2D.Float dragStart = null;
	private Point2D.Float dragEnd = null;

	/**
	 * Builds a rectangle from two corners in any order; for example, corners (5,1) and (2,4) give
	 * x=2, y=1, width=3, height=3.
	 */
	private static final Rectangle rectBetween(Point one, Point two) {
		return new Rectangle(Math.min(one.x, two.x),
				Math.min(one.y, two.y),
				Math.abs(two.x - one.x),
				Math.abs(two.y - one.y));
	}

	private static final Rectangle2D.Float rectBetween(Point2D.Float one, Point2D.Float two) {
		return new Rectangle2D.Float(Math.min(one.x, two.x),
				Math.min(one.y, two.y),
				Math.abs(two.x - one.x),
				Math.abs(two.y - one.y));
	}

	private Point2D.Float minCorner() {
		return new Point2D.Float(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y));
	}

	private Point2D.Float maxCorner() {
		return new Point2D.Float(Math.max(dragStart.x, dragEnd.x), Math.max(dragStart.y, dragEnd.y));
	}

	@Override
	public void draw(Graphics2D g) {
		if (null != dragStart && null != dragEnd) {
			Point2D.Float min = minCorner();
			Point2D.Float max = maxCorner();

			// Rounding outward snaps the outline to whole squares; a drag from (2.3,1.6) to
			// (4.2,3.1) is outlined from (2,1) to (5,4), which covers the same squares that
			// applyToDrag changes.
			min.x = (float) Math.floor(min.x);
			min.y = (float) Math.floor(min.y);
			max.x = (float) Math.ceil(max.x);
			max.y = (float) Math.ceil(max.y);

			DMMapView mapView = accessMapView();
			Point draw_min = mapView.resolvePixelLocationFromMapLocation(min);
			Point draw_max = mapView.resolvePixelLocationFromMapLocation(max);

			g.setColor(Color.YELLOW);
			g.draw(rectBetween(draw_min, draw_max));
		}

		super.draw(g);
	}

	@Override
	public void leftPress(MouseEvent e) {
		DMMapView mapView = accessMapView();
		if (mapView.hasMap()) {
			// With no map, dragStart stays null, so the later release changes nothing.
			dragStart = mapView.resolveMapLocationFromPixelLocation(e.getPoint());
		}
	}

	@Override
	public void leftRelease(MouseEvent e) {
		// The corners must still be set while applyToDrag and applyToPolygons read them, which is
		// why they are cleared only afterwards.
		if (null != dragStart) applyToDrag();

		dragStart = null;
		dragEnd = null;

		repaintInstrument();
	}

	private void applyToDrag() {
		// A click without movement leaves dragEnd null, so it falls back to the start point and
		// changes one square.
		if (null == dragEnd) dragEnd = dragStart;

		// Casting truncates each corner to its square index; a drag from (2.7,3.2) to (5.1,1.9)
		// gives min (2,1) and max (5,3), and both bounds are inclusive.
		Point min = new Point((int) Math.min(dragStart.x, dragEnd.x), (int) Math.min(dragStart.y, dragEnd.y));
		Point max = new Point((int) Math.max(dragStart.x, dragEnd.x), (int) Math.max(dragStart.y, dragEnd.y));

		// Clamping keeps the loop indices inside the grid. If the whole drag lies past an edge,
		// min ends up greater than the clamped max and the loop runs zero times.
		if (min.x < 0) min.x = 0;
		if (min.y < 0) min.y = 0;

		GenericMapModel map = accessMapView().accessMap();
		Dimension size = map.getSize();
		if (max.x >= size.width) max.x = size.width - 1;
		if (max.y >= size.height) max.y = size.height - 1;

		// The grid is indexed [row][column], that is [y][x], and it is null when the map has no
		// Easy FoW layer, in which case only the polygons change.
		boolean[][] easy = map.peekEasyFOW();
		if (null != easy) {
			for (int y = min.y; y <= max.y; y++) {
				for (int x = min.x; x <= max.x; x++) {
					easy[y][x] = hiding;
				}
			}
		}

		applyToPolygons(map);

		((DMMapView) accessMapView()).accessConsoleView().updateMapDependentGumps();
		repaintMapView();
		dm.accessMaps().broadcast(null);
		LOG.debug("Apply from: " + min + " to: " + max);
	}

	private void applyToPolygons(GenericMapModel map) {
		LinkedList<Polygon> regions = map.getFOWPolygons();

		Point2D.Float min = minCorner();
		Point2D.Float max = maxCorner();

		// A click produces a zero-size rectangle, so both max coordinates are nudged by 0.01 to
		// give the intersection test a rectangle with area.
		if (min.equals(max)) {
			max.x += 0.01;
			max.y += 0.01;
		}

		Rectangle2D.Float test = rectBetween(min, max);

		for (Polygon region : regions) {
			Polygon normal = GenericMapView.normalize(region);

			// The test runs against the normalized form, but the visible flag is set on the
			// original region that the map holds.
			if (normal.intersects(test)) region.setVisible(hiding);
		}
	}

	@Override
	public void rightPress(MouseEvent e) {
	}

	@Override
	public void rightRelease(MouseEvent e) {
	}

	@Override
	public void mouseMove(MouseEvent e) {
	}

	@Override
	public void mouseDrag(MouseEvent e) {
		DMMapView mapView = accessMapView();
		if (mapView.hasMap()) {
			dragEnd = mapView.resolveMapLocationFromPixelLocation(e.getPoint());
			repaintInstrument();
		}
	}

	@Override
	public void mouseWheel(MouseWheelEvent e) {
	}

	@Override
	public boolean action(KeyStroke stroke) {
		// Calling setSelected on a grouped toggle button does not fire its action, so hiding is
		// flipped here directly and the buttons only mirror it. The buttons exist only after
		// peekModeButtons has built them.
		if (stroke.equals(HotKeys.ksTAB)) {
			hiding = !hiding;
			if (hiding)
				hideButton.setSelected(true);
			else
				showButton.setSelected(true);
		}

		return false;
	}

	@Override
	public void exit() {
		// Leaving the mode drops any drag in progress without applying it.
		dragStart = null;
		dragEnd = null;
	}

	@Override
	public boolean interceptCancel() {
		// A cancel is consumed only once the pointer has moved. After a bare press it passes
		// through and leaves dragStart set, so the release still changes one square.
		if (null == dragEnd) return false;

		dragStart = null;
		dragEnd = null;
		repaintInstrument();

		return true;
	}

	private JToggleButton showButton;
	private JToggleButton hideButton;

	private void buildModeButtons() {
		class GoShowAction extends AbstractAction {
			GoShowAction() {
				super("Show");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				hiding = false;
			}
		}
		this.showButton = LAF.ToggleButton.common(new GoShowAction());

		class GoHideAction extends AbstractAction {
			GoHideAction() {
				super("Hide");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				hiding = true;
			}
		}
		this.hideButton = LAF.ToggleButton.common(new GoHideAction());

		// The group keeps exactly one of Show and Hide selected, starting from the current hiding
		// value.
		ButtonGroup group = new ButtonGroup();
		group.add(showButton);
		group.add(hideButton);
		if (this.hiding)
			this.hideButton.setSelected(true);
		else
			this.showButton.setSelected(true);

		this.modeButtons = LAF.Area.clear(new GridLayout(1, 2, 2, 2));
		this.modeButtons.add(this.showButton);
		this.modeButtons.add(this.hideButton);
	}

	private JComponent modeButtons;

	/**
	 * The buttons are built once and reused by both dropbar variants.
	 */
	private JComponent peekModeButtons() {
		if (null == this.modeButtons) buildModeButtons();
		return this.modeButtons;
	}

	@Override
	public JComponent peekDropbarContentShown() {
		JComponent ret = LAF.Area.clear(new BorderLayout(0, 4));
		// Adding the shared buttons to this new panel moves them out of any earlier parent,
		// because a Swing component can have only one container.
		ret.add(peekModeButtons(), BorderLayout.NORTH);

		HTMLBuilder html = new HTMLBuilder();
		html.append("Drag to show/hide.").br();
		html.append("<b><font color=#F7FE2E>TAB</font></b> - Toggle Mode");
		ret.add(LAF.Text.htmlDropBar(html.conclude()), BorderLayout.SOUTH);

		return ret;
	}

	@Override
	public JComponent peekDropbarContentHidden() {
		return peekModeButtons();
	}

	@Override
	public void recognizeMapChanged(GenericMapView map) {
		this.controlArea.establishContent();
	}

	/**
	 * A console panel whose buttons are built from the current map state. establishContent throws
	 * the buttons away and rebuilds them, so their enabled state and labels reflect the map at the
	 * moment of the rebuild.
	 */
	public static class MapControlArea extends JComponent {
		private final DMMapView view;
		private final MapInstrument_FogOfWar instrument;

		public MapControlArea(DMMapView view, MapInstrument_FogOfWar instrument) {
			this.view = view;
			this.instrument = instrument;


			setLayout(new BorderLayout());
			establishContent();
		}

		private void showInstrumentInConsole() {
			this.view.accessConsoleView().assignInstrument(this.instrument);
		}

		private void broadcastMaps() {
			((DM) this.view.accessApp()).accessMaps().broadcast(null);
		}

		private JComponent buildContent() {
			final boolean hasMap = view.hasMap();

			// Shared flow for Create and Remove: the action is disabled without a map, and on
			// click it asks for confirmation, changes the model, repaints the floor, updates
			// gumps, broadcasts, and assigns this instrument to the console.
			abstract class AbstractEasyAction extends AbstractAction {
				private final String verb;

				AbstractEasyAction(String verb, String description) {
					super(verb + " Easy Fog of War");

					this.verb = verb;
					putValue(SHORT_DESCRIPTION, description);

					setEnabled(hasMap);
				}

				protected abstract void apply(DMMapModel model);

				@Override
				public final void actionPerformed(ActionEvent e) {
					if (!D20LF.Dlg.showConfirmation((Component) e.getSource(), this.verb + " all Easy Fog of War on this Map?"))
						return;

					apply((DMMapModel) view.accessMap());
					view.repaintFloor();
					view.accessConsoleView().updateMapDependentGumps();
					broadcastMaps();
					showInstrumentInConsole();
				}
			}

			AbstractEasyAction master;
			class EstablishEasyAction extends AbstractEasyAction {
				EstablishEasyAction() {
					super("Create", "Creates the Easy Fog of War layer for this Map");
				}

				@Override
				protected void apply(DMMapModel model) {
					model.establishEasyFOW();
				}
			}
			if (hasMap) {
				boolean[][] easy = view.accessMap().peekEasyFOW();

				class DismantleEasyAction extends AbstractEasyAction {
					DismantleEasyAction() {
						super("Remove", "Removes the Easy Fog of War layer for this Map");
					}

					@Override
					protected void apply(DMMapModel model) {
						model.dismantleEasyFOW();
					}
				}

				// The master button offers Remove when the map already has a grid, and Create
				// otherwise or when there is no map.
				master = hasMap && null != easy ? new DismantleEasyAction() : new EstablishEasyAction();
			} else
				master = new EstablishEasyAction();

			class AllAction extends AbstractAction {
				private final boolean target;
				private final String verb;

				AllAction(String verb, boolean show_hide) {
					super(verb + " All Easy");
					this.verb = verb;
					putValue(SHORT_DESCRIPTION, verb + " all the Easy Fog of War squares");
					this.target = show_hide;
					// Each All button is enabled only when a map exists and at least one square
					// differs from its target; with no grid, isAllSet reports true, so the buttons
					// stay disabled.
					setEnabled(hasMap && !isAllSet());
				}

				private boolean isAllSet() {
					boolean[][] easy = view.accessMap().peekEasyFOW();
					if (null == easy) return true;
					// The loops walk from the last row and column down to zero, and every row is
					// assumed to be as long as row zero.
					for (int y = easy.length; y-- > 0; ) {
						for (int x = easy[0].length; x-- > 0; ) {
							if (easy[y][x] != this.target) return false;
						}
					}
					return true;
				}

				@Override
				public final void actionPerformed(ActionEvent e) {
					if (!D20LF.Dlg.showConfirmation((Component) e.getSource(), this.verb + " all Easy Fog of War squares on this Map?"))
						return;

					// The grid is not null-checked here because the button is enabled only when a
					// grid existed at the time the buttons were built.
					boolean[][] easy = view.accessMap().peekEasyFOW();
					for (int y = easy.length; y-- > 0; ) {
						for (int x = easy[0].length; x-- > 0; ) {
							easy[y][x] = target;
						}
					}
					view.repaintFloor();
					// Rebuilding afterwards refreshes the enabled states, so the button just used
					// turns disabled.
					establishContent();
					broadcastMaps();
					showInstrumentInConsole();
				}
			}
			// Show sets squares to false and Hide sets them to true, matching the meaning of
			// hiding.
			Action[] slaves = new Action[]{new AllAction("Show", false), new AllAction("Hide", true)};
			JComponent slaveArea = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
			for (Action action : slaves) {
				slaveArea.add(LAF.Button.common(action));
			}

			VerticalFlowLayout factory = new VerticalFlowLayout(0);
			factory.setHgap(0);
			factory.setVgap(2);
			JComponent masterArea = LAF.Area.clear(factory);
			masterArea.add(LAF.Button.common(master));
			masterArea.add(slaveArea);

			return masterArea;
		}

		public void establishContent() {
			// Replaces the single child with freshly built content, then forces validation and a
			// repaint so the layout picks up the new buttons.
			removeAll();
			add(buildContent());
			WinUtil.forceValidate(MapControlArea.this);
			repaint();
		}
	}
}
