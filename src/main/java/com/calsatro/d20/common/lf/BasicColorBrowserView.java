/*
 * Shows the image provider's reserved floor colours as a 16-column grid of small swatches. The
 * view holds the selected index, and each swatch paints a white-and-black outline when its index
 * matches. A click sets the selection and then calls each listener with that index, while setting
 * the selection from code only repaints.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.AbstractApp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A grid of the reserved floor colours; clicking one selects its id (the colour's index) and
 * tells the listeners.
 */
public class BasicColorBrowserView extends JComponent {

	public interface Listener {
		void colorChanged(short colorValue);
	}

	private static final int COLUMNS = 16;

	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private final Swatch[] swatches;
	private short selectedID;

	public BasicColorBrowserView(AbstractApp app, short selectedID) {
		Color[] colors = app.accessImageProvider().getReservedFloorColors();
		this.swatches = new Swatch[colors.length];
		setLayout(new GridLayout(0, COLUMNS, 1, 1));
		// Each swatch's id is its array index, so ids run from 0 to length-1.
		for (short id = 0; id < colors.length; id++) {
			this.swatches[id] = new Swatch(id, colors[id]);
			add(this.swatches[id]);
		}
		setSelectedID(selectedID);
	}

	public void addColorChangeListener(Listener listener) {
		this.listeners.add(listener);
	}

	public short getSelectedID() {
		return this.selectedID;
	}

	/**
	 * An id outside the reserved colours selects the first colour. Listeners are not told.
	 */
	public void setSelectedID(short id) {
		this.selectedID = (id >= 0 && id < this.swatches.length) ? id : 0;
		// Repainting the whole grid lets both the old and the new swatch redraw their outlines.
		repaint();
	}

	private class Swatch extends JComponent {
		private final short id;
		private final Color color;

		private Swatch(final short id, Color color) {
			this.id = id;
			this.color = color;
			setPreferredSize(new Dimension(11, 11));
			setToolTipText(Integer.toString(id));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setSelectedID(id);
					// Iterates over a copy, so a listener that adds listeners while being called
					// does not disturb the loop.
					for (Listener listener : new ArrayList<Listener>(listeners))
						listener.colorChanged(id);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(this.color);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (this.id == selectedID) {
				g.setColor(Color.WHITE);
				// Two nested one-pixel rectangles give an outline that shows against both light
				// and dark colours.
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				g.setColor(Color.BLACK);
				g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			}
		}
	}
}
