/*
 * Places a single target marker on the map and lets the user cancel it or change its color from a
 * popup. A left release on a cell sets targetPlaced and passes the cell to placeTarget, a right
 * release opens the menu, and mouse movement tracks the hover cell that draw fills. The target
 * color lives in a properties file under the subclass's preference path; accessColor rereads it on
 * every call and the palette menu actions write it. A stored color that is not in PALETTE falls
 * back to the first entry.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class GenericMapMouseAdapter_PlaceTarget extends GenericMapMouseAdapter_Cell implements CanBeCancelled {
	private static final int UNUSED_245 = 245;

	private static final int UNUSED_180 = 180;

	/**
	 * Every palette entry carries this alpha, so stored RGBA values must include it to match
	 * exactly.
	 */
	private static final int TARGET_ALPHA = 190;

	/**
	 * Order matters: index 0 is the fallback color, and the menu lists entries in this order using
	 * indices into this array.
	 */
	private static final Color[] PALETTE = {
			withTargetAlpha(Color.RED),
			withTargetAlpha(Color.GREEN),
			withTargetAlpha(Color.BLUE),
			withTargetAlpha(Color.CYAN),
			withTargetAlpha(Color.MAGENTA),
			withTargetAlpha(Color.YELLOW),
			withTargetAlpha(Color.ORANGE),
			withTargetAlpha(Color.PINK),
			withTargetAlpha(Color.WHITE),
			withTargetAlpha(Color.LIGHT_GRAY),
			withTargetAlpha(Color.GRAY),
			withTargetAlpha(Color.DARK_GRAY),
			withTargetAlpha(Color.BLACK)
	};

	private static final String COLOR_KEY = "colorTarget";

	private static Color withTargetAlpha(Color c) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), TARGET_ALPHA);
	}

	private Point hoverPoint = INACTIVE_LOCATION;
	private boolean targetPlaced = false;

	public GenericMapMouseAdapter_PlaceTarget(GenericMapView view) {
		super(view);
	}

	protected abstract String getPrefFilePath();

	private File prefFile() {
		// The file name is appended without a separator, so the path must end in one; for example
		// "prefs/" gives "prefs/mouserTarget.prp".
		return new File(getPrefFilePath() + "mouserTarget.prp");
	}

	private Color color;

	private void loadColor() {
		Properties prefs = new Properties();
		FileLibrary.loadProperties(prefs, prefFile());

		// Reset first, so a parse failure leaves null and triggers the fallback below.
		this.color = null;
		String colorString = prefs.getProperty(COLOR_KEY);
		if (colorString != null) {
			// Expects "r,g,b,a", e.g. "255,0,0,190". Missing tokens, non-numbers and out-of-range
			// components all throw, and the catch below handles each of them.
			StringTokenizer tokens = new StringTokenizer(colorString, ",");
			try {
				this.color = new Color(Integer.parseInt(tokens.nextToken()),
						Integer.parseInt(tokens.nextToken()),
						Integer.parseInt(tokens.nextToken()),
						Integer.parseInt(tokens.nextToken()));
			} catch (Exception x) {
				LoggingManager.warn(GenericMapMouseAdapter_PlaceTarget.class, "Ignored pretending color " + colorString);
			}
		}

		if (color == null)
			this.color = PALETTE[0];

		// Equality includes alpha: a stored "0,255,255,255" is opaque cyan, matches no entry, and
		// becomes PALETTE[0].
		for (int i = 0; i < PALETTE.length; i++) {
			if (PALETTE[i].equals(color))
				return;
		}

		this.color = PALETTE[0];
	}

	private void saveColor(Color c) {
		// The field is updated before writing; if the write fails, the next accessColor rereads
		// the file and the old color returns.
		this.color = c;

		Properties prefs = new Properties();
		// Written in the same "r,g,b,a" form that loadColor parses.
		prefs.put(COLOR_KEY, Integer.toString(color.getRed()) + "," + Integer.toString(color.getGreen())
				+ "," + Integer.toString(color.getBlue()) + "," + Integer.toString(color.getAlpha()));

		try {
			File target = prefFile();
			FileLibrary.storeProperties(prefs, target, target.getName());
		} catch (IOException e) {
			LoggingManager.warn(GenericMapMouseAdapter_PlaceTarget.class, "Failed to loadProperties()", e);
		}
	}

	public Color accessColor() {
		loadColor();

		// The color is reloaded on every call, so the result always reflects the file's current
		// content.
		return new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), this.color.getAlpha());
	}

	@Override
	public String getName() {
		return "Target";
	}

	public final void signalCancel(String context) {
		// The flag is cleared so the next popup shows Cancel Target disabled.
		targetPlaced = false;
		clearTarget();
	}

	public abstract void clearTarget();

	public abstract void placeTarget(Point coord);

	@Override
	protected void leftPressed(MouseEvent e, Point cell) {
		//Do nothing
	}

	@Override
	protected void rightPressed(MouseEvent e, Point cell) {
		//Do nothing
	}

	@Override
	protected void leftReleased(MouseEvent e, Point cell) {
		// INACTIVE_LOCATION is null, so a release over no cell places nothing but still repaints.
		if (cell != INACTIVE_LOCATION) {
			this.targetPlaced = true;
			placeTarget(cell);
		}

		_mapView.repaint();
	}

	@Override
	protected void rightReleased(MouseEvent e, Point cell) {
		(new MouserMenu()).showMenu(_mapView, e.getX(), e.getY());
	}

	@Override
	protected void mouseMoved(MouseEvent e, Point cell) {
		hoverPoint = cell;
		_mapView.repaint_Instrument();
	}

	@Override
	protected void leftDragged(MouseEvent e, Point cell) {
		//Do nothing
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView view) {
		if (hoverPoint != INACTIVE_LOCATION) {
			// The hover fill uses the look-and-feel cursor color, not the chosen target color.
			Color c = D20LF.C.Map.cursorTarget();
			g2.setColor(c);
			g2.fill(view.getCellBounds(hoverPoint.x, hoverPoint.y));
		}
	}

	protected JMenuItem[] populateMenuWithAdditional() {
		// Returning null adds nothing; in a returned array, null entries become separators.
		return null;
	}

	private class MouserMenu extends GenericMouserMenu {
		private Action cancelAction() {
			Action action = new AbstractAction("Cancel Target") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					signalCancel("Popup menu");
				}
			};
			if (!targetPlaced)
				action.setEnabled(false);

			return action;
		}

		@Override
		protected void populateMenu(JPopupMenu myMenu) {
			myMenu.add(D20LF.Mn.menuItem(cancelAction()));
			myMenu.addSeparator();

			JMenu colorMenu = D20LF.Mn.menu("Change Target Color");
			for (int i = 0; i < PALETTE.length; i++)
				colorMenu.add(D20LF.Mn.menuItem(new ChangeColorAction(i)));
			myMenu.add(colorMenu);

			JMenuItem[] additional = populateMenuWithAdditional();
			if (additional != null) {
				for (int i = 0; i < additional.length; i++) {
					if (additional[i] == null)
						myMenu.addSeparator();
					else
						myMenu.add(additional[i]);
				}
			}
		}

		private class ChangeColorAction extends AbstractAction {
			private int index;

			private ChangeColorAction(int index) {
				this.index = index;

				// The icon height is one sixteenth of the view height, with at least 1 pixel: an
				// 800 px view gives 50, and a 10 px view gives 0, raised to 1.
				final int height = Math.max(_mapView.getSize().height / 16, 1);
				// "SmallIcon" is the value of Action.SMALL_ICON, so menus display the swatch
				// beside the item.
				putValue("SmallIcon", new ImageIcon(JAdvImageFactory.newFilled(32, height, PALETTE[index])));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				saveColor(PALETTE[index]);
			}
		}
	}
}
