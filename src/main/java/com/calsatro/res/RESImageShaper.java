/*
 * Scales images down so that neither side is larger than a chosen maximum, and builds a small
 * panel where the user picks that maximum from fixed presets. shapeImage reads maxDim on every
 * call, so a choice made in the combo box changes all later results. After a choice, the listener
 * saves preferences, clears the app's image cache and repaints the map view, so images are rebuilt
 * at the new limit.
 */
package com.calsatro.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public final class RESImageShaper {

	/**
	 * Starting at positive infinity means no image can exceed the limit, so shapeImage returns its
	 * input unchanged until a finite limit is set.
	 */
	private double maxDim = Double.POSITIVE_INFINITY;

	/**
	 * The utility method to do the 'shaping'.
	 * 
	 * @param oldImage
	 *            the non-null image to shape
	 * @return the previous image or a new image
	 */
	public BufferedImage shapeImage(BufferedImage oldImage) {
		final int w1 = oldImage.getWidth();
		final int h1 = oldImage.getHeight();

		BufferedImage newImage = oldImage;

		// The ratio comes from the larger side, which keeps the aspect ratio. For a 4000x2000
		// image with maxDim 1000, the ratio is 0.25, giving 1000x500. The int casts truncate the
		// result toward zero.
		if (w1 > this.maxDim || h1 > this.maxDim) {
			double ratio = w1 > h1 // denominator should never be 0
					? this.maxDim / w1 : this.maxDim / h1;
			final int w2 = (int) (w1 * ratio);
			final int h2 = (int) (h1 * ratio);

			LoggingManager.info(RESImageShaper.class, "Shaping icon (" + w1 + ',' + h1 + ") down to (" + w2 + ',' + h2
					+ ") with ratio: " + ratio);

			// A new ARGB image receives the scaled drawing of the whole source; the original image
			// is left untouched.
			newImage = JAdvImageFactory.newImageARGB(w2, h2);

			((Graphics2D) newImage.getGraphics()).drawImage(oldImage, 0, 0, w2, h2, 0, 0, w1, h1, new JLabel());
		}
		return newImage;
	}

	public double getMaxDim() {
		return this.maxDim;
	}

	public void setMaxDim(double dim) {
		this.maxDim = dim;
	}

	public JComponent buildContent(final AbstractApp<?> app) {
		final JComboBox combo = D20LF.Spcl
				.combo(new MaxDimVal[] {new MaxDimVal("No Limit", Double.POSITIVE_INFINITY), new MaxDimVal("High", 2000), new MaxDimVal("Medium", 1000),
						new MaxDimVal("Low", 500)});
		// The "N/A" label has no effect here because equals compares only dim, so the preset with
		// the current limit is the one selected. This runs before the listener is added, so it
		// does not trigger the reload.
		combo.setSelectedItem(new MaxDimVal("N/A", this.maxDim));
		combo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MaxDimVal currentVal = (MaxDimVal) combo.getSelectedItem();
				RESImageShaper.this.maxDim = currentVal.dim;

				D20LF.Dlg.showInfo(combo, "You are changing to " + currentVal.label + ".\n\n"
						+ "d20Pro may become unresponsive for a few moments "
						+ "while the images reload at the new detail level.");
				// Preferences are saved and the cache is cleared before the repaint, so the map
				// redraws from images reloaded under the new limit.
				app.savePreferences();
				app.clearImageCache();

				app.accessMapView().forcePaint();
			}
		});
		combo.setToolTipText("Some Maps may contain many large tiles that "
				+ "require a lot of memory. You may limit this memory by reducing the detail level.");

		JComponent com = PanelFactory.newClearPanel();
		com.add(LAF.Label.left("Tile Detail "), BorderLayout.WEST);
		com.add(combo, BorderLayout.CENTER);
		return com;
	}

	private static class MaxDimVal {
		private final String label;
		private final double dim;

		MaxDimVal(String label, double dim) {
			this.label = label;
			this.dim = dim;
		}

		@Override
		public String toString() {
			// An infinite limit shows only the label, such as "No Limit"; finite ones show, for
			// example, "Medium (1000 pixels)".
			if (Double.isInfinite(this.dim))
				return this.label;
			else
				return this.label + " (" + (int) this.dim + " pixels)";
		}

		@Override
		public boolean equals(Object other) {
			return this.dim == ((MaxDimVal) other).dim;
		}
	}
}
