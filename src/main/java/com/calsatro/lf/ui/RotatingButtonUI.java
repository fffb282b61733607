package com.calsatro.lf.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A ButtonUI which paints the button's text rotated by a given angle.
 */
public class RotatingButtonUI extends BasicButtonUI {

	/**
	 * Angle in degrees. Only 90 and 270 rotate the canvas; 0 defers entirely to BasicButtonUI.
	 */
	private int angle = 0;

	/** These rectangles/insets are allocated once and shared by all
	 * ButtonUI.paint() calls rather than being allocated in each paint call.
	 */
	private static Rectangle iconRect = new Rectangle();
	private static Rectangle textRect = new Rectangle();
	private static Rectangle viewRect = new Rectangle();
	private static Insets viewInsets = new Insets(0,0,0,0);

	/**
	 * Sets the initial orientation of this Button. Default is 0 degrees.
	 */
	public RotatingButtonUI() {
		this(0);
	}

	/**
	 * Sets the initial orientation of this Button.
	 *
	 * @param angle The initial angle of rotation
	 */
	public RotatingButtonUI(final int angle) {
		super();
		this.angle = angle;
	}

	/**
	 * Sets the angle of rotation. Angles are measured in degrees.
	 *
	 * @param angle the angle of rotation, in degrees
	 */
	public void setAngle(final int angle) {
		this.angle = angle;
	}

	/**
	 * Sets the angle of rotation to 270 degrees.
	 */
	public void makeVertical() {
		setAngle(270);
	}

	/**
	 * Sets the angle of rotation to 0 degrees.
	 */
	public void makeHorizontal() {
		setAngle(0);
	}

	/**
	 * Returns the super's preferred size, with height and width swapped when the text is rotated.
	 */
	public Dimension getPreferredSize(final JComponent c) {
		final Dimension size = super.getPreferredSize(c);
		if(this.angle == 0) {
			return size;
		}

		// swap height & width
		return new Dimension(size.height, size.width);
	}

	public void paint(final Graphics g, final JComponent c) {
		// Angle 0 uses the standard painting, so no transform is saved or changed on this path.
		if(this.angle == 0) {
			super.paint(g, c);
			return;
		}

		final JButton b = (JButton)c;
		final String text = b.getText();

		final Icon icon = b.isEnabled() ? b.getIcon() : b.getDisabledIcon();

		// With neither an icon nor text there is nothing to paint, and the transform is left
		// untouched.
		if ((icon == null) && (text == null)) {
			return;
		}

		final FontMetrics fm = g.getFontMetrics();

		// Passing the shared Insets lets getInsets fill it in place instead of allocating one per
		// paint.
		viewInsets = c.getInsets(viewInsets);

		viewRect.x = viewInsets.left;
		viewRect.y = viewInsets.top;
		// Width and height are swapped because the view is laid out in rotated space: a 20x100
		// button with no insets gives a view 100 wide and 20 high.
		viewRect.height = c.getWidth() - (viewInsets.left + viewInsets.right);
		viewRect.width =  c.getHeight() - (viewInsets.top + viewInsets.bottom);

		iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;
		textRect.x = textRect.y = textRect.width = textRect.height = 0;

		// cast it so we get rotation methods
		final Graphics2D g2d = (Graphics2D) g;
		// Saved so that the rotation is undone at the end and later painting on this Graphics is
		// not rotated.
		final AffineTransform txt = g2d.getTransform();
		if(this.angle == 90) {
			// rotate our canvas
			g2d.rotate(Math.PI / 2);
			// and translate the canvas so we keep our origin at 0,0
			g2d.translate(0, -c.getWidth());

			// Centres the text along the rotated axis. A height of 100 and a text width of 40 give
			// x = 50 - 20 = 30.
			viewRect.x = c.getHeight()/2  - (int) fm.getStringBounds(text, g).getWidth()/2;
			viewRect.y = c.getWidth()/2 - (int) fm.getStringBounds(text, g).getHeight()/2;
		} else if(this.angle == 270) {
			// rotate our canvas
			g2d.rotate(-Math.PI / 2);
			// and translate the canvas so we keep our origin at 0,0
			g2d.translate(-c.getHeight(), 0);

			// we first assume the button needs to paint centered
			viewRect.x = c.getHeight()/2 - (int) fm.getStringBounds(text, g).getWidth()/2;
			viewRect.y = c.getWidth()/2 - (int) fm.getStringBounds(text, g).getHeight()/2;
		}

		if (icon != null) {
			icon.paintIcon(c, g, iconRect.x, iconRect.y);
		}

		if (text != null) {
			int textX = textRect.x;
			int textY = textRect.y + fm.getAscent();

			if (b.isEnabled()) {
				paintText(g, c, new Rectangle(
						viewRect.x,
						viewRect.y,
						textX,
						textY), text);
			}
			else {
				paintText(g, c, new Rectangle(
						viewRect.x,
						viewRect.y,
						textX,
						textY), text);
			}
		}

		// restore the original transform
		g2d.setTransform(txt);
	}
}
