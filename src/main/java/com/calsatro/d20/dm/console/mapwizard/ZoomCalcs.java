package com.calsatro.d20.dm.console.mapwizard;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;

import org.apache.log4j.Logger;

/**
 * Computes a square loupe centred on a mouse point and the matching square of image pixels, drawn
 * at 1:1 scale, then draws it with grid lines and a border. update must run first, since the other
 * methods read the fields it sets.
 */
final class ZoomCalcs {
	
	@SuppressWarnings("unused")
	private static final Logger _log = Logger.getLogger(ZoomCalcs.class);

	int _len;
	
	int _fromX;
	int _fromY;
	int _toX;
	int _toY;
	
	int _sX;
	int _sY;
	
	private int _imageWidth;
	private int _imageHeight;
	
	double _delta;
	
	void update(int len, Calcs gridCalcs, Point mousePoint, int imageWidth, int imageHeight) {
		_len = len;
		
		int half = len/2;
		int x = mousePoint.x;
		int y = mousePoint.y;
		
		// Example: with len 150 and the mouse at (200,100), the loupe spans (125,25) to (275,175).
		_fromX = x - half;
		_fromY = y - half;
		
		_toX = _fromX + len;
		_toY = _fromY + len;
		
		_sX = (x - gridCalcs._fromX);
		_sY = (y - gridCalcs._fromY);
		
		// Turns the mouse position into a fraction of the on-screen grid size; for example, 100 of
		// 400 pixels gives 0.25.
		double scaleX = _sX / (double)gridCalcs._pixelsW;
		double scaleY = _sY / (double)gridCalcs._pixelsH;
		
		// Continuing that example, an image 1000 pixels wide gives 250, and subtracting 75 gives a
		// source span of 175 to 325, centred on the mouse.
		_sX = (int)(imageWidth * scaleX) - len / 2;
		_sY = (int)(imageHeight * scaleY) - len / 2;
		
		_imageWidth = imageWidth;
		_imageHeight = imageHeight;
		
		// Image pixels per column; because the loupe draws at 1:1, this is also the on-screen line
		// spacing.
		_delta = imageWidth / (double)gridCalcs._numCols;
	}

	void renderZoom(Graphics2D g2, Image img, ImageObserver observer) {
		g2.drawImage(img, _fromX, _fromY, _toX, _toY, _sX, _sY, (_sX+_len), (_sY+_len), observer);
	}

	void renderGridAndBorder(Graphics2D g2, boolean showGrid) {
		g2.setStroke(new BasicStroke(2f));
		
		if( showGrid ) {
			//COLS
				double offset = (_sX + _len/2) % _delta;
				
				double x = (_fromX + _len/2) - offset;
				
				// The first loop walks right from the line at or left of the centre; the second
				// loop starts one step further left and walks left.
				while( x <= _toX ) {
					if( x >= _fromX ) {
						g2.drawLine((int) x, _fromY, (int) x, _toY);
					}
					
					x += _delta;
				}
				
				x = (_fromX + _len/2) - offset;
				x -= _delta;
				while( x >= _fromX ) {
					if( x >= _fromX ) {
						g2.drawLine((int) x, _fromY, (int) x, _toY);
					}
					
					x -= _delta;
				}
			//END: COLS
			
			//ROWS
				offset = (_sY + _len/2) % _delta;
				double y = (_fromY + _len/2) - offset;
				
				while( y <= _toY ) {
					if(y>=_fromY) 
						g2.drawLine(_fromX, (int) y, _toX, (int) y);
					
					y += _delta;
				}
				
				y = (_fromY + _len/2) - offset;
				y -= _delta;
				while( y >= _fromY ) {
					if(y>=_fromY) 
						g2.drawLine(_fromX, (int) y, _toX, (int) y);
					
					y -= _delta;
				}
			//END: ROWS
		}
		
		// The border is drawn last so it sits over the grid lines.
		g2.drawRect(_fromX, _fromY, _len, _len);
	}
	
	boolean isMeaningful(){
		return _len < _imageWidth;
	}
	
	
}
