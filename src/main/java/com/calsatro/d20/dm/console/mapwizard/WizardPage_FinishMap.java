/*
 * Shows a preview of the map being created, with a render area above and the ConfigureMapVC
 * controls below it. The render area paints the canvas colour, then the optional image scaled into
 * the canvas, then grid lines, and a zoom loupe when _focusPoint is set. Each change event from
 * the config controller recolours the area around the canvas, recomputes whether Next is enabled
 * and repaints. The grid size is resolved again on every paint, and a warning label is drawn
 * instead if it is invalid. peekImageToWrite flattens the image onto the canvas colour.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WizardPage_FinishMap extends MapWizardPage {
	private final ConfigureMapVC _configVC;

	private final RenderArea _renderArea;

	WizardPage_FinishMap(MapWizardWRP wrp) {
		// Passes a null image, so the page starts as an empty map.
		this(wrp, null);
	}

	WizardPage_FinishMap(MapWizardWRP wrp, Image image) {
		super(wrp);

		_configVC = new ConfigureMapVC(wrp, image);

		_renderArea = new RenderArea();

		// The listener is registered after _renderArea is built, because its callback repaints and
		// recolours that area.
		_configVC.addChangeListener(new ConfigChangeAdapter());
	}
	
	@Override
	public boolean processCancel() {
		return false;
	}

	@Override
	protected JComponent buildContent() {
		JComponent container = LAF.Area.clear();

		container.add(_renderArea, BorderLayout.CENTER);

		container.add(_configVC.buildContent_Initial(), BorderLayout.SOUTH);

		// Sets the background once at build time so the first paint already uses the contrast
		// colour, before any change event fires.
		this.updateCanvasColor();

		return container;
	}

	@Override
	protected void activate() {
		// Recomputes the Next state each time the page is shown, from the current config.
		updateNextState();
	}

	private class ConfigChangeAdapter implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			updateCanvasColor();

			updateNextState();

			_renderArea.repaint();
		}
	}

	private void updateCanvasColor() {
		// Uses a contrast of the canvas colour so the canvas rectangle stands out from the area
		// around it.
		_renderArea.setBackground(LAF.Colors.contrast(_wrp._def.getColorCanvas()));
	}

	private class RenderArea extends JPanel {
		private final Calcs _calcs;
		private final ZoomCalcs _zoomCalcs;
		
		private Point _focusPoint;

		RenderArea() {
			_calcs = new Calcs();
			_zoomCalcs = new ZoomCalcs();

			this.setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;

			Dimension dim = getSize();

			try {
				// resolve can throw UserVisibleException, which is caught below so the whole paint
				// is replaced by the warning label.
				Dimension gridDimension = _configVC._vcDim.resolve();
				// Must run before every paint step, because they all read the bounds and cell size
				// that _calcs holds.
				_calcs.update(dim, gridDimension);

				paintCanvas(g2);

				if( _configVC.hasImage() )
					paintImage(g2);

				// The grid is painted after the image so the lines lie on top of it.
				paintGrid(g2);

				if (null != _focusPoint)
					paintZoom(g2);
			} catch (UserVisibleException ex) {
				JAdvImageFactory.paintLabel(g2, dim.width/2, dim.height/2, "Invalid Grid Size", D20LF.F.common(18), Color.YELLOW);
			}
		}
		
		private int imageWidth(){
			Image image = _configVC.peekImg();
			// Falls back to 0 when there is no image, which also makes isMeaningful false for the
			// zoom.
			return null != image ? image.getWidth(this) : 0;
		}

		private int imageHeight(){
			Image image = _configVC.peekImg();
			return null != image ? image.getHeight(this) : 0;
		}


		private void paintZoom(Graphics2D g2) {
			// The loupe is a 150-pixel square centred on the focus point.
			_zoomCalcs.update(150, _calcs, _focusPoint, imageWidth(), imageHeight());
			// Skipped unless the image is wider than the loupe; for example, a 120-pixel-wide
			// image gets no zoom.
			if( !_zoomCalcs.isMeaningful() )
				return;

			_zoomCalcs.renderZoom(g2, _configVC.peekImg(), this);

			g2.setColor(_wrp._def.getColorGrid());
			_zoomCalcs.renderGridAndBorder(g2, true);
		}

		private void paintCanvas(Graphics2D g) {
			g.setColor(_wrp._def.getColorCanvas());
			g.fillRect(_calcs._fromX, _calcs._fromY, (_calcs._toX - _calcs._fromX), (_calcs._toY - _calcs._fromY));
		}

		private void paintImage(Graphics2D g) {
			// Both offsets are zero, so the image fills exactly the canvas rectangle.
			int tX = 0;
			int tY = 0;

			int fromX = _calcs._fromX + tX;
			int toX = _calcs._toX + tX;
			int fromY = _calcs._fromY + tY;
			int toY = _calcs._toY + tY;

			// Scales the whole source image, from (0,0) to its full size, into the canvas
			// rectangle.
			g.drawImage(_configVC.peekImg(), fromX, fromY, toX, toY, 0, 0, imageWidth(), imageHeight(), this);
		}

		private void paintGrid(Graphics2D g2) {
			g2.setColor(_wrp._def.getColorGrid());
			g2.setStroke(new BasicStroke(1));

			int y = _calcs._fromY;
			// The <= draws one more line than there are rows, which closes the bottom edge; for
			// example, 3 rows give 4 lines spaced _delta apart.
			for (int r = 0; r <= _calcs._numRows; r++) {
				g2.drawLine(_calcs._fromX, y, _calcs._toX, y);
				y += _calcs._delta;
			}

			int x = _calcs._fromX;
			for (int c = 0; c <= _calcs._numCols; c++) {
				g2.drawLine(x, _calcs._fromY, x, _calcs._toY);
				x += _calcs._delta;
			}
		}
	}
	
	public void initialize(WizardWRP wrp) {

	}

	public WizardPage processNext() {
		return this;
	}

	public boolean isFinisher() {
		// Marks this page as the last page of the wizard.
		return true;
	}

	private void updateNextState() {
		_wrp.setEnabledNext(_configVC.isValidToCreateMap());
	}

	/**
	 * Creates a copy of the image drawn over a background filled with the canvas color.
	 */
	BufferedImage peekImageToWrite() {
		// Returns null when no image is loaded.
		if (this._configVC.hasImage()) {
			Image peekImg = this._configVC.peekImg();
			// The new image is filled with the canvas colour, so transparent pixels in the source
			// come out in that colour.
			BufferedImage bufferedImg = JAdvImageFactory.newFilled(peekImg.getWidth(this._wrp), peekImg.getHeight(this._wrp), _wrp._def.getColorCanvas());
			Graphics bufferedG = bufferedImg.getGraphics();
			((Graphics2D) bufferedG).drawImage(peekImg, 0, 0, this._wrp);
			return bufferedImg;
		}
		return null;
	}
}
