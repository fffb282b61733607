package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Shows a component in a viewport as wide as this panel. When the component is wider, arrow
 * buttons at both ends move the view sideways by deltaX pixels a click.
 */
public class AdjustableViewportPanel extends JPanel {
	private final JComponent view;
	private final JViewport viewport;
	private final BasicArrowButton westButton;
	private final BasicArrowButton eastButton;
	private int deltaX = 10;

	public AdjustableViewportPanel(JComponent view) {
		super(new BorderLayout());
		this.view = view;
		this.viewport = new JViewport();
		this.viewport.setOpaque(false);
		this.viewport.setView(view);

		this.westButton = new BasicArrowButton(SwingConstants.WEST);
		this.westButton.addActionListener(new Shift(-1));
		this.eastButton = new BasicArrowButton(SwingConstants.EAST);
		this.eastButton.addActionListener(new Shift(1));

		add(this.westButton, BorderLayout.WEST);
		add(this.viewport, BorderLayout.CENTER);
		add(this.eastButton, BorderLayout.EAST);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				recognizeSize();
			}
		});
		recognizeSize();
	}

	public void setDeltaX(int deltaX) {
		this.deltaX = deltaX;
	}

	public int getDeltaX() {
		return deltaX;
	}

	/**
	 * As tall as the view; as wide as the view unless a preferred size was set.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		return view.getPreferredSize();
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (viewport != null)
			viewport.setBackground(bg);
	}

	/**
	 * The arrows show only while the view is wider than this panel; the view is kept within
	 * reach.
	 */
	private void recognizeSize() {
		boolean overflow = view.getPreferredSize().width > getWidth();
		westButton.setVisible(overflow);
		eastButton.setVisible(overflow);
		if (!overflow)
			viewport.setViewPosition(new Point(0, 0));
		revalidate();
		moveBy(0);
	}

	private void moveBy(int dx) {
		Point p = viewport.getViewPosition();
		int max = Math.max(0, view.getPreferredSize().width - viewport.getExtentSize().width);
		p.x = Math.max(0, Math.min(max, p.x + dx));
		viewport.setViewPosition(p);
	}

	private class Shift implements ActionListener {
		private final int direction;

		private Shift(int direction) {
			this.direction = direction;
		}

		public void actionPerformed(ActionEvent e) {
			moveBy(direction * deltaX);
		}
	}
}
