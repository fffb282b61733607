/*
 * Shows a component in a horizontally scrollable strip: the content sits in a JViewport at the
 * centre of a BorderLayout, with a west button and an east button that shift the view by deltaX
 * pixels on each action. A Buttonz factory builds the two buttons, and each is wrapped in a
 * ButtonRepeater. The buttons are shown only when the content's preferred width exceeds the
 * panel's width, and mouse wheel turns are converted into clicks on them. doLayout, the button
 * handler and makeVisible share viewWidth, contentWidth and position, and the handler clamps the x
 * offset to the range 0..contentWidth-viewWidth.
 */
package com.calsatro.lf.panel;

import com.calsatro.d20.LAF;
import com.calsatro.lf.event.ButtonRepeater;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JViewport;

@SuppressWarnings("serial")
public class SlidingPanel extends JComponent {
	private JViewport viewport;

	private AbstractButton eastContent;

	private AbstractButton westContent;

	/**
	 * Pixels moved per button action; it can be changed through setDeltaX.
	 */
	private int deltaX = 1;

	private int contentWidth;

	private int viewWidth;

	/**
	 * Last x offset set by a button or by makeVisible; doLayout puts it back if the viewport has
	 * returned to x 0.
	 */
	private int position;

	public SlidingPanel(Component content) {
		this(content, Color.BLACK, Color.LIGHT_GRAY);
	}

	public SlidingPanel(Component content, Color contentColor, Color buttonHighlightColor) {
		this(content, new GhettoButtonz(contentColor, buttonHighlightColor));
	}

	/**
	 * A null factory falls back to the same black and light gray triangle buttons that the
	 * one-argument constructor uses.
	 */
	public SlidingPanel(Component content, Buttonz buttons) {
		if (null == buttons)
			buttons = new GhettoButtonz(Color.BLACK, Color.LIGHT_GRAY);
		
		// initialize must run first, because setContent calls into the viewport that initialize
		// creates.
		initialize(buttons);
		
		setContent(content);
	}

	private void initialize(Buttonz buttons) {
		this.eastContent = buttons.buildAdjustEastContent();
		this.eastContent.addActionListener(new AdjustButtonAdapter(true));

		this.westContent = buttons.buildAdjustWestContent();
		this.westContent.addActionListener(new AdjustButtonAdapter(false));

		new ButtonRepeater(this.eastContent);
		new ButtonRepeater(this.westContent);

		this.viewport = new JViewport();
		this.viewport.setOpaque(false);

		setLayout(new BorderLayout());
		add(this.viewport, BorderLayout.CENTER);
		add(this.westContent, BorderLayout.WEST);
		add(this.eastContent, BorderLayout.EAST);

		// The wheel listener is on the viewport, so turning the wheel over the content scrolls it.
		this.viewport.addMouseWheelListener(new Rollerball());

		// The buttons start hidden; the first doLayout shows them only if the content is too wide
		// to fit.
		setButtonsVisible(false);
	}

	/**
	 * Listeners go to the viewport, so they receive presses over the content area, not over the
	 * arrow buttons.
	 */
	@Override
	public void addMouseListener(MouseListener listener) {
		this.viewport.addMouseListener(listener);
	}

	@Override
	public void removeMouseListener(MouseListener listener) {
		this.viewport.removeMouseListener(listener);
	}

	private void setButtonsVisible(boolean visible) {
		this.westContent.setVisible(visible);
		this.eastContent.setVisible(visible);
	}

	public void setContent(Component content) {
		this.viewport.setView(content);
	}

	/**
	 * Reads the visible width from the extent and the full width from the view's preferred size,
	 * so a view must already be set.
	 */
	private final void updateMetrics() {
		this.viewWidth = this.viewport.getExtentSize().width;

		this.contentWidth = this.viewport.getView().getPreferredSize().width;
	}

	private void updateButtonStates() {
		// East stays enabled until the offset reaches the last scrollable pixel; with contentWidth
		// 500 and viewWidth 300 it is disabled at position 200, while west is disabled only at 0.
		this.eastContent.setEnabled(this.position < this.contentWidth - this.viewWidth);

		this.westContent.setEnabled(this.position != 0);
	}

	@Override
	public void doLayout() {
		// Restores the saved offset after the viewport has fallen back to x 0, but only while it
		// is within the range computed from the previous layout's metrics.
		if (this.viewport.getViewPosition().x == 0)
			if (this.position <= this.contentWidth - this.viewWidth)
				this.viewport.setViewPosition(new Point(this.position, 0));

		updateMetrics();

		int maxWidth = this.viewWidth + (this.eastContent.getSize().width + this.westContent.getSize().width);

		// Compares against the whole panel width rather than the viewport width, so showing the
		// buttons, which narrows the viewport, does not hide them again on the next layout.
		setButtonsVisible(this.contentWidth > getSize().width);

		super.doLayout();

		// Metrics are read again because showing or hiding the buttons changes the viewport's
		// extent.
		updateMetrics();

		updateButtonStates();
	}

	public void setDeltaX(int deltaX) {
		this.deltaX = deltaX;
	}

	/**
	 * Component bounds are in view coordinates, and scrollRectToVisible expects viewport
	 * coordinates; with bounds x 400 and view x 100 the rectangle is moved to x 300. The resulting
	 * x is saved so the buttons and doLayout continue from there.
	 */
	public void makeVisible(Component component) {
	    Rectangle bounds = component.getBounds();
	    Point p = this.viewport.getViewPosition();
	    bounds.translate(-p.x, -p.y);
	    this.viewport.scrollRectToVisible(bounds);
	    this.position = this.viewport.getViewPosition().x;
	    updateButtonStates();
    }

	private class Rollerball implements MouseWheelListener {

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Negative rotation clicks west and positive clicks east, while zero does nothing;
			// doClick fires the same listener, so the same clamping applies.
			int wheelRotation = e.getWheelRotation();

			if (wheelRotation < 0) {

				if (!SlidingPanel.this.westContent.isVisible()) return;

				SlidingPanel.this.westContent.doClick();

			} else if (wheelRotation > 0) {

				if (!SlidingPanel.this.eastContent.isVisible()) return;

				SlidingPanel.this.eastContent.doClick();

			}

		}

	}

	private class AdjustButtonAdapter implements ActionListener {
		private final boolean eastAdjust;

		private AdjustButtonAdapter(boolean eastAdjust) {
			this.eastAdjust = eastAdjust;
		}

		@Override
		public void actionPerformed(ActionEvent actionevent) {
			Point p = SlidingPanel.this.viewport.getViewPosition();

			if (this.eastAdjust) {
				p.x += SlidingPanel.this.deltaX;

				// Clamps at the right edge: with contentWidth 500, viewWidth 300, x 195 and deltaX
				// 10, x becomes 205, and 205+300 exceeds 500, so x is set to 200.
				if (p.x + SlidingPanel.this.viewWidth > SlidingPanel.this.contentWidth)
					p.x = SlidingPanel.this.contentWidth - SlidingPanel.this.viewWidth;
			} else {
				p.x -= SlidingPanel.this.deltaX;

				if (p.x < 0)
					p.x = 0;
			}

			// Saved so that doLayout can restore this offset.
			SlidingPanel.this.position = p.x;

			SlidingPanel.this.viewport.setViewPosition(p);

			updateButtonStates();
		}
	}

	/**
	 * Factory that gets both arrows from LAF.Button.png by name, passing null as the second
	 * argument.
	 */
	public static class TabButtonz implements Buttonz {
		@Override
		public AbstractButton buildAdjustEastContent() {
			return LAF.Button.png("gumpTabScrollEast", null);
		}

		@Override
		public AbstractButton buildAdjustWestContent() {
			return LAF.Button.png("gumpTabScrollWest", null);
		}
	}

	/**
	 * Supplies the two adjust buttons; initialize calls each method once per panel, then adds the
	 * result to the layout and attaches listeners.
	 */
	public interface Buttonz {
		AbstractButton buildAdjustEastContent();

		AbstractButton buildAdjustWestContent();
	}

	/**
	 * Default factory: 9x9 triangle icons in the primary color, the secondary color when disabled,
	 * and zero margins.
	 */
	private static class GhettoButtonz implements Buttonz {
		private final Color primaryColor;

		private final Color secondaryColor;

		private GhettoButtonz(Color contentColor, Color buttonHighlightColor) {
    		this.primaryColor = contentColor;
    		this.secondaryColor = buttonHighlightColor;
    	}

		@Override
		public AbstractButton buildAdjustEastContent() {
			ImageIcon buttonEast = IconFactory.newTriangleIcon_E(new Dimension(9, 9), this.primaryColor);

			AbstractButton eastButton = new JButton(buttonEast);

			eastButton.setDisabledIcon(IconFactory.newTriangleIcon_E(new Dimension(9, 9), this.secondaryColor));

			eastButton.setMargin(new Insets(0, 0, 0, 0));
			return eastButton;
		}

		@Override
		public AbstractButton buildAdjustWestContent() {
			ImageIcon buttonWest = IconFactory.newTriangleIcon_W(new Dimension(9, 9), this.primaryColor);

			AbstractButton westButton = new JButton(buttonWest);

			westButton.setDisabledIcon(IconFactory.newTriangleIcon_W(new Dimension(9, 9), this.secondaryColor));

			westButton.setMargin(new Insets(0, 0, 0, 0));
			return westButton;
		}
	}
}
