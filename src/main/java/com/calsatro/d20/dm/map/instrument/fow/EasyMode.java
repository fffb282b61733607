/*
 * Grid-square fog-of-war editing mode for the DM map. A left press records a map location and
 * dragging updates the opposite corner, drawn as a yellow outline snapped to cells. Release writes
 * the current hiding flag into each covered cell of the map's easy FoW grid and sets FoW polygons
 * that meet the selection, then refreshes gumps, repaints and broadcasts the maps. That flag is
 * shared by the mouse handlers, the TAB key and the lazily built Show/Hide radios, which are kept
 * in step. The console wraps a MapControlArea, which rebuilds its create/remove and
 * show-all/hide-all buttons from the current map.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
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
import java.awt.Shape;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public final class EasyMode extends ModeBase {
	private static final Logger log = Logger.getLogger(EasyMode.class);

	private final DM dm;

	/**
	 * Value written into each selected grid cell and passed to setVisible on each intersecting
	 * polygon; flipped by TAB and set by the radios.
	 */
	private boolean hiding;

	/**
	 * Selection corners in map (grid) coordinates: start is set on press and end on drag, and both
	 * are null when no selection is in progress.
	 */
	private Point2D.Float start = null, end = null;

	/**
	 * Both stay null until buildRadios runs, which radioRow triggers on first use.
	 */
	private JRadioButton showRadio, hideRadio;

	private JComponent radioBar;

	private JComponent consoleArea;

	private MapControlArea controlArea;

	/**
	 * Created once here; only its text is replaced later, by refreshDropbarText.
	 */
	private final JEditorPane dropbarText;

	EasyMode(DM dm, MapInstrument_FogOfWar instrument) {
		super(instrument);

		this.dm = dm;
		this.hiding = false;
		this.dropbarText = LAF.Text.htmlDropBar("");
	}

	@Override
	public JComponent buildConsole() {
		consoleArea = Box.createVerticalBox();

		// Kept in a field so recognizeMapChanged can rebuild it, which needs buildConsole to have
		// run first.
		controlArea = new MapControlArea(accessMapView(), _instrument);

		JComponent area = LAF.Area.clear();
		area.setBorder(D20LF.Brdr.padded(4));

		area.add(wrap(controlArea));

		@SuppressWarnings("serial")
		class RestoreEasyAction extends AbstractAction {

			RestoreEasyAction() {
				super("Disable Advanced Fog of War");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				// Stores the "easyFOW" preference as true and saves it before establishContent
				// rebuilds the console, so the rebuilt content sees the stored value.
				D20PreferencesModel_DM prefs = dm.accessPreferences();
				prefs.assignBoolean("easyFOW", true);
				dm.savePreferences();
				_instrument._console.establishContent();
			}

		}
		area.add(LAF.Button.alternate(new RestoreEasyAction()), BorderLayout.SOUTH);

		return area;
	}

	public JComponent peekConsoleArea() {
		return consoleArea;
	}

	/**
	 * Places the given controls at the top, above scrolling HTML help; the horizontal scrollbar is
	 * never shown, so the text wraps to the panel width.
	 */
	public static JComponent wrap(JComponent controls) {
		HTMLBuilder h = new HTMLBuilder();

		h.append("Easy Fog of War is a grid square based approach to hiding and revealing the map.")
				.ulOn()
				.li()
				.append("If a Map doesn't have Easy FoW, click the ").bold("Create Easy Fog of War").append(" button.");

		h.li()
				.append("Easy FoW has two modes, ").bold("Show").append(" and ").bold("Hide").append(". Press ")
				.bold("TAB")
				.append(" to quickly toggle between the modes");

		h.li()
				.append("Press or drag on the Map to either show or hide the Easy FoW Squares based on the current mode.");
		h.append("Players will see the Map updated automatically.");

		h.li().append("Maps with Advanced Fog of War are compatible with Easy FoW and the Regions will show or hide accordingly.")
				.append(" Press ").bold("Enable Advanced Fog of War")
				.append(" to activate the full Fog of War features.");

		h.ulOff();

		JEditorPane ep = LAF.Text.html(h.conclude());

		JComponent wrap = LAF.Area.clear(new BorderLayout(0, 2));

		JScrollPane scroll = LAF.Area.sPane(ep, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(null);

		wrap.add(controls, BorderLayout.NORTH);
		wrap.add(scroll);

		return wrap;
	}

	public String getName() {
		return "Easy";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder h) {
	}

	/**
	 * Builds a rectangle with non-negative size whatever the drag direction; for (5,8) and (2,3)
	 * it gives x 2, y 3, width 3, height 5.
	 */
	private static Rectangle rectOf(Point pa, Point pb) {
		int minX = Math.min(pa.x, pb.x);
		int minY = Math.min(pa.y, pb.y);
		int width = Math.abs(pb.x - pa.x);
		int height = Math.abs(pb.y - pa.y);

		return new Rectangle(minX, minY, width, height);
	}

	private static Rectangle2D.Float rectOf(Point2D.Float pa, Point2D.Float pb) {
		float minX = Math.min(pa.x, pb.x);
		float minY = Math.min(pa.y, pb.y);
		float width = Math.abs(pb.x - pa.x);
		float height = Math.abs(pb.y - pa.y);

		return new Rectangle2D.Float(minX, minY, width, height);
	}

	private Point2D.Float minCorner() {
		return new Point2D.Float(Math.min(start.x, end.x), Math.min(start.y, end.y));
	}

	private Point2D.Float maxCorner() {
		return new Point2D.Float(Math.max(start.x, end.x), Math.max(start.y, end.y));
	}

	@Override
	public void draw(Graphics2D g_s) {
		if (null != start && null != end) {
			Point2D.Float minCorner = minCorner();
			Point2D.Float maxCorner = maxCorner();

			// Snaps outward to whole cells, floor for the low corner and ceil for the high one; a
			// drag from (1.3,2.7) to (3.2,2.9) outlines x 1..4 and y 2..3, matching cells 1..3 by
			// 2..2 that applyArea changes.
			minCorner.x = (float) Math.floor(minCorner.x);
			minCorner.y = (float) Math.floor(minCorner.y);

			maxCorner.x = (float) Math.ceil(maxCorner.x);
			maxCorner.y = (float) Math.ceil(maxCorner.y);

			DMMapView v = accessMapView();
			Point originP = v.resolvePixelLocationFromMapLocation(minCorner);
			Point oppP = v.resolvePixelLocationFromMapLocation(maxCorner);
			g_s.setColor(Color.YELLOW);
			g_s.draw(rectOf(originP, oppP));
		}

		// Drawn after the outline, so the base drawing lands on top of it.
		super.draw(g_s);
	}

	@Override
	public void leftPress(MouseEvent e) {
		DMMapView v = accessMapView();
		// With no map, start stays null and the matching release changes nothing.
		if (v.hasMap())
			start = v.resolveMapLocationFromPixelLocation(e.getPoint());
	}

	@Override
	public void leftRelease(MouseEvent e) {
		if (null != start)
			applyArea();

		// Cleared after every release, then repainted so the outline disappears.
		start = end = null;
		repaintInstrument();
	}

	private void applyArea() {
		// A click without drag selects the single cell under the press.
		if (null == end)
			end = start;

		// Casting truncates to cell indices, and both corners are inclusive.
		Point p1 = new Point(//
				(int) Math.min(start.x, end.x), //
				(int) Math.min(start.y, end.y));

		Point p2 = new Point(//
				(int) Math.max(start.x, end.x), //
				(int) Math.max(start.y, end.y));

		// Clamps to the grid; on a 20 by 10 grid a drag ending at x 25.4 gives p2.x 19. A
		// selection wholly off the grid ends with p1 past p2, so the loops below do not run.
		if (p1.x < 0)
			p1.x = 0;

		if (p1.y < 0)
			p1.y = 0;

		GenericMapModel mapM = accessMapView().accessMap();

		Dimension gridSize = mapM.getSize();

		if (p2.x >= gridSize.width)
			p2.x = gridSize.width - 1;

		if (p2.y >= gridSize.height)
			p2.y = gridSize.height - 1;

		// The grid is indexed row first, by y then x; a map without a layer skips the cells but
		// still updates polygons.
		boolean[][] easyFOW = mapM.peekEasyFOW();
		if (null != easyFOW) {
			for (int yy = p1.y; yy <= p2.y; yy++)
				for (int xx = p1.x; xx <= p2.x; xx++)
					easyFOW[yy][xx] = hiding;
		}

		applyPolygons(mapM);

		// Gumps, the DM view and the players' copies are refreshed in turn after the model
		// changes.
		accessMapView().accessConsoleView().updateMapDependentGumps();

		repaintMapView();

		dm.accessMaps().broadcast(null);

		log.debug("Apply from: " + p1 + " to: " + p2);
	}

	/**
	 * Uses the raw, unsnapped selection rather than whole cells, and needs end to be set, which
	 * applyArea guarantees before calling it.
	 */
	private void applyPolygons(GenericMapModel mapM) {
		LinkedList<Polygon> polies = mapM.getFOWPolygons();
		Point2D.Float minCorner = minCorner();
		Point2D.Float maxCorner = maxCorner();

		// a single click gives an empty rectangle; widen it slightly so it can intersect
		if (minCorner.equals(maxCorner)) {
			maxCorner.x += 0.01D;
			maxCorner.y += 0.01D;
		}

		Rectangle2D.Float selectRect = rectOf(minCorner, maxCorner);
		for (Polygon fowPolygon : polies) {
			// The intersection test uses the shape from GenericMapView.normalize, while visibility
			// is set on the original polygon.
			Shape normalizedPolygon = GenericMapView.normalize(fowPolygon);
			if (normalizedPolygon.intersects(selectRect))
				fowPolygon.setVisible(hiding);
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
		DMMapView v = accessMapView();
		if (v.hasMap()) {
			end = v.resolveMapLocationFromPixelLocation(e.getPoint());
			repaintInstrument();
		}
	}

	@Override
	public void mouseWheel(MouseWheelEvent e) {
	}

	@Override
	public boolean action(KeyStroke ks) {
		// TAB flips the mode and moves the radio selection to match; setSelected fires no action
		// event, so the dropbar text is refreshed here. The method returns false in every case.
		if (ks.equals(HotKeys.ksTAB)) {
			hiding = !hiding;

			if (null == radioBar) {
				// buildRadios selects from hiding when the radios are built later.
			} else if (hiding)
				hideRadio.setSelected(true);
			else
				showRadio.setSelected(true);

			refreshDropbarText();
		}
		return false;
	}

	@Override
	public void exit() {
		// Leaving the mode drops an unfinished selection without applying it.
		start = end = null;
	}

	@Override
	public boolean interceptCancel() {
		// Consumes cancel only once a drag has set end; it then clears the selection and returns
		// true.
		if (null == end)
			return false;

		start = end = null;
		repaintInstrument();

		return true;
	}

	/**
	 * Each action sets hiding outright instead of toggling it, the ButtonGroup keeps one radio
	 * selected, and the starting selection follows the current hiding value.
	 */
	private void buildRadios() {
		@SuppressWarnings("serial")
		class GoShowAction extends AbstractAction {

			GoShowAction() {
				super("Show");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				hiding = false;
				refreshDropbarText();
			}
		}

		showRadio = LAF.Radio.dialog(new GoShowAction());

		@SuppressWarnings("serial")
		class GoHideAction extends AbstractAction {

			GoHideAction() {
				super("Hide");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				hiding = true;
				refreshDropbarText();
			}
		}
		hideRadio = LAF.Radio.dialog(new GoHideAction());

		ButtonGroup bg = new ButtonGroup();
		bg.add(showRadio);
		bg.add(hideRadio);

		if (hiding)
			hideRadio.setSelected(true);
		else
			showRadio.setSelected(true);

		radioBar = LAF.Area.clear(new GridLayout(1, 2, 2, 2));
		radioBar.add(showRadio);
		radioBar.add(hideRadio);
	}

	/**
	 * Builds the radios once; both dropbar states return this same component.
	 */
	private JComponent radioRow() {
		if (null == radioBar)
			buildRadios();

		return radioBar;
	}

	@Override
	public JComponent peekDropbarContentShown() {
		JComponent middle = LAF.Area.clear(new BorderLayout(0, 4));
		middle.add(radioRow(), BorderLayout.NORTH);
		{
			refreshDropbarText();

			middle.add(dropbarText, BorderLayout.SOUTH);
		}

		return middle;
	}

	/**
	 * The text is the same whatever the mode.
	 */
	private void refreshDropbarText() {
		HTMLBuilder h = new HTMLBuilder();
		h.append("Click or drag to apply.").br();
		h.append("<b><font color=#F7FE2E>TAB</font></b> - Toggle Mode");
		dropbarText.setText(h.conclude());
	}

	@Override
	public JComponent peekDropbarContentHidden() {
		return radioRow();
	}

	@Override
	public void recognizeMapChanged(GenericMapView oldMap) {
		// Rebuilds the buttons so their enabled states and the create/remove choice follow the new
		// map.
		controlArea.establishContent();
	}

	/**
	 * Button panel whose enabled states are fixed when built from the current map, so it is
	 * rebuilt through establishContent whenever they may change.
	 */
	public static class MapControlArea extends JComponent {
		private final DMMapView view;

		private final MapInstrument_FogOfWar instrument;

		public MapControlArea(DMMapView mapV, MapInstrument_FogOfWar instrument) {
			this.view = mapV;
			this.instrument = instrument;

			setLayout(new BorderLayout());

			establishContent();
		}

		/**
		 * Assigns this instrument to the console view again after each bulk change.
		 */
		private void reassignInstrument() {
			view.accessConsoleView().assignInstrument(instrument);
		}

		private void broadcastMaps() {
			((DM) view.accessApp()).accessMaps().broadcast(null);
		}

		private JComponent buildButtons() {
			boolean hasMap = view.hasMap();

			@SuppressWarnings("serial")
			abstract class AbstractEasyAction extends AbstractAction {
				private final String verb;

				AbstractEasyAction(String verb, String msg) {
					super(verb + " Easy Fog of War");
					this.verb = verb;
					putValue(SHORT_DESCRIPTION, msg);
					// Enabled state is decided at build time from whether a map was present.
					setEnabled(hasMap);
				}

				@Override
				public final void actionPerformed(ActionEvent e) {
					// Nothing changes unless the user confirms; after the model change the floor,
					// gumps and players' maps are refreshed and the instrument reassigned.
					if (!D20LF.Dlg.showConfirmation((Component) e.getSource(), verb + " all Easy Fog of War on this Map?"))
						return;

					apply((DMMapModel) view.accessMap());

					view.repaintFloor();
					view.accessConsoleView().updateMapDependentGumps();
					broadcastMaps();
					reassignInstrument();
				}

				protected abstract void apply(DMMapModel map);
			}

			// Starts as the create action and is replaced by the remove action when the map
			// already has a grid, so one button serves both.
			AbstractEasyAction action_DISMANTLE;

			{
				@SuppressWarnings("serial")
				class EstablishEasyAction extends AbstractEasyAction {

					EstablishEasyAction() {
						super("Create", "Creates the Easy Fog of War layer for this Map");
					}

					@Override
					protected void apply(DMMapModel map) {
						map.establishEasyFOW();
					}
				}

				action_DISMANTLE = new EstablishEasyAction();

				if (hasMap) {
					boolean[][] easyFOW = view.accessMap().peekEasyFOW();
					if (null != easyFOW) {
						@SuppressWarnings("serial")
						class DismantleEasyAction extends AbstractEasyAction {

							DismantleEasyAction() {
								super("Remove", "Removes the Easy Fog of War layer for this Map");
							}

							@Override
							protected void apply(DMMapModel map) {
								map.dismantleEasyFOW();
							}
						}
						action_DISMANTLE = new DismantleEasyAction();
					}
				}
			}

			@SuppressWarnings("serial")
			class AllAction extends AbstractAction {
				private final boolean hidden;

				private final String verb;

				AllAction(String verb, boolean hide) {
					super(verb + " All Easy");
					this.verb = verb;
					putValue(SHORT_DESCRIPTION, verb + " all the Easy Fog of War squares");
					this.hidden = hide;
					// Enabled only with a map whose cells are not already all equal to the target
					// value; allAlready returns true when there is no grid, disabling both buttons
					// then.
					setEnabled(hasMap && !allAlready());
				}

				private boolean allAlready() {
					boolean[][] easyFOW = view.accessMap().peekEasyFOW();
					if (null == easyFOW)
						return true;

					// Every row is assumed to be as wide as row 0; a grid with no rows counts as
					// already done.
					for (int yy = easyFOW.length; yy-- > 0;)
						for (int xx = easyFOW[0].length; xx-- > 0;) {
							if (easyFOW[yy][xx] != hidden)
								return false;
						}

					return true;
				}

				public final void actionPerformed(ActionEvent e) {
					if (!D20LF.Dlg.showConfirmation((Component) e.getSource(), verb + " all Easy Fog of War squares on this Map?"))
						return;

					// No null check: the action is enabled only when a grid exists, because
					// allAlready returns true for a null grid.
					boolean[][] easyFOW = view.accessMap().peekEasyFOW();
					for (int yy = easyFOW.length; yy-- > 0;)
						for (int xx = easyFOW[0].length; xx-- > 0;) {
							easyFOW[yy][xx] = hidden;
						}

					view.repaintFloor();
					// Rebuilds the panel so the enabled states of the show-all and hide-all
					// buttons reflect the new cell values.
					establishContent();
					broadcastMaps();
					reassignInstrument();
				}
			}

			Action[] allFOW = { //
					new AllAction("Show", false), //
					new AllAction("Hide", true) //
			};

			JComponent allRow = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
			for (Action action : allFOW)
				allRow.add(LAF.Button.common(action));

			VerticalFlowLayout layout = new VerticalFlowLayout(VerticalFlowLayout.TOP);
			layout.setHgap(0);
			layout.setVgap(2);
			JComponent buttons = LAF.Area.clear(layout);
			buttons.add(LAF.Button.common(action_DISMANTLE));
			buttons.add(allRow);

			return buttons;
		}

		/**
		 * Replaces all children with freshly built buttons, then forces validation and repaints so
		 * the new layout shows at once.
		 */
		public void establishContent() {
			removeAll();

			add(buildButtons());

			WinUtil.forceValidate(this);
			repaint();
		}
	}
}
