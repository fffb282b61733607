/*
 * Static helpers for Swing windows. They size and center windows against screen geometry, test
 * whether a window lies on screen, and bind Escape or Enter on a window to a button or to
 * disposal. They also convert points along the parent chain and push mock events through Swing so
 * that its static state drops a component. The centering methods compute a target center point and
 * pass it to centerWindowAt, which turns it into a top-left corner and can clamp it into the union
 * of all screen bounds. The key-binding methods share getContentComponent, which returns null for
 * windows that are not a JDialog, JFrame or JWindow, so those calls do nothing. No state is kept
 * between calls.
 */
package com.calsatro.lf.win;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

public class MGWinUtil {

	/**
	 * Validates the root pane of the given component, if it has one.
	 */
	public static void forceValidate( Component component ) {
		Component rootPane = SwingUtilities.getRootPane(component);
		if( rootPane != null ){
			rootPane.validate();
		}
	}
	
	/**
	 * Rounds the preferred width and height up to the next multiple of their grid step. For
	 * example, preferred 45x18 with steps 10 and 8 becomes 50x24. A step of 0 leaves that axis
	 * unchanged.
	 */
	public static void snapToGrid( JComponent jlabel, int width, int height ) {
		Dimension dimension = jlabel.getPreferredSize();
		dimension.width = snapValue(dimension.width, width);
		dimension.height = snapValue(dimension.height, height);
		jlabel.setPreferredSize(dimension);
	}
	/**
	 * Exact multiples come back as they are; any other length gets the missing part of one step
	 * added: 45 % 10 = 5, so 45 - 5 + 10 = 50.
	 */
	private static int snapValue( int length, int grid ) {
		if( grid==0 )
			return length; // avoid divide by zero
		int remainder = length % grid;
		if (remainder == 0)
			return length;
		else
			return (length-remainder) + grid;
	}
	
	/**
	 * Halves the width and height of the combined screen area and does not add its origin. A union
	 * of 3840x1080 gives (1920, 540).
	 */
	public static Point getScreenCenter() {
		Dimension screenSize = getVirtualScreenSize();
		return new Point( screenSize.width / 2, screenSize.height / 2 );
	}
	
	/**
	 * Centers on the default screen device only, with clamping on, so a window that fits the
	 * primary screen stays fully inside the combined screen area.
	 */
	public static void centerWindow( Window window ) {
		Rectangle bounds = GraphicsEnvironment
			.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice()
					.getDefaultConfiguration()
						.getBounds();
		
		Point centeredPoint = new Point( 
				bounds.x + bounds.width / 2, 
				bounds.y + bounds.height / 2 );
				
		centerWindowAt( window, centeredPoint, true );
	}

	/**
	 * Returns the union of the bounds of all attached {@link GraphicsDevice}s
	 */
	private static Rectangle getVirtualScreenBounds() {
		final GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] localDevices = localGraphicsEnvironment.getScreenDevices();
		// The union starts from the default device's bounds, so the result holds at least the
		// primary screen. The default device comes up again in the loop, and a union with itself
		// changes nothing.
		Rectangle union = localGraphicsEnvironment
				.getDefaultScreenDevice()
				.getDefaultConfiguration()
				.getBounds();
		for( int i=0; i<localDevices.length; i++ ){
			Rectangle bounds = localDevices[i].getDefaultConfiguration().getBounds();
			union = union.union( bounds );
		}
		return union;
	}
	/**
	 * Returns the size of the union of all attached {@link GraphicsDevice}s
	 */
	private static Dimension getVirtualScreenSize() {
		return getVirtualScreenBounds().getSize();
	}
	
	public static boolean isWindowOnScreen( Window window ) {
		return isWindowLocationOnScreen( window.getBounds() );
	}
	
	/**
	 * A window counts as on screen when it overlaps the bounds of all screens combined. Its top may
	 * sit up to 20 pixels above them so a title bar pushed off the top still counts.
	 */
	public static boolean isWindowLocationOnScreen( Rectangle windowRect ) {
		Rectangle bounds = getVirtualScreenBounds();
		// Only the window's top edge must be above the bottom of the area and its left edge left
		// of the right edge; its right edge must reach the area's left side. With bounds
		// (0,0,1920,1080), a window at x=1900 and 400 wide counts, one at y=-15 counts, and one at
		// y=-25 does not.
		return windowRect.x < bounds.x + bounds.width && windowRect.y < bounds.y + bounds.height
			&& windowRect.x + windowRect.width >= bounds.x
			&& windowRect.y >= bounds.y - 20; // will tolerate out of screen for title bar
	}
	
	/**
	 * The given point is the desired center. It is shifted by half the window size to get the
	 * top-left corner passed to setLocation.
	 */
	public static void centerWindowAt( Window window, Point centeredPoint, boolean snapOnScreen ) {
		Rectangle virtualBounds = getVirtualScreenBounds();

		Dimension size = window.getSize();
		centeredPoint = new Point(
				centeredPoint.x - size.width / 2,
				centeredPoint.y - size.height / 2);
		
		if( snapOnScreen ) {
			// The fit test uses the primary screen size from the Toolkit, but clamping uses the
			// combined bounds of all screens. A window larger than the primary screen on either
			// axis is put at (0,0).
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if( size.width <= screenSize.width && size.height <= screenSize.height ) {
				// Left and top are pulled in first, then right and bottom are pushed back.
				// Example: area (0,0,1920,1080), window 800x600, center (1800,500) gives corner
				// (1400,200); the right edge 2200 overshoots by 280, so x becomes 1120.
				if( centeredPoint.x < virtualBounds.x )
					centeredPoint.x = virtualBounds.x;
				if( centeredPoint.y < virtualBounds.y )
					centeredPoint.y = virtualBounds.y;
				if( centeredPoint.x + size.width > virtualBounds.x + virtualBounds.width )
					centeredPoint.x -= centeredPoint.x + size.width - (virtualBounds.x + virtualBounds.width);
				if( centeredPoint.y + size.height > virtualBounds.y + virtualBounds.height )
					centeredPoint.y -= centeredPoint.y + size.height - (virtualBounds.y + virtualBounds.height);
			}  else {
				centeredPoint = new Point( 0, 0 );
			}
		}
					
		window.setLocation( centeredPoint );
	}
	
	public static void centerWindowAbove( Window child, Component parent, boolean snappingOn ) {
		if (null == parent)
			throw new NullPointerException("Null reference not allowed");
		
		Window w_parent = (parent instanceof Window) ? ((Window)parent) : SwingUtilities.getWindowAncestor(parent);
		// Falls back to centering on the default screen when the parent has no window, is not
		// showing, or its window is off screen. getLocationOnScreen below is therefore only
		// reached for a showing parent, where it does not throw IllegalComponentStateException.
		if( null == w_parent || !parent.isShowing() || !isWindowOnScreen(w_parent) ) {
			centerWindow(child);
			return;
		}
		
		Point p_center = parent.getLocationOnScreen();
		Dimension parentSize = parent.getSize();
		p_center.x = p_center.x + parentSize.width / 2;	
		p_center.y = p_center.y + parentSize.height / 2;	
		centerWindowAt( child, p_center, snappingOn );		
	}
	
	/**
	 * Uses getLocation, not getLocationOnScreen, so it also works for a window that is not yet
	 * shown.
	 */
	public static Point getCenterOfWindow( Window window ) {
		Dimension size = window.getSize();
		Point locationOnScreen = window.getLocation();
		return new Point( 
				locationOnScreen.x + size.width / 2,
				locationOnScreen.y + size.height / 2
		);
	}
	
	public static void scaleWindowToScreen( Window window, int percentage ) {
		window.setSize( getScreenSize(percentage) );		
	}
	
	/**
	 * Scales the primary screen size by a percentage and truncates toward zero: 1920x1080 at 50
	 * gives 960x540.
	 */
	public static Dimension getScreenSize( int percentage ) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		return new Dimension(
				(int)(dim.getWidth() * percentage * 0.01),
				(int)(dim.getHeight() * percentage * 0.01) );
	}
	
	public static void scaleWindowToWindow( Window child, Window parent, int percentage ) {
		child.setSize( getRelativeSize(parent, percentage) );
	}
	
	/**
	 * Uses the parent's current width and height, so a parent not yet laid out (size 0) yields
	 * 0x0.
	 */
	public static Dimension getRelativeSize( Component parent, int percentage ) {
		int width = (int)(parent.getWidth() * (percentage * 0.01));
		int height = (int)(parent.getHeight() * (percentage * 0.01));
		return new Dimension( width, height );
	}
	
	/**
	 * Centers the newcomer on the screen whose graphics configuration the other window uses, not
	 * on that window itself, and does not clamp.
	 */
	public static void positionWindowOnWindow( Window newcomer, Window alreadyPresent ) {
		Rectangle graphicsBounds = alreadyPresent.getGraphicsConfiguration().getBounds();
		Point location = new Point(
				graphicsBounds.x + (graphicsBounds.width / 2) - (newcomer.getWidth() / 2),
				graphicsBounds.y + (graphicsBounds.height / 2) - (newcomer.getHeight() / 2));
		
		newcomer.setLocation( location );
	}
	
	public static boolean isWindowMissing( Window window ) {
		return !isWindowLocationOnScreen( window.getBounds() );
	}
	
	/**
	 * Returns the given window if it is active, otherwise the first directly owned window that is
	 * active, otherwise the given window again. Windows owned by owned windows are not searched.
	 */
	public static Window getActiveWindow( Window window_family ) {
		Window activeWindow;
		if( window_family.isActive() ){
			activeWindow = window_family;
		} else {
			Window[] ownedWindows = window_family.getOwnedWindows();
			Window activated = window_family;
			for( int i=0; i<ownedWindows.length; i++ ) {
				if( ownedWindows[i].isActive() ){
					activated = ownedWindows[i];
					break;
				}
			}
			activeWindow = activated;
		}
		return activeWindow;
	}

    /**
     * Returns null when the window type is not handled or its content pane is not a JComponent;
     * callers then skip registration.
     */
    private static JComponent getContentComponent(Window window) {
        JComponent c_content = null;
        if (window instanceof JDialog) {
            Container cp_content = ((JDialog) window).getContentPane();
            if (cp_content instanceof JComponent)
                c_content = (JComponent) cp_content;
        } else if (window instanceof JFrame) {
            Container cp_content = ((JFrame) window).getContentPane();
            if (cp_content instanceof JComponent)
                c_content = (JComponent) cp_content;
        } else if (window instanceof JWindow) {
            Container cp_content = ((JWindow) window).getContentPane();
            if (cp_content instanceof JComponent)
                c_content = (JComponent) cp_content;
        } else {
            LoggingManager.warn(MGWinUtil.class, "setEscapeButton() not supported for window class: " + window.getClass().getName());
        }
        return c_content;
    }
	
	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the keystroke fire while any component in the window has focus.
	 * A later registration of the same keystroke on the same content pane replaces this one. A
	 * null window is logged with a marker exception to record the calling stack.
	 */
	public static void registerButton(final Window window, final AbstractButton button, KeyStroke keyStroke) {
        if (null == window) {
            LoggingManager.severe(MGWinUtil.class, "can't register null window", new Exception("marker"));
            return;
        }
		JComponent c_content = getContentComponent( window );
		if( c_content != null )
			c_content.registerKeyboardAction( new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						button.doClick();
					}
				}, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Removes whatever action is bound to the keystroke on the content pane, no matter which call
	 * registered it.
	 */
	public static void unregisterButton(Window window, KeyStroke keyStroke) {
        if (null == window) {
            LoggingManager.severe(MGWinUtil.class, "can't unregister null window", new Exception("marker"));
            return;
        }
		JComponent c_content = getContentComponent( window );
		if( c_content != null )
			c_content.unregisterKeyboardAction(keyStroke);
	}
	
	/**
	 * A null button clears the Escape binding. This shares the keystroke and content pane with
	 * disposeOnEscape, so whichever of the two runs last wins.
	 */
	public static void setEscapeButton(Window window, AbstractButton button) {
		KeyStroke s_escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		if (null != button)
			MGWinUtil.registerButton(window, button, s_escape);
		else
			MGWinUtil.unregisterButton(window, s_escape);
	}

	/**
	 * A null button clears the Enter binding on the window's content pane.
	 */
	public static void setEnterButton(Window window, AbstractButton button) {
		KeyStroke s_enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		if (null != button) 
			registerButton(window, button, s_enter);
		else
			unregisterButton(window, s_enter);
	}
	
	/**
	 * Binds Escape on the content pane to dispose the window while it has focus. Calling
	 * setEscapeButton later replaces this binding.
	 */
	public static void disposeOnEscape( final Window window ) {
        if (null == window) {
            LoggingManager.warn(MGWinUtil.class, "can't dispose null window");
            return;
        }
		JComponent c_content = getContentComponent( window );
		if( c_content != null )		
			c_content.registerKeyboardAction( new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
                        window.dispose();
                    }
				}, 
				KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );
	}
	
	/**
	 * Recurses through every nested container, so the whole subtree becomes non-focusable. Each
	 * child container is set twice, once here and once as the wrapper of the recursive call, which
	 * is harmless.
	 */
	public static void preventFocusable( Container wrapper ) {
		wrapper.setFocusable( false );
		Component[] children = wrapper.getComponents();
		for( Component kid : children ) {
			kid.setFocusable( false );
			if( kid instanceof Container )
				preventFocusable( (Container)kid );
		}
	}
	
	/**
	 * Pushes mock drag-and-drop, tooltip and focus events through Swing so that
	 * its static state no longer refers to the given component.
	 */
	public static void cleanupSwingState( final Component c_memleaky ) {
		JPanel mockPanel = new JPanel();
			// Setting a transfer handler gives the panel the drop target fetched next. The handler
			// refuses every import, so the mock drop below does nothing.
			mockPanel.setTransferHandler( new MockTransferHandler() );
		DropTarget dropTarget = mockPanel.getDropTarget();
			// A drag enter followed by a drop on the throwaway panel moves Swing's current drop
			// target and drag state to it.
			dropTarget.dragEnter( new DropTargetDragEvent( dropTarget.getDropTargetContext(), new Point(0,0), 0, 1 ) );
			dropTarget.drop( new DropTargetDropEvent( dropTarget.getDropTargetContext(), new Point(0,0), 0, 1 ) );
		
		// Feeds a mouse event whose source is the throwaway panel to the shared tooltip manager,
		// so the manager now works with that panel.
		ToolTipManager.sharedInstance().mouseMoved( new MouseEvent(mockPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, 0, 0, 1, false) ); 
		
		// The focus-lost event is dispatched later on the event thread, through
		// SwingSafe.runLater.
		SwingSafe.runLater( new SafeRunnable("WinUtil.cleanupSwingState.swing1") { protected void safeRun() {
			FocusEvent fe_cold = new FocusEvent( c_memleaky, FocusEvent.FOCUS_LOST, false);
			c_memleaky.dispatchEvent( fe_cold );
		};});
			
		// Clears the global focus cycle root on the event thread, after the focus-lost task queued
		// above.
		SwingSafe.runLater( new SafeRunnable("WinUtil.cleanupSwingState.swing2") { protected void safeRun() {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot( null );
			KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot( null );
		};});
	}
	
	/**
	 * A transfer handler that rejects every import, so the mock drag and drop cannot transfer
	 * data.
	 */
	private static class MockTransferHandler extends TransferHandler {
		public boolean canImport( TransferSupport support ){ return false; }
	}
	
	/**
	 * Walks from the origin up through its parents until the destination,
	 * a {@link Window}, an {@link Applet} or the top of the hierarchy is reached,
	 * adding each component's offset to the point.
	 */
	public static Point convertPointToAncestor( Point point, Component origin, Component destination ) {
		Point result = new Point( point );
		// The destination is tested before its offset is added, so its own position is not
		// counted. Example: point (5,5) in a button at (10,20), inside a panel at (0,30), inside
		// the destination, becomes (15,25) and then (15,55).
		for(Component ptr=origin; true; ptr = ptr.getParent()) {
			if( ptr == destination )
				break;
			
			int x = 0;
			int y = 0;
			
			if( ptr instanceof JComponent ) {
				x = ((JComponent)ptr).getX();
				y = ((JComponent)ptr).getY();
			} else {
				// Windows and applets add their screen location, so a walk that ends at one gives
				// screen coordinates. If the component is not showing, getLocationOnScreen throws
				// and its plain x and y are used.
				if( (ptr instanceof Applet) || (ptr instanceof Window) ) {
					boolean qualifiedPosition = true;
					try {
						Point locationOnScreen = ptr.getLocationOnScreen();
						x = locationOnScreen.x;
						y = locationOnScreen.y;
					} catch( IllegalComponentStateException icse ) {
						qualifiedPosition = false;
					}
					if( qualifiedPosition == false ) {
						x = ptr.getX();
						y = ptr.getY();
					}
				} else {
					x = ptr.getX();
					y = ptr.getY();
				}
			}
				
			result.x += x;
			result.y += y;

			if( (ptr instanceof Window) || (ptr instanceof Applet) ) {
				break;
			} else if( ptr.getParent() == null ) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Does the inverse of convertPointToAncestor. It walks up from the destination until it
	 * reaches the origin and subtracts each offset. Continuing the example above, (15,55) becomes
	 * (5,35) and then (5,5).
	 */
	public static Point convertPointToDescendent( Point point, Component origin, Component destination ) {
		Point result = new Point( point );
        Component ptr = destination;
        while (true) {
			if( origin == ptr )
				break;
			
			int x = 0;
			int y = 0;
			
			if( ptr instanceof JComponent ) {
				x = ((JComponent)ptr).getX();
				y = ((JComponent)ptr).getY();
			} else {
				if( (ptr instanceof Applet) || (ptr instanceof Window) ) {
					boolean qualifiedPosition = true;
					try {
						Point locationOnScreen = ptr.getLocationOnScreen();
						x = locationOnScreen.x;
						y = locationOnScreen.y;
					} catch( IllegalComponentStateException icse ) {
						qualifiedPosition = false;
					}
					if( qualifiedPosition == false ) {
						x = ptr.getX();
						y = ptr.getY();
					}
				} else {
					x = ptr.getX();
					y = ptr.getY();
				}
			}
				
			result.x -= x;
			result.y -= y;

			// A window, an applet or a component without a parent ends the walk even if the origin
			// was never met.
			if( (ptr instanceof Window) || (ptr instanceof Applet) ) {
				break;
			} else if( ptr.getParent() == null ) {
				break;
			}

            ptr = ptr.getParent();
		}
		
		return result;
	}

    /**
     * Sizes taken as fractions of the primary screen and truncated: getRatio(0.5) on 1920x1080
     * gives 960x540, and getRatio(w, h) scales each axis separately.
     */
    public static class Screen {
        public static int getRatioFromWidth(double ratio) {
            double screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
            return (int) (screenWidth * ratio);
        }
        public static int getRatioFromHeight(double ratio) {
            double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
            return (int)(screenHeight * ratio);
        }

        public static Dimension getRatio(double w, double h) {
            return new Dimension(getRatioFromWidth(w), getRatioFromHeight(h));
        }
        public static Dimension getRatio(double ratio) {
            return getRatio(ratio, ratio);
        }
    }
}
