/*
 * Static drawing helpers for the map and its images: hidden-cell patterns, reticles, target and
 * vector marks, clipped lines, shadowed text, images that are fitted, tiled or rotated and tinted,
 * blur and darken filters, and conversion of any Image to a BufferedImage. Most helpers that
 * change colour, stroke, clip or rendering hints do so on a copy from create() and dispose it, so
 * the caller's Graphics2D keeps its state. drawMaskX, drawAlpha, drawWestCenterEast and
 * drawReticle_Shaded set the colour on the caller's graphics directly. The map helpers take cell
 * bounds and pixels-per-cell from a GenericMapView. blurImage(Image) goes through toBufferedImage,
 * which calls hasAlpha to pick the transparency of the copy.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.PixelGrabber;
import java.awt.image.ShortLookupTable;

import javax.swing.ImageIcon;

public class D20ImageEffects {
	/**
	 * Light line colour of drawMaskX, and with alpha 200 the colour of the origin, target and
	 * vector marks.
	 */
	public static final Color OFF_WHITE = new Color(220,220,220);
	/**
	 * Smallest image side, in pixels, for which markAsHidden draws its pattern; also the number of
	 * cells that fit across the shorter side.
	 */
	private static final int MIN_HIDDEN_CELL = 12;
	/**
	 * Black at alpha 180 of 255, so a tinted area stays partly visible.
	 */
	private static final Color TINT_COLOR = new Color(0,0,0,180);

	private D20ImageEffects() {}

	/**
	 * Punches a checkerboard of fully transparent squares into the image in place; clearRect fills
	 * with the background colour, which is set to transparent first. Images with either side under
	 * 12 pixels are left unchanged.
	 */
	public static void markAsHidden(BufferedImage bi) {
		final int w = bi.getWidth(),
					h = bi.getHeight();

		int smallest = Math.min(w, h);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setBackground(new Color(0,0,0,0));

		if (smallest >= MIN_HIDDEN_CELL) {
			// Example: a 100x60 image gives a cell of 5 pixels, so 12 rows of 20 cells, of which
			// every other cell is cleared.
			int cellWidth = smallest/MIN_HIDDEN_CELL;
			boolean offset = false;
			for (int y=0; y<h; y+=cellWidth) {
				// Rows alternate between starting one cell in and starting at 0, and each row
				// steps two cells, which makes the checkerboard; the first row starts one cell in.
				for (int x=(offset==true)?0:cellWidth; x<w; x+=cellWidth*2) {
					g2.clearRect(x, y, cellWidth, cellWidth);
				}
				offset=(offset==false)?true:false;
			}
		}
	}
	
	public static void drawReticle(Graphics2D g2, int left, int top, int right, int bottom) {
		// Width and height count both end pixels and use abs, but the clip origin below is still
		// left/top.
		int w = 1 + Math.abs(right-left);
		int h = 1 + Math.abs(bottom-top);
		// The copy is translated to left/top and clipped to w x h, so the local coordinates below
		// run from 0.
		g2 = (Graphics2D) g2.create(left, top, w, h);
		g2.setStroke(new BasicStroke(1f));
		
		int l = 0;
		int t = 0;
		int r = w-1;
		int b = h-1;
		
		g2.setColor(D20LF.C.Map.reticleLight());
		// A width of w-1 makes the outline cover exactly the w x h area, end pixels included.
		g2.drawRect(l, t, r, b);

		g2.dispose();
	}
	
	/**
	 * Outline via drawReticle, then a translucent fill inset by d on every side. Example: left 0,
	 * right 9, d 2 gives w = 1+9-4 = 6, so the fill runs from x 2 to x 7.
	 */
	public static void drawReticle_Shaded(Graphics2D g2, int left, int top, int right, int bottom, int d) {
		int l = left;
		int t = top;
		int w = 1 + (right-left) - d*2;
		int h = 1 + (bottom-top) - d*2;
		
		drawReticle(g2, left, top, right, bottom);
		g2.setColor(D20LF.C.Map.reticleAlpha());
		g2.fillRect(l+d, t+d, w, h);
	}
	
	/**
	 * Renders the text into a label image, then draws a shaded reticle that leaves a 2 pixel
	 * margin on each side, centred on xCenter/yCenter.
	 */
	public static void drawReticle_Text(Graphics2D g2, int xCenter, int yCenter, String text, int w, ImageObserver obs) {
		final int reticleMinSize = D20LF.F.getReticleMinSize();
		
		// Font size follows half of w but never falls below the theme minimum.
		int minSize = Math.max(w/2, reticleMinSize);
		BufferedImage bi = JAdvImageFactory.newLabelImage(text, D20LF.F.reticle(minSize), D20LF.C.Map.reticleText());
		
		int r = bi.getWidth()  + 2 + 2;
		int b = bi.getHeight() + 2 + 2;
		
		// Example: a 40x14 label gives a 44x18 box whose origin is xCenter-22, yCenter-9.
		g2 = (Graphics2D) g2.create(xCenter-r/2, yCenter-b/2, r, b);
		// Inset 2 matches the label's 2 pixel margin, so the translucent fill sits under the text.
		drawReticle_Shaded(g2, 0,0, r-1,b-1, 2);
		g2.drawImage(bi, 2,2, obs);
		g2.dispose();
	}
	

	/**
	 * Draws both diagonals of r inset by d: a black pair shifted right by d first, then an
	 * off-white pair on top, so the black shows as a shadow.
	 */
	public static void drawMaskX(Graphics2D g2, Rectangle r, int d) {
		int l = r.x+d;
		int t = r.y+d;
		int right = r.x+r.width-d;
		int bot = r.y+r.height-d;

		g2.setColor(Color.BLACK);
		g2.drawLine(l+d, t+0, right+d, bot+0);
		g2.drawLine(right+d, t+0, l+d, bot+0);

		g2.setColor(OFF_WHITE);
		g2.drawLine(l, t, right, bot);
		g2.drawLine(right, t, l, bot);
	}

	/**
	 * Any translucency comes only from the alpha of c.
	 */
	public static void drawAlpha(Graphics2D g2, Rectangle r, Color c) {
		g2.setColor(c);
		g2.fillRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Covers r with the fixed TINT_COLOR.
	 */
	public static void drawTint(Graphics2D g2, Rectangle r, int alphaLevel) {
		drawAlpha(g2,r,TINT_COLOR);
	}

	/**
	 * Fits the image inside r while keeping its aspect ratio, centred on the leftover axis. Images
	 * relatively wider than r fill its width, the others fill its height. Example: r 100x100 and
	 * image 200x100 give ratio 2, so the image is drawn 50 high starting 25 down.
	 */
	public static void drawBestFit(Graphics2D g2, Image original, Rectangle r, ImageObserver obs) {
		int free_x=r.x, free_x2=r.x,
				free_y=r.y, free_y2=r.y;

		int free_w=r.width,
							free_h=r.height;

		final int watchmeWidth=original.getWidth(obs),
							watchmeHeight=original.getHeight(obs);
		// Width over height, compared below with the area's own ratio.
		final double watchmeRatio=(double)watchmeWidth/watchmeHeight;

		// In a square area a wider image fills the width and a taller one the height; a square
		// image keeps r unchanged through the empty branch.
		if(free_w==free_h) {		//Free is square

			if(watchmeWidth==watchmeHeight) {
			}	//both are square
			else if(watchmeWidth>watchmeHeight) {	//Watchme heavy
				int hNew=(int)(free_w/watchmeRatio);
				int yAdd=(free_h-hNew)/2;
				free_y+=yAdd;
				free_h=hNew;
			}
			else	{	//Watchme tall
				int wNew=(int)(free_h*watchmeRatio);
				int xAdd=(free_w-wNew)/2;
				free_x+=xAdd;
				free_w=wNew;
			}

		}
		else if(free_w>free_h) {	//Free is wide

			if(watchmeWidth==watchmeHeight) {	//Watchme is square
				// Example: r 200x100 with a square image gives x += 50 and a width of 100.
				free_x+=(free_w-free_h)/2;
				free_w=free_h;
			}
			else if(watchmeRatio>(double)free_w/free_h) {	//Watchme is relatively wider
				int hNew=(int)(free_w/watchmeRatio);
				int yAdd=(free_h-hNew)/2;
				free_y+=yAdd;
				free_h=hNew;
			}
			else {	//Watchme is tall
				int wNew=(int)(free_h*watchmeRatio);
				int xAdd=(free_w-wNew)/2;
				free_x+=xAdd;
				free_w=wNew;
			}

		}
		else								//Free is tall
			if(watchmeWidth==watchmeHeight) {	//Watchme is square
				free_y+=(free_h-free_w)/2;
				free_h=free_w;
			}
			else if(watchmeRatio>(double)free_w/free_h) {	//Watchme is relatively wider
				int hNew=(int)(free_w/watchmeRatio);
				int yAdd=(free_h-hNew)/2;
				free_y+=yAdd;
				free_h=hNew;
			}
			else {	//Watchme is tall
				int wNew=(int)(free_h*watchmeRatio);
				int xAdd=(free_w-wNew)/2;
				free_x+=xAdd;
				free_w=wNew;
			}
		// Corners of the destination; the whole source image is scaled into it.
		free_x2=free_x+free_w;
		free_y2=free_y+free_h;

		g2.drawImage(original, free_x,free_y,free_x2,free_y2, 0,0,watchmeWidth,watchmeHeight, obs);
	}

	/**
	 * Fills four L-shaped brackets, one in each corner of r, each with arms 40% of the side long
	 * and 20% thick, in colour c.
	 */
	public static void drawFourCornersReticle(Graphics2D g2, Color c, Rectangle r) {
		g2 = (Graphics2D) g2.create(r.x, r.y, r.width, r.height);
		g2.setColor(c);
		int lx=0,		rx=r.width-1,
				ity=0,	bty=r.height-1;

		// Fractions are truncated. Example: width 25 gives 5, 10, 15 and 20.
		int rx20=(int)(r.width*0.2),
				rx40=(int)(r.width*0.4),
				rx60=(int)(r.width*0.6),
				rx80=(int)(r.width*0.8);
		int bty20=(int)(r.height*0.2),
				bty40=(int)(r.height*0.4),
				bty60=(int)(r.height*0.6),
				bty80=(int)(r.height*0.8);

		// Top-left bracket: along the top edge to 40%, down to 20%, back to 20%, down to 40%, back
		// to the left edge.
		int[]
			topLeftX={lx,	rx40,rx40,	rx20,rx20,		lx},
			topLeftY={ity,	ity,	bty20,bty20,bty40,bty40};
		g2.fill(new Polygon(topLeftX,topLeftY,6));

		int[]
			topRightX={rx60,rx,	rx,	rx80,rx80,	rx60},
			topRightY={ity,	ity,	bty40,bty40,bty20,bty20};
		g2.fill(new Polygon(topRightX,topRightY,6));

		int[]
			botRightX={rx60,rx80,rx80,	rx,	rx,	rx60},
			botRightY={bty80,bty80,bty60,bty60,bty,	bty};
		g2.fill(new Polygon(botRightX,botRightY,6));

		int[]
			botLeftX={lx,rx20,rx20,	rx40,rx40,lx},
			botLeftY={bty60,bty60,bty80,bty80,bty,bty};
		g2.fill(new Polygon(botLeftX,botLeftY,6));
		g2.dispose();
	}
	
	public static final void drawX(Graphics2D g2, int l, int t, int r, int b) {
		g2.drawLine(l,t,r,b);
		g2.drawLine(l,b,r,t);
	}
	
	public static final void drawX(Graphics2D g2, Rectangle r) {
		// The end corners are the last pixels inside r.
		drawX(g2, r.x,r.y, r.x+r.width-1,r.y+r.height-1);
	}
	
	/**
	 * Draws a line between the centres of r1 and r2 on a copy. Each rectangle is XORed with the
	 * clip, so where a box lies inside the current clip it is cut out and the line shows only
	 * between the boxes.
	 */
	public static final void drawClippedLine(Graphics2D g2, Rectangle r1, Rectangle r2) {
		g2=(Graphics2D) g2.create();
		
		Area area = new Area(g2.getClip());
				area.exclusiveOr(new Area(r1));
				area.exclusiveOr(new Area(r2));
		g2.setClip(area);
		
		int x0 = r1.x + r1.width/2,
				y0 = r1.y + r1.height/2;
		
		int x1 = r2.x + r2.width/2,
				y1 = r2.y + r2.height/2;
		
		g2.drawLine(x0,y0,x1,y1);
		g2.dispose();
	}
	
	public static final void drawUnClippedLine(Graphics2D g2, Point p0, Point p1) {
		g2.drawLine(p0.x,p0.y,p1.x,p1.y);
	}

	/**
	 * The connecting line, then an X across r1 drawn in the caller's current colour.
	 */
	public static final void drawXClippedLine(Graphics2D g2, Rectangle r1, Rectangle r2) {
		drawClippedLine(g2,r1,r2);
		drawX(g2,r1.x,r1.y, r1.x+r1.width-1,r1.y+r1.height-1);
	}
	
	/**
	 * The label is placed at r's horizontal centre, and y is raised half the text height above r's
	 * top, then moved down by northPadding. The shadow goes one pixel down-right first and the
	 * foreground goes on top.
	 */
	public static final void drawTextN(Graphics2D g2, String s, Rectangle r, Color foreground, Color shadow, Font f, int northPadding) {
		FontMetrics fm = g2.getFontMetrics(f);
		Dimension d = new Dimension(fm.stringWidth(s),fm.getMaxAscent()+fm.getMaxDescent());

		int x = r.x + r.width/2;
		int y = r.y - d.height/2 + northPadding;
		
		JAdvImageFactory.paintLabel(g2, x+1, y+1, s, f, shadow);
		JAdvImageFactory.paintLabel(g2, x, y, s, f, foreground);
	}
	
	public static final void drawTextS(Graphics2D g2, String s, Rectangle r, Color foreground, Color shadow, Font f, int southPadding) {
		FontMetrics fm = g2.getFontMetrics(f);
		Dimension d = new Dimension(fm.stringWidth(s),fm.getMaxAscent()+fm.getMaxDescent());

		int x = r.x + r.width/2;
		// Mirror of drawTextN: half the text height below r's bottom, moved up by southPadding.
		int y = r.y + r.height + d.height/2 - southPadding;
		
		JAdvImageFactory.paintLabel(g2, x+1, y+1, s, f, shadow);
		JAdvImageFactory.paintLabel(g2, x, y, s, f, foreground);
	}
	
	/**
	 * Each coordinate is truncated toward zero; the count comes from xPoints, so yPoints must be
	 * at least as long.
	 */
	public static Polygon polygon(double[] xPoints, double[] yPoints) {
		int[] x = new int[xPoints.length];
		int[] y = new int[xPoints.length];
		for (int i = 0; i < xPoints.length; i++) {
			x[i] = (int) xPoints[i];
			y[i] = (int) yPoints[i];
		}
		return new Polygon(x, y, x.length);
	}
	
	/**
	 * Outlines a rectangle half the size of r_here, centred in it. Example: r_here (0,0,40,40)
	 * gives (10,10,20,20). The stroke is an eighth of pixels-per-cell, at least 1, e.g. 5 at 40.
	 */
	public static void drawOriginOfVector(Graphics2D g, final GenericMapView mv, Rectangle r_here) {
		g = (Graphics2D)g.create();

		g.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final int w = r_here.width;
		final int h = r_here.height;

		final int w2 = w / 2;
		final int h2 = h / 2;

		final Rectangle r = new Rectangle(r_here.x + r_here.width / 2- w2 / 2, r_here.y + r_here.height / 2 - h2 / 2, w2, h2);

		final int brush = Math.max(1, mv.accessState().getPixelsPerCell() / 8);
		g.setStroke(new BasicStroke(brush));
		g.draw(r);

		g.dispose();
	}

	public static void drawTarget(Graphics2D g, final GenericMapView mv, final Point location) {
		drawTarget(g, mv, location, false);
	}

	/**
	 * With onCorner the circle moves up-left by half a cell, so it centres on the cell's top-left
	 * corner instead of filling the cell.
	 */
	public static void drawTarget(Graphics2D g, final GenericMapView mv, final Point location, boolean onCorner) {
		g = (Graphics2D)g.create();

		Rectangle r = mv.getCellBounds(location);
		if(onCorner){
			r.x = r.x-r.width/2;
			r.y = r.y-r.height/2;
		}

		g.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Ellipse2D.Float r2D = new Ellipse2D.Float(r.x, r.y, r.width, r.height);

		final int brush = Math.max(1, mv.accessState().getPixelsPerCell() / 8);
		g.setStroke(new BasicStroke(brush));
		g.draw(r2D);

		g.dispose();
	}

	/**
	 * Draws the origin box of drawOriginOfVector and the target circle of drawTarget, then joins
	 * the two cell centres with a line that is clipped out of both shapes.
	 */
	public static void drawTargetVector(Graphics2D g, final GenericMapView mv, final Point origin, final Point target) {
		final Graphics2D g2 = (Graphics2D)g.create();
		
		final Rectangle origin_rect = mv.getCellBounds(origin);
		final Rectangle target_rect = mv.getCellBounds(target);
		
		g2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		final int w = origin_rect.width;
		final int h = origin_rect.height;
		
		final int w2 = w / 2;
		final int h2 = h / 2;
		
		final Rectangle ob = new Rectangle(origin_rect.x + origin_rect.width / 2 - w2 / 2, origin_rect.y + origin_rect.height / 2 - h2 / 2, w2, h2);
		
		final int brush = Math.max(1, mv.accessState().getPixelsPerCell() / 8);
		g2.setStroke(new BasicStroke(brush));
		g2.draw(ob);

		final Rectangle r = target_rect;
		final Ellipse2D.Float r2D = new Ellipse2D.Float(r.x, r.y, r.width, r.height);
		g2.draw(r2D);
		
		// Keep the connecting line outside both the origin box and the target circle
		final Area area = new Area(new Rectangle(mv.getSize()));
		area.subtract(new Area(r2D));
		area.subtract(new Area(ob));
		
		g2.setClip(area);
		
		
		int x0 = origin_rect.x + origin_rect.width/2,
				y0 = origin_rect.y + origin_rect.height/2;
		
		int x1 = target_rect.x + target_rect.width/2,
				y1 = target_rect.y + target_rect.height/2;
		
		g2.drawLine(x0,y0,x1,y1);
		g2.dispose();
	}
	
	/**
	 * Builds a bar westSize wide: the west cap, then center tiled, then east. If any image is
	 * null, a 1 pixel red line is drawn instead. Example: westSize 100, west 10 and center 20 wide
	 * put tiles at 10, 30, 50 and 70 and east at 90.
	 */
	public static void drawWestCenterEast(Graphics2D g, Point upperLeftCorner, int westSize, Image west, Image center, Image east, ImageObserver obs) {
		if(west==null || center==null || east==null) {
			g.setColor(Color.RED);
			g.fillRect(upperLeftCorner.x, upperLeftCorner.y, westSize, 1);
		}
		else {
			int wWidth = west.getWidth(obs);
			int cWidth = center.getWidth(obs);
	
			g.drawImage(west, upperLeftCorner.x, upperLeftCorner.y, obs);
	
			// The east cap starts at westSize minus the west image's width.
			int easternEdge = upperLeftCorner.x + westSize-wWidth;
			for (int x = upperLeftCorner.x + wWidth; x < easternEdge; x += cWidth)
				g.drawImage(center, x, upperLeftCorner.y, obs);
	
			g.drawImage(east, easternEdge, upperLeftCorner.y, obs);
		}
	}
	
	/**
	 * Scales the image into the middle of a square canvas whose side is max(width, height). The
	 * canvas is rotated by degree about its centre, optionally colourised, and drawn back into
	 * left..right. Nothing is drawn when the side is under 6.
	 */
	public static void drawRotatedAndColorized(Graphics2D g, Image baseImage, int left, int top, int right, int bottom, int degree, Color color, ImageObserver obs) {

		int width = right - left;
		int height = bottom - top;
		int size = Math.max(width, height);
		
		int radius = size /2;
		if (radius < 3)
			return;
		
		BufferedImage intermediate = JAdvImageFactory.newImageARGB(size, size);
		
		// Centring offsets. Example: 40x20 gives size 40, xdiff 0 and ydiff 10.
		int xdiff = (size-width)/2;
		int ydiff = (size-height)/2;
		Graphics2D ig = (Graphics2D) intermediate.getGraphics();
		ig.drawImage(baseImage, xdiff,ydiff, xdiff+width-1,ydiff+height-1, 0,0, baseImage.getWidth(obs),baseImage.getHeight(obs), obs);
		ig.dispose();
		
		AffineTransform rotation = new AffineTransform();
		// The rotation centre (radius, radius) is the middle of the square canvas.
		rotation.rotate(Math.toRadians(degree), radius, radius);
		AffineTransformOp filter = new AffineTransformOp(rotation, AffineTransformOp.TYPE_BILINEAR);
		BufferedImage bi = filter.filter(intermediate, null);
		
		if(null!=color) {
			LookupOp colorize = createColorizeOp(color);
			bi = colorize.filter(bi, null);
		}

		g.drawImage(bi, left, top, right, bottom,  0, 0, size-1, size-1, obs);
	}
	
	/**
	 * Sets each colour channel halfway between the colour's component and the pixel's own channel
	 * value, weighted 0.30 for red, 0.59 for green and 0.11 for blue; alpha passes through.
	 * Example: red 200 and a channel value of 100 give (200+30)/2 = 115.
	 */
	public static LookupOp createColorizeOp(Color color) {
		
		final int ci = 0;
		
		final int r = color.getRed()  ;
		final int g = color.getGreen();
		final int b = color.getBlue() ;
		
		short[]	aa = new short[256],
				rr = new short[256],
				gg = new short[256],
				bb = new short[256];
	    
		for(short i=0; i<256; ++i)	{	//Apply to all intensities
			aa[i]=i;
			rr[i]=(short) ((r + (i*0.30) ) / 2);
			gg[i]=(short) ((g + (i*0.59) ) / 2);
			bb[i]=(short) ((b + (i*0.11) ) / 2);
		}
		
		// Tables follow LookupOp's band order, red, green, blue, then alpha.
		short[][] matrix =	new short[4][];
		matrix[3] = aa;
		matrix[0] = rr;
		matrix[1] = gg;
		matrix[2] = bb;

		// An offset of 0 means a channel value indexes its table directly.
		ShortLookupTable llt = new ShortLookupTable(ci, matrix);
		return new LookupOp(llt, null);
	}
	
	/**
	 * Scales the whole image into a new ARGB image of w x h.
	 */
	public static BufferedImage rescale(Image baseImage, int w, int h, ImageObserver obs) {
		BufferedImage intermediate = JAdvImageFactory.newImageARGB(w, h);
		
		intermediate.getGraphics().drawImage(baseImage, 0,0, w,h, 0,0, baseImage.getWidth(obs),baseImage.getHeight(obs), obs);
		return intermediate;
	}
	
	
	/**
	 * A 3x3 box blur, each weight 0.111, written into a new image made from the image's device
	 * configuration; the source is left as it is. With darkened, a black overlay at alpha 100 is
	 * added to the result.
	 */
	public static BufferedImage blurImage(BufferedImage image, boolean darkened) {

		float ninth = 0.111f;
		float[] blurKernel = { ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth };

		BufferedImageOp blur = new ConvolveOp(new Kernel(3, 3, blurKernel));
		Graphics2D g2d = image.createGraphics();

		final GraphicsConfiguration config = g2d.getDeviceConfiguration();
		BufferedImage buffImg = config.createCompatibleImage(image.getWidth(), image.getHeight());

		blur.filter(image, buffImg);

		g2d.dispose();

		if(darkened)
			darkenImage(buffImg);
		return buffImg;
	}

	public static Image blurImage(Image baseImage, boolean darkened) {
		BufferedImage currentImage = toBufferedImage(baseImage);
		currentImage = blurImage(currentImage, darkened);
		return currentImage;
	}
	
	/**
	 * Changes the given image in place and returns the same object.
	 */
	public static BufferedImage darkenImage(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0,0,0,100));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();

		return image;
	}

	/**
	 * A BufferedImage is returned as is. Other images are first fully loaded through ImageIcon,
	 * then copied into a screen-compatible image, or into a plain RGB/ARGB image when no screen is
	 * available.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if(image instanceof BufferedImage) {
			return (BufferedImage)image;
		}

		// This code ensures that all the pixels in the image are loaded
		image = new ImageIcon(image).getImage();

		// Determine if the image has transparent pixels
		boolean hasAlpha = hasAlpha(image);

		// Create a buffered image with a format that's compatible with the screen
		BufferedImage bimg = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			// Determine the type of transparency of the new buffered image
			int transparency = Transparency.OPAQUE;
			if (hasAlpha) {
				// BITMASK keeps each pixel fully opaque or fully clear, so partial alpha becomes
				// one or the other on this path.
				transparency = Transparency.BITMASK;
			}

			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimg = gc.createCompatibleImage(
					image.getWidth(null), image.getHeight(null), transparency);
		} catch (HeadlessException e) {
			LoggingManager.warn(D20ImageEffects.class, "Method toBufferedImage() caught a HeadlessException. Are you missing a monitor?");
		}

		// Reached when headless or when no compatible image was created.
		if (bimg == null) {
			// Create a buffered image using the default color model
			int type = BufferedImage.TYPE_INT_RGB;
			if (hasAlpha) {
				type = BufferedImage.TYPE_INT_ARGB;
			}
			bimg = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		// Copy image to buffered image
		Graphics g = bimg.createGraphics();

		// Paint the image onto the buffered image
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimg;
	}

	/**
	 * Null gives false with a warning. A BufferedImage answers from its colour model; other images
	 * read the colour model through a one-pixel PixelGrabber. An interrupt also gives false.
	 */
	public static boolean hasAlpha(Image image) {
		if(null==image) {
			LoggingManager.warn(D20ImageEffects.class, "Can't determining alpha of null image.");
			return false;
		}
		
		// If buffered image, the color model is readily available
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage)image;
			return bimage.getColorModel().hasAlpha();
		}

		try {
			// Use a pixel grabber to retrieve the image's color model;
			// grabbing a single pixel is usually sufficient
			 PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
			 pg.grabPixels();

			 // Get the image's color model
			 ColorModel cm = pg.getColorModel();
			 if(!cm.hasAlpha())
				 return false;
			 else
				 return true;
		}
		catch(InterruptedException e) {
			LoggingManager.log(D20ImageEffects.class, 30000, "Error determining alpha.", e);
			return false;
		}
	}
}
