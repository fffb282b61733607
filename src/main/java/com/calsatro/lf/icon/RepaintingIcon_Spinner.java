package com.calsatro.lf.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A busy spinner: spokes around the center, the leading one solid and the trailing ones fading.
 * nextFrame turns it one spoke on. With a frame interval above 0 it turns by itself and
 * repaints the component it was last painted on.
 */
public class RepaintingIcon_Spinner implements Icon {
	private static final int SPOKES = 12;

	private final int width;
	private final int height;
	private Color color = Color.BLACK;
	private int frame;
	private Timer timer;
	private Component lastPainted;

	public RepaintingIcon_Spinner(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @param millis time between frames; 0 or less stops the spinner from turning by itself
	 */
	public void setFrameInterval(int millis) {
		if (null != timer) {
			timer.stop();
			timer = null;
		}
		if (millis > 0) {
			timer = new Timer(millis, e -> {
				nextFrame();
				if (null != lastPainted)
					lastPainted.repaint();
			});
			timer.start();
		}
	}

	public void nextFrame() {
		frame = (frame + 1) % SPOKES;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		lastPainted = c;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double cx = x + width / 2.0, cy = y + height / 2.0;
		double outer = Math.min(width, height) / 2.0;
		double inner = outer / 2;
		g2.setStroke(new BasicStroke((float) Math.max(1, outer / 4), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < SPOKES; i++) {
			// The spoke of the current frame is solid; each one behind it is fainter.
			int behind = (frame - i + SPOKES) % SPOKES;
			int alpha = color.getAlpha() * (SPOKES - behind) / SPOKES;
			g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
			double angle = 2 * Math.PI * i / SPOKES;
			double sin = Math.sin(angle), cos = Math.cos(angle);
			g2.drawLine((int) Math.round(cx + inner * sin), (int) Math.round(cy - inner * cos),
					(int) Math.round(cx + (outer - 1) * sin), (int) Math.round(cy - (outer - 1) * cos));
		}
		g2.dispose();
	}
}
