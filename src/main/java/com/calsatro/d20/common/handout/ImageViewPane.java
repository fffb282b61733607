/*
 * Shows one image either in a zoom view, where it can be scaled from 10% to 200% and dragged
 * around, or in a static view, where it sits at natural size in a scroll pane. A check box swaps
 * between the two views by replacing the child of contentPane. The toolbar actions, mouse wheel
 * and drag handlers all change the shared zoomPercent and offset, then repaint.
 * ZoomPanel.paintComponent reads both to place the image.
 */
package com.calsatro.d20.common.handout;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.event.ButtonRepeater;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

final class ImageViewPane extends JComponent {
	private final ImageIcon imageIcon;
	private JComponent contentPane;

	private ZoomPanel zoomPanel;
	private JComponent toolbar;
	private JLabel zoomLabel;
	/**
	 * Current scale in percent, where 100 means natural size; zoomIn and zoomOut keep it between
	 * 10 and 200.
	 */
	private int zoomPercent;
	/**
	 * Pixel shift of the image away from the centred position of the zoom view; dragging adds to
	 * it, and recenter and zoomToFit set it back to 0,0.
	 */
	private final Point offset;


	ImageViewPane(ImageIcon imageIcon) {
		this.imageIcon = imageIcon;
		this.zoomPercent = 100;
		this.offset = new Point(0, 0);

		buildLayout();

		// Runs after construction returns. zoomPanel is null until showZoomView creates it, and
		// zoomToFit reads its size.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showZoomView();
			}
		});
	}

	private void buildLayout() {
		contentPane = PanelFactory.newClearPanel();
		setLayout(new BorderLayout());
		add(buildControls(), BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	private JComponent buildControls() {
		zoomLabel = D20LF.L.labelCommon("");
		zoomLabel.setForeground(D20LF.C.onBlack());

		JCheckBox cfBttn = D20LF.Bttn.check(new SelectZoomModeAction());
		cfBttn.setForeground(D20LF.C.onBlack());
		// Starts checked to match the zoom view the constructor schedules.
		cfBttn.setSelected(true);

		toolbar = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT));

		class BestFitAction extends AbstractAction {
			BestFitAction() {
				super("Best Fit");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				zoomToFit();
			}
		}

		class ActualSizeAction extends AbstractAction {
			ActualSizeAction() {
				super("Actual Size");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				zoomPercent = 100;
				updateZoomLabel();
				repaint();
			}
		}

		class RecenterAction extends AbstractAction {
			RecenterAction() {
				super("Recenter");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				offset.x = 0;
				offset.y = 0;
				repaint();
			}
		}

		class ZoomInAction extends AbstractAction {
			ZoomInAction() {
				super("Zoom In");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				zoomIn();
				repaint();
				updateZoomLabel();
			}
		}

		class ZoomOutAction extends AbstractAction {
			ZoomOutAction() {
				super("Zoom Out");
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				zoomOut();
				repaint();
				updateZoomLabel();
			}
		}

		// Each action becomes a small button on the toolbar, in this order.
		for (Action a : new Action[]{new BestFitAction(), new ActualSizeAction(), new RecenterAction(), new ZoomInAction(), new ZoomOutAction()}) {
			this.toolbar.add(ButtonRepeater.bind(LAF.Button.commonSmall(a)));
		}

		this.toolbar.add(this.zoomLabel);

		// The check box sits to the west and the action toolbar fills the centre.
		JComponent bar = LAF.Area.clear();
		bar.add(cfBttn, BorderLayout.WEST);
		bar.add(D20LF.Pnl.adjustable(toolbar), BorderLayout.CENTER);
		return bar;
	}

	/**
	 * Picks the largest scale at which the whole image fits the panel, but never more than 100%,
	 * so a small image is not enlarged. For an 800x600 image in a 400x400 panel, r1 is 0.5 and r2
	 * is about 0.667, so the zoom is 50%. The result is not snapped to a multiple of 10.
	 */
	private void zoomToFit() {
		int w = this.imageIcon.getIconWidth();
		int h = this.imageIcon.getIconHeight();
		Dimension dim = zoomPanel.getSize();

		double r1 = ((double) dim.width) / ((double) w);
		double r2 = ((double) dim.height) / ((double) h);

		double rAll = Math.min(r1, r2);
		int zP = (int) (rAll * 100.0);
		this.zoomPercent = Math.min(100, zP);
		updateZoomLabel();

		this.offset.x = 0;
		this.offset.y = 0;
		repaint();
	}

	private void showInContent(JComponent c) {
		this.contentPane.removeAll();
		this.contentPane.add(c, BorderLayout.CENTER);
		this.contentPane.validate();
		this.contentPane.repaint();
	}

	private void showZoomView() {
		ZoomPanel panel = new ZoomPanel();
		// A new ZoomPanel is made each time the zoom mode is chosen. Its constructor refreshes the
		// zoom label.
		showInContent(this.zoomPanel = panel);

		this.toolbar.setVisible(true);

		zoomToFit();
	}

	private void showStaticView() {
		// Cleared while the static view shows, so zoomToFit must not run then. The toolbar that
		// triggers it is hidden below.
		this.zoomPanel = null;
		showInContent(LAF.Area.sPane(new JLabel(this.imageIcon), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));

		this.toolbar.setVisible(false);
	}

	/**
	 * Steps down 10 and snaps to a multiple of 10, with a floor of 10. From a fitted 47%, 37 snaps
	 * to 30.
	 */
	private void zoomOut() {
		this.zoomPercent -= 10;
		if (this.zoomPercent < 10)
			this.zoomPercent = 10;
		else
			this.zoomPercent = (this.zoomPercent / 10) * 10;
	}

	/**
	 * Steps up 10 and snaps to a multiple of 10, with a cap of 200. From 47%, 57 snaps to 50; from
	 * 195%, 205 is capped at 200.
	 */
	private void zoomIn() {
		this.zoomPercent += 10;
		if (this.zoomPercent > 200)
			this.zoomPercent = 200;
		else
			this.zoomPercent = (this.zoomPercent / 10) * 10;
	}

	private void updateZoomLabel() {
		this.zoomLabel.setText(Integer.toString(this.zoomPercent) + "%");
	}

	private class SelectZoomModeAction extends AbstractAction {
		private SelectZoomModeAction() {
			super("Zoom Mode");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JCheckBox b = (JCheckBox) e.getSource();
			boolean zoomSelected = b.isSelected();
			if (zoomSelected)
				showZoomView();
			else
				showStaticView();
		}
	}

	private class ZoomPanel extends JComponent {

		private ZoomPanel() {
			Dragger d = new Dragger();
			addMouseListener(d);
			addMouseMotionListener(d);

			addMouseWheelListener(new Zoomer());

			updateZoomLabel();
			this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Dimension dim = getSize();

			double scale = (double) ImageViewPane.this.zoomPercent / 100.0;

			int width = ImageViewPane.this.imageIcon.getIconWidth();
			int height = ImageViewPane.this.imageIcon.getIconHeight();

			int iW = (int) (((double) width) * scale);
			int iH = (int) (((double) height) * scale);

			// Centres the scaled image, then shifts it by the offset. For a 400x300 panel and an
			// 800x600 image at 50%, iW is 400, so xLeft is 0 + 200 - 200 = 0.
			int xLeft = ImageViewPane.this.offset.x + (dim.width / 2) - (iW / 2);
			int yTop = ImageViewPane.this.offset.y + (dim.height / 2) - (iH / 2);

			// Scales the whole source rectangle into the destination rectangle, which may be
			// larger than the panel and so get clipped.
			g.drawImage(ImageViewPane.this.imageIcon.getImage(), xLeft, yTop, xLeft + iW, yTop + iH, 0, 0, width, height, this);
		}


		private class Zoomer implements MouseWheelListener {
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				int wr = mwe.getWheelRotation();
				// A positive rotation zooms out; zero or a negative rotation zooms in.
				if (wr > 0) {
					zoomOut();
				}
				else {
					zoomIn();
				}

				repaint();
				updateZoomLabel();
			}
		}

		private class Dragger extends MouseAdapter {
			/**
			 * Last mouse position seen during a drag; it is set on press and cleared on release.
			 */
			private Point dragPoint;

			private Dragger() {
				this.dragPoint = null;
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				Point newPoint = me.getPoint();
				int dx = newPoint.x - this.dragPoint.x;
				int dy = newPoint.y - this.dragPoint.y;

				ImageViewPane.this.offset.x += dx;
				ImageViewPane.this.offset.y += dy;

				repaint();

				// Storing the new point makes each move add only its own small change, not the
				// total since the press.
				this.dragPoint = newPoint;
			}

			@Override
			public void mousePressed(MouseEvent me) {
				this.dragPoint = me.getPoint();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				this.dragPoint = null;
			}
		}
	}
}
