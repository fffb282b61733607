package com.calsatro.d20.common.map;

import com.calsatro.d20.LAF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.ClearPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Helper class that makes a MapView scroll automatically when the mouse is placed at the edge of the MapView.<br>
 * <br>
 * To use, call attach() with the MapView, and make sure to call paintIfNecessary() with the proper Graphics
 * when the MapView paints.
 */
public class MouseAutoScroller extends MouseAdapter
	implements MouseMotionListener
{

	public static PassThru passThru(JComponent c) {
		return new PassThru(c);
	}

	public static PassThru passThru(LayoutManager lm) {
		PassThru pt = passThru();
		pt.setLayout( lm );
		return pt;
	}

	public static PassThru passThru() {
		return new PassThru();
	}

	/**
	 * Panels that are added to a MapView will obstruct the MouseAutoScroller. To prevent them from
	 * obstructing the mouse, make sure the panels implement this IsPassThru interface.
 	 */
	public interface IsPassThru {

	}

	public static class PassThru
		extends ClearPanel
		implements IsPassThru
	{
		protected PassThru() {
		}

		private PassThru(JComponent c) {
			super();
			add(c);
		}
	}


	 /** The MapView being controlled */
    private final GenericMapView mapView;

	/** The timer that controls the scrolling of the MapView */
	private final Timer scrollTimer;

	/** How many milliseconds to wait between steps of the autoscroll */
	private final int scrollDelay = 100;

	/** How long to wait for the first autoscroll */
	private final int initialDelay = 0;

	/** go this many MapUnits with each autoscroll tick */
	private final float scrollSpeed = 1f;

	/** The direction in which to scroll, as one of the angle constants below. */
	private int direction;

	/**  How long the animation takes (in milliseconds), start-to-end (all steps, and repeats if necessary) */
    private final int animationPeriod = 150;
	/** milliseconds between animation steps (linear) */
    private final int animationStep = 75;

	/** The areas where autoscrolling should occur, ie, where the mouse must be for autoscrolling to begin */
	private Rectangle leftZone, rightZone, topZone, bottomZone;

	/** How much of the GenericMapView to devote to the auto-scrolling. Ex, 1 is the entire map, .2f are the outermost 20%, 0.05 is the outermost 5%... */
	private final double zoneFraction = .1;

	/** Whether the mouse is in scroll-mode */
	private boolean scrolling;

	//Some popular scroll angles
	private static final int LEFT = 270;
	/**
	 * Angles are degrees clockwise from up and go straight to rotateImage, so UP draws the arrow
	 * image unrotated.
	 */
	private static final int RIGHT = 90;
	private static final int UP = 0;
	private static final int DOWN = 180;

	private Point lastPoint;

	/** The animation being used to draw the arrow */
	private ScrollAnimation scrollAnimation;

	/** The width (px) of the mouse-auto-scroll icon */
	private int arrowWidth;

	/** The height (px) of the mouse-auto-scroll icon */
	private int arrowHeight;

    /** Whether autoscrolling is being painted and moving the GenericMapView */
	private boolean autoScrolling;

	private MouseAutoScroller(GenericMapView map)
	{
		this.mapView = map;

		if( map == null )
		{
			LoggingManager.debug(MouseAutoScroller.class, "MapView was null.");
		}

		// updateTimerDelay replaces this 100 ms delay on every mouse move.
		this.scrollTimer = new Timer(this.scrollDelay, new AutoScrollAction());
		// An initial delay of 0 makes the first tick fire as soon as the timer starts.
		this.scrollTimer.setInitialDelay(this.initialDelay);

		// If loading the arrows fails, it is only logged and the arrow sizes stay at 0.
		try
		{
			this.arrowWidth = LAF.Icons.AUTO_SCROLL[0].getWidth(map);
			this.arrowHeight = LAF.Icons.AUTO_SCROLL[0].getHeight(map);
			this.scrollAnimation = new ScrollAnimation(LAF.Icons.AUTO_SCROLL, animationStep, animationPeriod);
		}
		catch(Exception e)
		{
			LoggingManager.warn(MouseAutoScroller.class, "Failed to load arrows.", e);
		}
	}

	/**
	 * Make the MouseAutoScroller watch the MapView's mouse events, and return the MouseAutoScroller
	 */
	public static MouseAutoScroller attach(GenericMapView map)
	{
		MouseAutoScroller autoScroller = new MouseAutoScroller(map);
		map.addMouseMotionListener(autoScroller);
		map.addMouseListener(autoScroller);
		return autoScroller;
	}

	/**
	 * Repainting after stopping clears the arrow from the view.
	 */
	public void mouseExited(MouseEvent evt)
	{
		// Mouse events are ignored while _map is null.
		if( this.mapView._map != null )
		{
			this.stopScrolling(); //Mouse has left the MapView, so stop auto-scrolling
			this.mapView.forcePaint();
		}
	}

	public void mouseMoved(MouseEvent evt)
	{
		if( this.mapView._map != null )
			updateFromMouse(evt);
	}

	/**
	 * Dragging never starts or stops autoscrolling.
	 */
	public void mouseDragged(MouseEvent evt)
	{
		//do nothing
	}

	/**
	 * Scales the timer delay with the zoom level.
	 */
	private void updateTimerDelay()
	{
		final int MIN_DELAY = 12;
		final int SLOW_THRESHOLD = 16;

		int zoom = mapView._state.getZoom();

		// Zoom 10 gives 120 ms. Zoom 16 gives 16 * 12 * 2 = 384 ms.
		int delay = zoom * MIN_DELAY;
		if(zoom >= SLOW_THRESHOLD)
		{
			delay *= 2;
		}

		if(this.scrollTimer.getDelay() != delay)
			this.scrollTimer.setDelay(delay);
	}

	/**
	 * Moves forward its calculations, and based on those results either keeps scrolling or stops.
	 */
    private void updateFromMouse(MouseEvent m)
    {
		if(!this.mapView.accessApp().accessPreferences().accessBoolean("autoscroll"))
			return;

		updateTimerDelay();

		Point p = m.getPoint();
		this.lastPoint = p;
		// Zones are recomputed on every move so a resized view is picked up. In corners, left and
		// right win over bottom, and bottom wins over top.
		computeZones();

		//left
		if(this.leftZone.contains(p))
		{
			this.direction = LEFT;
			this.scrolling = true;
		}
		//right
		else if(this.rightZone.contains(p))
		{
			this.direction = RIGHT;
			this.scrolling = true;
		}
		//bottom
		else if(this.bottomZone.contains(p))
		{
			this.direction = DOWN;
			this.scrolling = true;
		}
		//top
		else if(this.topZone.contains(p))
		{
			this.direction = UP;
			this.scrolling = true;
		}
		else //not in a scroll zone
		{
			this.scrolling = false;
		}

		if(this.scrolling)
		{
			Point absPoint = new Point(this.mapView.getLocationOnScreen()); //MouseEvent points are relative, but the obstruction check needs an absolute point
			absPoint.translate(p.x, p.y);
			if(isUnobstructed(mapView.accessApp().accessMapView(), absPoint))
			{
				startScrolling();
			}
			else
			{
				stopScrolling();
			}
		}
		else
		{
			stopScrolling();
		}
    }

	private void startScrolling()
	{
		// autoScrolling is set only when the timer was stopped. Repeated calls while scrolling
		// just leave it running.
		if(!this.scrollTimer.isRunning())
		{
			this.autoScrolling = true;
			this.scrollTimer.start();
		}

		// The animation restarts only when this scroller's animation state is 3.
		if(animationState() == 3)
		{
			this.scrollAnimation.start();
		}
	}

	/**
	 * Runs on every move outside a zone, even when nothing is scrolling.
	 */
	private void stopScrolling()
	{
		this.autoScrolling = false;
		this.scrollTimer.stop();
		if(this.scrollAnimation != null)
			this.scrollAnimation.stop();
	}

	/**
	 * If the absolute point is over a showing Component that is neither an IsPassThru nor a JViewport,
	 * the method returns false.
	 * If there are no obstructions, the method returns true.
	 * @param component The current component to check. If it passes, all its children will be checked recursively as well.
	 */
	private boolean isUnobstructed(Component component, Point absPoint)
	{
		// Hidden components cannot block, and their children are skipped. getLocationOnScreen
		// would also throw for a component that is not showing.
		if(!component.isShowing()) //(if the path currently being considered is invisible to the user)
			return true;

		Point loc = component.getLocationOnScreen();

		// Keeps the size from getBounds but swaps in screen coordinates so it can be compared with
		// absPoint.
		Rectangle bounds = component.getBounds();
		bounds.x = loc.x;
		bounds.y = loc.y;

		if(bounds.contains(absPoint)) //(if the mouse is currently on the current path)
		{
			if((component instanceof IsPassThru) || (component instanceof JViewport)) //(but if it's okay if it's on this component)
			{
				//do nothing
			}
			else //(if we're in trouble now)
			{
				return false; //if the current path is the obstacle, return failure
			}
		}

		// Children are checked even when the parent is pass-through, so a solid child inside a
		// pass-through panel still blocks.
		if(component instanceof Container) //(if this is an obstacle but can contain one, check all contained components)
		{
			Component[] children = ((Container)component).getComponents();
			for(int i = 0; i < children.length; i++)
			{
				if(!isUnobstructed(children[i], absPoint))
					return false; //if any child of the current path is the obstacle, return failure
			}
		}

		return true; //Scrolling is fine to continue
	}

	/**
	 * Computes the zones in which auto-scrolling will happen, ie, where the mouse must be
	 */
	private void computeZones()
	{
		Dimension size = this.mapView.getSize();

		/** The thickness of the scroll-zones (along the border of the MapView), in pixels */
		final int zoneWidth = (int)(Math.min(size.width, size.height) * zoneFraction);

		// Strip thickness is 10% of the shorter side. An 800 x 600 view gives 60 px strips on
		// every edge.
		this.leftZone = new Rectangle(0, 0, zoneWidth, size.height);
		this.rightZone = new Rectangle(size.width - zoneWidth, 0, zoneWidth, size.height);
		this.topZone = new Rectangle(0, 0, size.width, zoneWidth);
		this.bottomZone = new Rectangle(0, size.height - zoneWidth, size.width, zoneWidth);
	}

	private Point computeIconCoordinates()
	{
		Dimension mapViewSize = this.mapView.getSize();

		int drawX = this.lastPoint.x;
		int drawY = this.lastPoint.y;
		int arrowWidth = this.arrowWidth; //(to look better, center on the current point as opposed to the top-left point)
		int arrowHeight = this.arrowHeight;

		if(this.direction == RIGHT)
		{
			drawX = mapViewSize.width-arrowWidth;
			// Left and right arrows are centred vertically on the mouse and clamped inside the
			// view.
			drawY = Math.max(0, drawY - (arrowHeight)/2);
			drawY = Math.min(mapViewSize.height - arrowHeight, drawY);
		}
		else if(this.direction == LEFT)
		{
			drawX = 0;
			drawY = Math.max(0, drawY - (arrowHeight)/2);
			drawY = Math.min(mapViewSize.height - arrowHeight, drawY);
		}
		else if(this.direction == UP)
		{
			// Up and down arrows are centred horizontally but not clamped. A negative x is only
			// logged.
			drawX -= (arrowWidth)/2;
			drawY = 0;
		}
		else if(this.direction == DOWN)
		{
			drawX -= (arrowWidth)/2;
			drawY = mapViewSize.height-arrowHeight;
		}

		if(drawX < 0 || drawY < 0)
		{
			LoggingManager.warn(MouseAutoScroller.class, "getIconDrawCoordinates() returned a negative value. " + drawX + "," + drawY);
		}

		return new Point(drawX, drawY);
	}

	/**
	 * The state of this scroller's own animation; 0 when the arrows failed to load.
	 */
	private int animationState()
	{
		return this.scrollAnimation == null ? 0 : this.scrollAnimation.getState();
	}

	private void paintArrow(Graphics2D g)
	{
		Point coords = this.computeIconCoordinates();

		try
		{
			// No arrow is drawn while the animation state is 0.
			if(animationState() != 0)
			{
				Image arrow = this.scrollAnimation.getCurrentImage();
	            g.drawImage(rotateImage(this.direction, arrow), coords.x, coords.y, this.mapView);
			}
		}
		catch(Exception e)
		{
			LoggingManager.warn(MouseAutoScroller.class, "Failed to draw autoscroll icon.", e);
		}
	}

	private BufferedImage rotateImage(final int angle, final Image source)
	{
		int imageWidth = source.getWidth(this.mapView);
		int imageHeight = source.getHeight(this.mapView);

		try
		{
			// AffineTransformOp filters BufferedImages, so the source is first copied into an ARGB
			// image, which keeps transparency.
			BufferedImage sourceBI = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
	        Graphics2D sourceG = sourceBI.createGraphics();
	        try
	        {
	            sourceG.drawImage(source, 0, 0, null);
	        }
	        finally
	        {
	            sourceG.dispose();
	        }

		    AffineTransform xform = new AffineTransform();
		    // Rotates about the image centre. With y pointing down, a positive angle turns
		    // clockwise.
		    xform.rotate(Math.toRadians(angle), imageWidth/2, imageHeight/2);

		    return new AffineTransformOp(xform, AffineTransformOp.TYPE_BILINEAR).filter(sourceBI, null);
		}
		catch(Exception e)
		{
			if(source == null)
			{
				LoggingManager.warn(GenericMapView.class, "Image not found.");
			}
			else
			{
				LoggingManager.warn(GenericMapView.class, "Failed to rotateImage. " + e.getMessage());
			}
			// Callers receive null when rotation fails.
			return null;
		}
	}

	private class AutoScrollAction implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			// Focus moves only while state is 2. State 1 only repaints, and other states do
			// nothing.
			if(animationState() == 2)
			{
				nudgeFocus(direction);
			}
			else if(animationState() == 1)
			{
				mapView.forcePaint();
			}
		}
	}

	private void nudgeFocus(int direction)
	{
		Dimension mapSize = this.mapView.accessMap().getSize();
		final int minX = 0;
		// Focus stays within 0 to width - 1 and 0 to height - 1. Bounds are checked before each
		// step.
		final int maxX = mapSize.width - 1;
		final int minY = 0;
		final int maxY = mapSize.height - 1;

		boolean touched = false;

		// This is a copy, so the state changes only through setFocus below.
		Point focus = new Point(this.mapView.accessState().getFocus());
		if(direction == LEFT)
		{
			//left
			if(focus.x > minX)
			{
				// Compound assignment truncates back to int. Speed 1 moves one cell, but 0.5 would
				// move left (5 to 4) and never right (5 to 5).
				focus.x -= scrollSpeed;
				touched = true;
			}
		}
		else if(direction == RIGHT)
		{
			//right
			if(focus.x < maxX)
			{
				focus.x += scrollSpeed;
				touched = true;
			}
		}
		else if(direction == UP)
		{
			if(focus.y > minY)
			{
				focus.y -= scrollSpeed;
				touched = true;
			}
		}
		else if(direction == DOWN)
		{
			if(focus.y < maxY)
			{
				focus.y += scrollSpeed;
				touched = true;
			}
		}

		// Repaints only when focus actually moved, so ticks at an edge draw nothing.
		if(touched)
		{
			this.mapView.accessState().setFocus(focus);
			this.mapView.forcePaint();
		}
	}

	/**
	 * If it should be, this method will paint the arrow.
	 */
	public void paintIfNecessary(Graphics2D g)
	{
		if(this.autoScrolling)
		{
			paintArrow(g);
		}
	}
}
