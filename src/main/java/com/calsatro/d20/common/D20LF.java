/*
 * Provides the client's Swing look-and-feel helpers as static factories grouped in nested classes:
 * fonts loaded from files under res/font and cached per file and size, fixed colours, borders,
 * labels, text fields, buttons, menus, panels, and message and confirmation dialogs. The label,
 * field and button builders take a font from the nested font class and colours or borders from the
 * colour and border classes, then return the component for the caller to place, so the nested
 * classes call into one another rather than keep state. Shared state includes the font cache, one
 * lazily loaded icon image, a shared time formatter and the scratch rectangles of the vertical
 * label painter. Top-level helpers cover event-thread checks and dispatch, icon loading from
 * res/img/icon, round-count formatting and parsing of encoded key/value properties.
 */
package com.calsatro.d20.common;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.lf.CustomJMenuItem;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.common.lf.D20StrikeLabel;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.exceptions.D20ServerException;
import com.calsatro.lf.panel.SlidingPanel;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.win.MGOKReadyPanel;
import com.calsatro.lf.win.MGTextDialog;
import com.calsatro.lf.win.MGYesNoReadyPanel;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.format.FloatFormat;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.document.NumericDocument;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.ClearPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.panel.SimpleTitlePanel;
import com.lorbenix.jadvanced.textcomponent.FocusTextField;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class D20LF {
	
	/**
	 * Graphics of a 1x1 ARGB image, created once at class load and shared by all callers, usable
	 * for font measurement without a visible component.
	 */
	public final static Graphics GFX = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
	/**
	 * A bare JPanel held so it can be passed wherever an image call requires an ImageObserver.
	 */
	public final static ImageObserver OBS = new JPanel();
	/**
	 * Durations counted in combat rounds: ten rounds make a minute, so HOUR is 600 and DAY is
	 * 14400; the round formatters below divide by these.
	 */
	public final static int MIN = 10;
	public final static int HOUR = 60 * MIN;
	public final static int DAY = 24 * HOUR;
	
	/**
	 * Lower-case extensions without dots; isImageExtension compares them ignoring case, while
	 * ImageFilenameFilter lower-cases the file name and adds the dot itself.
	 */
	public final static String[] IMAGE_EXTENSIONS = new String[]{ "png", "gif", "jpg", "jpeg" };
	
	/**
	 * Uses SimpleDateFormat's default pattern and locale and builds a new formatter on every call.
	 */
	public final static String formatDate( final long time )
	{
		return new SimpleDateFormat().format(new Date(time));
	}
	
	/**
	 * Logs the wall-clock time elapsed since start at info level. The descriptor is appended
	 * straight after the class name with no separator, so a descriptor of " load took " and a
	 * delta of 250 ms gives "...ClassName load took 250ms".
	 */
	public static final void recordTimeDelta(final Class<?> klass, final String descriptor, final long start)
	{
		final long delta = System.currentTimeMillis() - start;
		LoggingManager.info(klass, klass.getName() + descriptor + Long.toString(delta) + "ms");
	}
	
	/**
	 * <b>Example:</b> fillRange(15, 1) generates an array [1,2,...,15].
	 */
	public static Short[] fillRange(int length, int offset)
	{
		// The loop counter is a short and each value is i + offset narrowed back to short, so
		// fillRange(3, 10) yields 10, 11, 12.
		Short[] range = new Short[length];
		for(short i=0; i<range.length; i++)
			range[i] = new Short((short)(i+offset));
		return range;
	}
	
	/**
	 * Parses text such as "a=1;b=2", with encodeDelim ";", into a Properties object. Null or empty
	 * input gives an empty object, and input with no token at all is logged and also gives an
	 * empty one.
	 */
	public static Properties assignProperties(String encoding, String encodeDelim)
	{
		final Properties props = new Properties();
		if(encoding!=null && encoding.length()!=0)
		{
			// The tokenizer starts with "=" as its only delimiter, so input made up only of "="
			// characters has no token and is rejected at the next check.
			StringTokenizer toker = new StringTokenizer(encoding, "=");
			if(!toker.hasMoreTokens())
			{
				LoggingManager.severe(D20LF.class, "Encoded properties malformed: "+encoding);
				return props;
			}
			while(toker.hasMoreTokens())
			{
				// Switching the delimiters to encodeDelim plus "=" reads the key up to the next
				// "=" or separator; for "a=1;b=2" this returns "a", and on the next pass it skips
				// the ";" and returns "b".
				String key = toker.nextToken(encodeDelim + "=");
				if(toker.hasMoreTokens())
				{
					// With only encodeDelim as delimiter, the "=" is no longer skipped, so this
					// token still starts with it: "a=1;b=2" gives "=1" here. Removing one leading
					// "=" below yields "1", keeps later "=" inside values ("a=x=y" gives "x=y")
					// and turns "a=;" into an empty value.
					String value = toker.nextToken(encodeDelim);
					if(value.startsWith("="))
						value = value.substring(1);
					props.setProperty(key, value);
				}
				else
				{
					// A trailing key with no value, such as the "c" in "a=1;c", is logged and
					// dropped; pairs already read are kept.
					LoggingManager.severe(D20LF.class, "Encoded name: "+key+" is missing its value");
				}
			}
		}

		return props;
	}
	
	/**
	 * Builds a custom cursor from a freshly created 2x2 ARGB image, with its hot spot at the
	 * top-left corner and an empty name.
	 */
	public static Cursor buildBlankCursor() {
		final BufferedImage cursorImg = JAdvImageFactory.newImageARGB(2, 2);
		final Toolkit toolK = Toolkit.getDefaultToolkit();
		return toolK.createCustomCursor(cursorImg, new Point(0, 0), "");
	}
	
	/**
	 * Guard for code that must touch Swing components: throws IllegalStateException on any thread
	 * other than the event dispatch thread.
	 */
	public static void throwIfNotEventThread()
	{
		boolean onEventThread = SwingUtilities.isEventDispatchThread();

		if (!onEventThread) {
			throw new IllegalStateException("Aborted because this operation must be performed in the Event thread");
		}
	}
	/**
	 * The opposite guard: throws IllegalStateException when called on the event dispatch thread,
	 * for code that has to run elsewhere.
	 */
	public static void throwIfEventThread()
	{
		boolean onEventThread = SwingUtilities.isEventDispatchThread();
		if(onEventThread)
			throw new IllegalStateException("Aborted because this operation must NOT be performed in the Event thread");
	}
	
	/**
	 * On the event dispatch thread msg runs at once and synchronously, whatever wait says.
	 * Elsewhere, wait false queues it and returns immediately, while wait true blocks the caller
	 * until it has run. A SafeRunnable argument matches this overload more specifically than the
	 * Runnable one, so Java picks it for SafeRunnable instances.
	 */
	public static void swingSafe( SafeRunnable msg, boolean wait )
	{		
		if ( SwingUtilities.isEventDispatchThread() ) {
			msg.run();
		}
		else if ( !wait ) {
			SwingUtilities.invokeLater( msg );
		}
		else {
			try {
				// invokeAndWait throws InterruptedException if the waiting thread is interrupted
				// and InvocationTargetException if msg itself throws; both are logged here and not
				// passed on, so the call returns normally either way.
				SwingUtilities.invokeAndWait( msg );
			} catch ( final Exception exc ) { LoggingManager.severe( D20LF.class, "Unexpected exception while waiting in swingSafe()", exc ); }
		}
	}
	
	/**
	 * This overload has the same behaviour, for any other Runnable. The two bodies must be kept in
	 * step.
	 */
	public static void swingSafe( Runnable msg, boolean wait )
	{
		
		if ( SwingUtilities.isEventDispatchThread() ) {
			msg.run();
		}
		else if ( !wait ) {
			SwingUtilities.invokeLater( msg );
		}
		else {
			try {
				SwingUtilities.invokeAndWait( msg );
			} catch ( final Exception exc ) { LoggingManager.severe( D20LF.class, "Unexpected exception while waiting in swingSafe()", exc ); }
		}
	}

	/**
	 * Moves comp so it lies inside a rectangle of the given size at the origin; only the location
	 * changes, never the size. If comp is larger than bounds in either dimension it goes to (0,
	 * 0). Otherwise negative coordinates are clamped to zero and overhang on the right or bottom
	 * is pulled back: with bounds 800x600, a 200x100 component at (700, 550) moves to (600, 500).
	 */
	public static void keepWithinBounds( JComponent comp, Dimension bounds )
	{
		Dimension dim = comp.getSize();
		Point p = comp.getLocation();
		
		if ( dim.width > bounds.width || dim.height > bounds.height ) {
			p = new Point( 0, 0 );
		} else {
			if ( p.x < 0 ) p.x = 0;
			if ( p.y < 0 ) p.y = 0;
			if ( p.x + dim.width > bounds.width ) p.x -= (p.x + dim.width) - bounds.width;
			if ( p.y + dim.height > bounds.height ) p.y -= (p.y + dim.height) - bounds.height;
		}
		
		comp.setLocation( p );
	}
	
	/**
	 * Compact form of a round count, using the largest unit the count strictly exceeds and
	 * truncating. Because the tests are strict, exactly 14400 rounds is not over DAY and prints
	 * "24h", 14401 prints "1d", 25 prints "2m" and 10 prints "10". When unlimited is set, the
	 * result is whatever FloatFormat gives for positive infinity.
	 */
	public static String formatRoundsRemaining( boolean unlimited, int rounds )
	{
		if ( unlimited ) return FloatFormat.format( Double.POSITIVE_INFINITY );
		
		if ( rounds > DAY) {				
			return quotientText( rounds, DAY ) + "d";				
		} else if ( rounds > HOUR) {			
			return quotientText( rounds, HOUR ) + "h";
		} else if ( rounds > MIN) {			
			return quotientText( rounds, MIN ) + "m";
		}

		return Integer.toString( rounds );
	}
	
	/**
	 * Same unit choice and truncation as formatRoundsRemaining, written out in words: 1300 rounds
	 * gives "2 hour(s)" and 5 gives "5 round(s)".
	 */
	public static String formatRoundsRemainingLonghand( boolean unlimited, int rounds )
	{
		if ( unlimited ) return "Unlimited";

		StringBuilder sb = new StringBuilder();
		if ( rounds > DAY ){
			sb.append( quotientText( rounds, DAY ) )
				.append( " day(s)" );
		} else if ( rounds > HOUR ) {
			sb.append( quotientText( rounds, HOUR ) )
				.append( " hour(s)" );
		} else if ( rounds > MIN ) {
			sb.append( quotientText( rounds, MIN ) )
				.append( " minute(s)" );
		} else {
			sb.append( rounds )
				.append( " round(s)" );
		}
		
		return sb.toString();
	}
	
	/**
	 * Integer division drops the remainder, so 1300 rounds over HOUR (600) gives "2". The callers
	 * pass only the positive constants DAY, HOUR and MIN, so the divisor is never zero.
	 */
	private static String quotientText( int rounds, int divisibleBy )
	{
		int q = rounds / divisibleBy;
		StringBuffer sb = new StringBuffer();
		sb.append(q);
		return sb.toString();
	}
	
	/**
	 * Sets a hand cursor and returns the same component, so the call can wrap a constructor
	 * inline.
	 */
	public static JComponent handCursor( JComponent button )
	{		
		button.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
		return button;
	}
	
	/**
	 * Loads name + ".png" from the folder and logs when the file is missing.
	 */
	public static ImageIcon loadIcon(String name, String folder)
	{
		return loadIcon(name, folder, true);
	}

	/**
	 * Callers get null rather than an exception when the file is absent; warnIfMissing only
	 * decides whether that is logged.
	 */
	public static ImageIcon loadIcon( String name, String folder, String ext, boolean warnIfMissing )
	{
		// The path is plain concatenation with no separators added, so "" + "a" + ".png" gives
		// "res/img/icon/a.png". The path is relative to the working directory, and a missing file
		// returns null.
		String path = "res/img/icon/" + folder + name + ext;
		File icon = new File(path);
		if(icon.isFile())
			return new ImageIcon(path);
		else
		{
			if(warnIfMissing)
				LoggingManager.severe(D20LF.class, "Icon file not found: "+icon.getAbsolutePath(), new Exception());
			return null;
		}
	}

	public static ImageIcon loadIcon(String name, String folder, boolean warnIfMissing) {
		return loadIcon( name, folder, ".png", warnIfMissing );
	}

	/**
	 * Prefixes the name with "library/", so the file is looked up at res/img/icon/ + folder +
	 * "library/" + name + ".png".
	 */
	public static ImageIcon loadIconLibrary(String name, String folder)
	{
		return loadIcon("library/" + name, folder);
	}

	/**
	 * Turns on antialiasing for all later drawing through gfx; a Graphics that is not a Graphics2D
	 * makes the cast throw ClassCastException.
	 */
	public static void AA( Graphics gfx )
	{
		((Graphics2D)gfx).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	/**
	 * Treats an event as a context click when its modifiers are exactly buttons 1 and 2 together
	 * or when it is the third click of a sequence. In the legacy AWT masks BUTTON2_MASK has the
	 * same value as ALT_MASK, so a left click with Alt held also matches.
	 */
	public static boolean isMacPseudoRightClick( MouseEvent evt )
	{
		int mods = evt.getModifiers();
		
		return mods == (InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK) 
			|| evt.getClickCount() == 3;
	}

	/**
	 * Case-insensitive and without a dot: "PNG" and "jpeg" match, ".png" does not, and null never
	 * matches because equalsIgnoreCase returns false for it.
	 */
	public static boolean isImageExtension( String ext )
	{
		for ( String ext2 : IMAGE_EXTENSIONS ) {
			if ( ext2.equalsIgnoreCase( ext ) ) return true;
		}
		
		return false;
	}

	/**
	 * UserVisibleException that wraps an OutOfMemoryError in a fixed message asking the user to
	 * restart with more memory, keeping the error as its cause.
	 */
	public static class OOM extends UserVisibleException
	{
		public OOM( OutOfMemoryError error )
		{
			this( null, error );
		}

		public OOM( String detail, OutOfMemoryError error )
		{
			super( buildMessage( detail ), error );
		}

		/**
		 * A non-null detail is appended after one space; null leaves the fixed message unchanged.
		 */
		private static String buildMessage( String detail )
		{
			String message = "d20Pro has run out of available memory. Please exit d20Pro and try again with a higher memory setting.";
			if ( null != detail ) {
				message = message + " " + detail;
			}
			return message;
		}
	}

	/**
	 * Accepts names ending in a dot plus one of IMAGE_EXTENSIONS in any case, so "Map.JPEG" passes
	 * and a bare "png" does not; the directory argument is not consulted.
	 */
	public static class ImageFilenameFilter implements FilenameFilter
	{
		@Override
		public boolean accept( File dir, String name )
		{
			String lowerName = name.toLowerCase();
			for ( String ext : IMAGE_EXTENSIONS ) {
				if ( lowerName.endsWith( "." + ext ) ) return true;
			}
			return false;
		}
	}

	/**
	 * Panel whose preferred width is pinned to the constructor value while its preferred height
	 * still comes from its layout and children.
	 */
	public static class FixWidthPanel extends ClearPanel {
		private final int _width;
		
		public FixWidthPanel(int width)
		{
			_width = width;
		}
		
		public FixWidthPanel(JComponent comp, int width)
		{
			this(width);
			add(comp, BorderLayout.CENTER);
		}
		
		public Dimension getPreferredSize()
		{
			Dimension dim = super.getPreferredSize();
			return new Dimension(_width, dim.height);
		}
	}

	/**
	 * Label UI that paints a JLabel's text and icon turned a quarter turn, clockwise or
	 * counter-clockwise. The preferred size swaps width and height, and paint lays the label out
	 * in a swapped rectangle before rotating the graphics, so text measured along the long edge
	 * ends up running vertically.
	 */
	public static class VerticalLabelUI extends BasicLabelUI{

	    protected boolean clockwise;

	    public VerticalLabelUI(boolean clockwise) {
	        super();
	        this.clockwise=clockwise;
	    }

	    public Dimension getPreferredSize(JComponent c) {
	        Dimension dim = super.getPreferredSize(c);
	        return new Dimension( dim.height, dim.width );
	    }

	    /**
	     * Scratch rectangles and insets shared by every instance and overwritten on each paint,
	     * which avoids allocating them per paint; nothing in them means anything between calls.
	     */
	    private static Rectangle paintIconR = new Rectangle();
	    private static Rectangle paintTextR = new Rectangle();
	    private static Rectangle paintViewR = new Rectangle();
	    private static Insets paintViewInsets = new Insets(0, 0, 0, 0);

	    public void paint(Graphics g, JComponent c) {

	        JLabel label = (JLabel)c;
	        String text = label.getText();
	        Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();

	        if ((icon == null) && (text == null)) {
	            return;
	        }

	        FontMetrics fm = g.getFontMetrics();
	        // getInsets fills and returns the object passed in, so the shared Insets is reused.
	        paintViewInsets = c.getInsets(paintViewInsets);

	        paintViewR.x = paintViewInsets.left;
	        paintViewR.y = paintViewInsets.top;

	        // Use inverted height & width
	        paintViewR.height = c.getWidth() - (paintViewInsets.left + paintViewInsets.right);
	        // For a 20x120 label with no insets, the text is laid out in an area 120 wide and 20
	        // high, which after rotation covers the tall component.
	        paintViewR.width = c.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);

	        // The shared rectangles still hold values from the previous paint, possibly of another
	        // label, so they are cleared before layoutCL reads them.
	        paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
	        paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

	        // layoutCL from BasicLabelUI fills the icon and text rectangles and returns the text,
	        // shortened with an ellipsis if it does not fit the view width.
	        String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

	        Graphics2D g2 = (Graphics2D) g;
	        AffineTransform tr = g2.getTransform();
	        // A positive angle turns the axes clockwise on screen. After that turn the drawing
	        // would fall to the left of the component, so translating by minus its width brings it
	        // back and the text runs top to bottom. The counter-clockwise turn would put it above,
	        // so it shifts by minus the height, and the text runs bottom to top.
	        if (clockwise) {
	            g2.rotate( Math.PI / 2 );
	             g2.translate(0, -c.getWidth());
	        } else {
	             g2.rotate( - Math.PI / 2 );
	             g2.translate(-c.getHeight(), 0);
	        }

	        if (icon != null) {
	            // The icon is painted through g, the same object as g2, so it is rotated along
	            // with the text.
	            icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
	        }

	        if (text != null) {
	            int textX = paintTextR.x;
	            // Text is drawn from its baseline, so the layout rectangle's top is moved down by
	            // the font ascent.
	            int textY = paintTextR.y + fm.getAscent();

	            if (label.isEnabled()) {
	                paintEnabledText(label, g, clippedText, textX, textY);
	            }
	            else {
	                paintDisabledText(label, g, clippedText, textX, textY);
	            }
	        }

	        // Restoring the saved transform keeps the rotation from leaking into borders or
	        // children painted later with the same Graphics.
	        g2.setTransform(tr);
	    }
	}

	public static class FX {
		
		/**
		 * Font size is half the width plus five, using integer division: width 10 gives size 10,
		 * width 0 or -1 gives 5, and widths of -2 or below give 4 or less, so null is returned.
		 */
		public static Font font( final int width )
		{
			final int fontSize = (width / 2) + 5;
			
			if ( fontSize > 4 ) {
				return D20LF.F.common( fontSize );
			}
			
			return null;
		}
		
		/**
		 * Fills r with the translucent creature-ID background and, when font(width) returns a
		 * font, paints msg centred in r in the matching foreground colour; with no font only the
		 * fill is drawn. With buffer at 0 the fill covers r exactly.
		 */
		public static void paintMessageOverAlpha( final Graphics2D g2, final String msg, final Rectangle r, final int width )
		{
			final Font f = font( width );
			
			int buffer = 0;
			
			g2.setColor( D20LF.C.CreatureID.bg() );
			g2.fillRect( r.x + buffer, r.y + buffer, r.width - (buffer * 2), r.height - (buffer * 2) );
			
			if ( null != f ) {
				JAdvImageFactory.paintLabel( g2, r.x + (r.width / 2), r.y + (r.height / 2), msg, f, D20LF.C.CreatureID.fg() );
			}
		}
		
		/**
		 * Dash and gap are each as long as the stroke is wide, so a 2-pixel stroke draws 2 on and
		 * 2 off; butt caps keep dashes from growing past that length.
		 */
		public static BasicStroke strokeDashed( final float size )
		{
			return new BasicStroke( size, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, new float[]{ size, size }, 0.0f );
		}
		
		/**
		 * Width is one twelfth of the height, at least 1: 30 pixels gives 2, and anything under 24
		 * gives 1.
		 */
		public static BasicStroke strokeRuler( final int heightPixels )
		{
			return new BasicStroke( Math.max( heightPixels / 12, 1 ) );
		}
		
		
	}

	public static class Game {
		/**
		 * Zero counts as positive, so 0 gives "+0" and -3 gives "-3"; negative numbers carry the
		 * minus sign from toString.
		 */
		public static String formatMod(int mod) {
			String ret = "";
			if ( mod >= 0 ) {
				ret += "+"; 
			}
			return ret + Integer.toString(mod);
		}
	}

	/**
	 * Named colours for teams; a team ID byte is an index into TEAMS, which backs the team combo
	 * box, the team swatch label and the colour lookups below.
	 */
	public static class Team {

		public static final String NO_BORDER = "No Border";
		
		private final String name;
		private final Color color;
		
		/**
		 * These IDs match positions in TEAMS: 0 is "Neutral", 1 "Party" and 3 "Unknown"; index 2,
		 * "Hostile", has no constant here.
		 */
		public final static byte NEUTRAL = 0x00;
		public final static byte PARTY = 0x01;
		public final static byte UNKNOWN = 0x03;
		
		/**
		 * Order matters because IDs index this array; inserting or reordering entries changes the
		 * team that existing ID values resolve to. The 17 entries run from ID 0 to 16, and
		 * NO_BORDER at index 4 has a fully transparent colour.
		 */
		public final static Team[] TEAMS = {
			new Team("Neutral", new Color( 192,192,192)),
			new Team("Party", new Color( 0,255,0 )),
			new Team("Hostile", new Color( 255,204,0)),
			new Team("Unknown", new Color( 153,0,153)),
			new Team(NO_BORDER, new Color( 0,0,0,0 )),
			new Team("Team 1", new Color( 255,114,0)),
			new Team("Team 2", new Color( 255,255,153)),
			new Team("Team 3", new Color( 255,0,0)),
			new Team("Team 4", new Color( 128,0,0)),
			new Team("Team 5", new Color( 204,0,102)),
			new Team("Team 6", new Color( 102,0,153)),
			new Team("Team 7", new Color( 51,51,255)),
			new Team("Team 8", new Color( 0,255,255)),
			new Team("Team 9", new Color( 153,255,0)),
			new Team("Team 10", new Color( 255,255,255)),
			new Team("Team 11", new Color( 128,128,128)),
			new Team("Team 12", new Color( 0,0,0))
		};
		
		public Team( String name, Color color )
		{
			this.name = name;
			this.color = color;
		}
		
		public String getName() {
			return name;
		}
		
		public Color getColor() {
			return color;
		}
		
		public static boolean isNeutral( byte teamID ) { return teamID == 0x00; }
		public static boolean isParty( byte teamID ) { return teamID == 0x01; }
		public static boolean isUnknown( byte teamID ) { return teamID == 0x03; }
		public static int numTeams() { return TEAMS.length; }
		
		/**
		 * An ID outside 0 to 16, including any negative byte, throws
		 * ArrayIndexOutOfBoundsException; color(byte) follows the same rule.
		 */
		public static String name( byte teamID ) {
			return TEAMS[teamID].name;
		}
		
		public static Color color( byte teamID ) {
			return TEAMS[teamID].color;
		}
		
		/**
		 * Returns the team colour at alpha 200 of 255; for the transparent NO_BORDER entry this
		 * gives black at that alpha, so it becomes visible.
		 */
		public static Color colorWithAlpha( byte team ) {
			return C.withAlpha( color( team ), 200 );
		}
			
		/**
		 * Shows each Team as its name beside a 12x12 swatch filled with its colour; any other
		 * value is shown through toString with no icon. super is called first so selection colours
		 * and font are applied before the text and icon are replaced.
		 */
		public static class TeamListCellRenderer extends DefaultListCellRenderer {

			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				
				if (value instanceof Team ) {
					Team team = (Team)value;
					
					this.setText( team.name );
					BufferedImage img = JAdvImageFactory.newFilled(12, 12, team.color);
					Graphics2D gfx = (Graphics2D)img.getGraphics();
					gfx.drawRect(0,0,12,12);
					this.setIcon(new ImageIcon(img));
					
				}
				else {
					this.setText( value.toString() );
					this.setIcon( null );
				}
				
				return this;
			}
			
		}
		
		/**
		 * Alignment names offered by the alignment combo box as plain strings; the position in
		 * this array is the only index they carry.
		 */
		public final static String[] ALIGNMENT = new String[] {
			"Lawful Good",
			"Neutral Good",
			"Chaotic Good",
			"Good",
			"Lawful Neutral",
			"True Neutral",
			"Chaotic Neutral",
			"Unaligned",
			"Lawful Evil",
			"Neutral Evil",
			"Chaotic Evil",
			"Evil"
		};
	}
	
	public static final class Frmt {
		
		/**
		 * The "kk" hour field runs from 1 to 24, so five minutes after midnight shows as 24:05:00
		 * rather than 00:05:00.
		 */
		private static SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");
		
		public static String time( long timeMillis ) {
			return timeFormat.format(new Date( timeMillis ) );
		}
		
		/**
		 * Same sign rule as Game.formatMod: 0 gives "+0", 7 gives "+7" and -2 gives "-2".
		 */
		public static String formatPlusMinus( int rawNumber )
		{
			final StringBuffer sb = new StringBuffer();
			if ( rawNumber >= 0 ) sb.append( '+' );
			sb.append( rawNumber );
			return sb.toString();
		}
		
		/**
		 * Wraps an int so it prints with a sign but sorts by number: -5 sorts before +3, although
		 * "+3" would come first as text.
		 */
		public static final class PlusMinus implements Comparable<PlusMinus>{
			
			private final int value;
			
			public PlusMinus(int value) {
				this.value = value;
			}
			
			@Override
			public String toString() {
				return Frmt.formatPlusMinus( value );
			}

			@Override
			public int compareTo(PlusMinus o) {
				// Comparing rather than subtracting keeps the order correct for values near
				// Integer.MIN_VALUE and MAX_VALUE, where a difference would overflow.
				return value < o.value ? -1 : value == o.value ? 0 : 1;
			}
			
		}
		
		public static PlusMinus plusMinus( int rawNumber )
		{
			return new PlusMinus(rawNumber);
		}
		
		
	}

	/**
	 * Fixed application icons, loaded from paths relative to the working directory.
	 */
	public static class Icn {
		
		private static Image d20x24Image;
		
		public static ImageIcon frame() {
			// The path is Pth.img(), "res/img/", followed by the file name.
			return new ImageIcon( com.calsatro.d20.common.D20LF.Pth.img() + "d20pro-16.png" );
		}
		
		public static ImageIcon d20Logo() {
			return new ImageIcon("res/img/d20pro-256.png");
		}
		
		public static ImageIcon d20Spinning() {
			return new ImageIcon("res/img/aboutd20.gif");
		}

		public static Image d20x24() {
			// Only null is checked, so the first call loads the file and every later call returns
			// the same Image.
			if ( d20x24Image == null ) {
				d20x24Image = new ImageIcon( "res/img/d20x24.gif" ).getImage();
			}
			
			return d20x24Image;
		}
		
	}
	
	public static class Mn {
		/**
		 * Menu
		 * @param titleText - null allowed
		 */
		public static JMenu menu(String titleText) {
			return new JMenu(titleText);
		}

		/**
		 * PopupMenu
		 */
		public static JPopupMenu popup() {
			return new JPopupMenu();
		}

		public static JMenuItem menuItem(String text) {
			return new CustomJMenuItem(text);
		}
		
		public static JMenuItem menuItem( Action action ) {
			return new CustomJMenuItem( action );
		}
		
		/**
		 * Built through menuItem(text), so it is a CustomJMenuItem, and then disabled.
		 */
		public static JMenuItem menuItem_Disabled( String text ) {
			JMenuItem ret = menuItem( text );
			ret.setEnabled( false );
			return ret;
		}

		public static JCheckBoxMenuItem menuCheckBoxItem(Action action) {
			return new JCheckBoxMenuItem(action);
		}
		
		/**
		 * The explicit icon replaces any SMALL_ICON that the Action put on the item.
		 */
		public static JCheckBoxMenuItem menuCheckBoxItem( Action action, ImageIcon icn ) {
			JCheckBoxMenuItem ret = new JCheckBoxMenuItem(action);
			ret.setIcon( icn );
			return ret;
		}

		public static JCheckBoxMenuItem menuCheckBoxItem(String text) {
			return new JCheckBoxMenuItem(text);
		}
		public static JCheckBoxMenuItem menuCheckBoxItem(String text, ImageIcon icn) {
			return new JCheckBoxMenuItem(text, icn);
		}
	
		/**
		 * Orders items by their text with String.compareTo, which is case-sensitive, so any
		 * upper-case initial sorts before every lower-case one ("Zeta" comes before "alpha").
		 */
		public static class MenuComparator implements Comparator<JMenuItem> {
			@Override
			public int compare(JMenuItem o1, JMenuItem o2) {
				String text1 = o1.getText();
				String text2 = o2.getText();
				return text1.compareTo(text2);
			}
		}
		
	}
	
	public static class Dlg {
		
		/**
		 * Message label limited to the 400x200 size from getMaxTextSize, the same limit
		 * ErrorDialog uses.
		 */
		public static D20SmartColorLabel label( String text )
		{
			return new D20SmartColorLabel( text, getMaxTextSize() );
		}
		
		/**
		 * The network argument becomes the prompt text; the result is isYesPressed as it stands
		 * once showDialog returns.
		 */
		public static boolean showConfirmation( Component parent, String network )
		{
			ConfirmDialog dialog = new ConfirmDialog( network );
			dialog.showDialog( parent );
			return dialog.isYesPressed();
		}
		
		/**
		 * Marker a caller can append to a message to stop enforcePunctuation from adding a full
		 * stop; the marker itself is removed.
		 */
		public static final String NO_PUNCTUATION = "~NO_P~";
		
		/**
		 * Makes a message end in ".", "?" or "!": "Saved" becomes "Saved.", "Done!" is unchanged
		 * and "Path: x~NO_P~" becomes "Path: x". Null and "" both give "". The marker is checked
		 * first, so text ending in it never gets a full stop.
		 */
		public static String enforcePunctuation( String orig )
		{
			if(orig == null || orig.equals(""))
			{
				return "";
			}
			if(orig.endsWith(NO_PUNCTUATION)) //$NON-NLS-1$
			{
				//Remove the "~NO_P~"
				return orig.substring(0, orig.length() - NO_PUNCTUATION.length()); //$NON-NLS-1$
			}
			else if(orig.endsWith(".") || orig.endsWith("?") || orig.endsWith("!")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				//Well-punctuated!
				return orig;
			}
			else
			{
				return orig + "."; //$NON-NLS-1$
			}
		}
		
		/**
		 * Returns a new Dimension on each call, so a caller can change the result without
		 * affecting anyone else.
		 */
		public static Dimension getMaxTextSize()
		{
			return new Dimension(400, 200);
		}
		
		/**
		 * Logs the misuse with a stack trace pointing at the caller that passed null, then still
		 * shows the dialog through the no-argument showDialog, with no parent component.
		 */
		private static void reportNullSource( final ErrorDialog dialog ) 
		{
			LoggingManager.severe( Dlg.class, "Do NOT pass in null as the source.  Find the appropriate Component that is associated with the source of the error and pass that in instead!", new Exception( "Stack trace used to identify misuse" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.showDialog();
		}
		
		/**
		 * Sends one message to three places in order: a system entry in the app's game log, an
		 * error dialog over the app's blocker view, then the logger at the given level with t. The
		 * source class is used only for the log entry.
		 */
		public static void showError( String message, int level, Throwable t, Class<?> source, AbstractApp app )
		{
			app.accessGameLog().addEntry( GameLogTokenFactory.buildSystemMessage( message ) );
			showError( app.accessAppBlockerView(), message );
			LoggingManager.log( source, level, message, t );
		}
		
		/**
		 * Null or empty text is replaced by a placeholder before the dialog is built. Exceptions
		 * while showing the dialog are caught and logged with the message only; constructing the
		 * dialog sits outside the try.
		 */
		public static void showError( Component source, String message )
		{
			if(message == null || message.length()==0)
				message = "No message available."; //$NON-NLS-1$
			
			ErrorDialog dialog = new ErrorDialog( message );
			try
			{
				if ( source == null ) {			
					reportNullSource( dialog );
				} else {
					dialog.showDialog( source );
				}
			}
			catch(Exception e)
			{
				LoggingManager.severe( D20LF.class, "Failed to showError: "+message ); //$NON-NLS-1$
			}
		}
		
		/**
		 * Appends a fixed request to contact support after a semicolon without punctuating orig
		 * first, so "Save failed" gives "Save failed; please contact Support."
		 */
		public static String appendContactSupport( String orig )
		{
			return orig + "; please contact Support."; //$NON-NLS-1$
		}
		
		/**
		 * The combined text goes through showError(Component, String), so its placeholder and
		 * null-source rules apply.
		 */
		public static void showErrorContactSupport( Component source, String originalMessage )
		{
			String message = appendContactSupport( originalMessage );
			showError( source, message );
		}
		
		/**
		 * A null Throwable counts as expected. Subclasses of the listed types also match.
		 */
		@SuppressWarnings("unchecked")
		private static boolean isExpectedException( final Throwable t )
		{
			if(null == t)
				return true;
			
			final Class<?>[] validations = {
					UserVisibleException.class,
					D20ServerException.class,
					TransportException.class };
			
			for(final Class expected : validations)
				if(expected.isAssignableFrom(t.getClass()))
					return true;
			
			return false;
		}
		
		/**
		 * Combines a message and an exception into one error dialog, and decides separately
		 * whether the exception is worth logging.
		 */
		public static void showError( Component source, String originalMessage, Throwable t )
		{
			// A missing or expected Throwable is only logged when its cause is unexpected
			boolean loggable;
			// A null t counts as expected and has no cause, so nothing is logged. An expected t is
			// logged only when its cause exists and is of none of the listed types, and any other
			// t is always logged.
			if(isExpectedException(t))
			{
				Throwable cause = null != t ? t.getCause() : null;
				loggable = (null!=cause && !isExpectedException(cause));
			}
			else
				loggable = true;
			
			if(loggable)
				LoggingManager.severe( Dlg.class, null!=originalMessage ? originalMessage : "No extra info", t ); //$NON-NLS-1$
			
			// The dialog text is originalMessage, punctuated and followed by a newline when
			// present, then the collapsed exception text.
			StringBuilder sb = new StringBuilder();
			
			if ( null != originalMessage ) sb.append( enforcePunctuation( originalMessage ) ).append( '\n' );
			String exceptionMessage = ObjectLibrary.buildCollapsedExceptionMessage( t );
			sb.append( exceptionMessage );

			String message = sb.toString();
			// The second pass punctuates the combined text, so its ending depends on the collapsed
			// exception text, and a ~NO_P~ marker at the end of that text is stripped here.
			message = enforcePunctuation( message );
			
			showError( source, message );
		}
		
		/**
		 * Logs the whole exception only when it has a cause of none of the expected types; the
		 * dialog text is the collapsed message of uve, punctuated.
		 */
		public static void showError( Component source, UserVisibleException uve )
		{
			Throwable cause = uve.getCause();
			if(null!=cause && !isExpectedException(cause))
				LoggingManager.severe(Dlg.class, "Unexpected exception", uve);
			
			showError( source, enforcePunctuation( ObjectLibrary.buildCollapsedExceptionMessage( uve ) ) );
		}
		
		/**
		 * Same placeholder and null-source handling as showError, but in an InfoDialog and without
		 * the try block, so exceptions from showing it reach the caller.
		 */
		public static void showInfo(Component source, String message)
		{
			if(message == null || message.length()==0)
				message = "No message available."; //$NON-NLS-1$
			
			ErrorDialog d = new InfoDialog(message);
			if ( source == null ) {			
				reportNullSource( d );
			} else {
				d.showDialog(source);
			}
		}
		
		/**
		 * Keeps ErrorDialog's modal layout and OK button and changes only the title.
		 */
		private static class InfoDialog extends ErrorDialog {
			
			private InfoDialog(String message)
			{
				super(message);
			}
			
			@Override
			public String getTitle()
			{
				return "Info";
			}
			
		}
		
		/**
		 * Prompts for one line of text, pre-filled with defaultText and limited to maxSize
		 * characters, and returns getInputText once showDialog returns. The local class reads
		 * verbagePrompt, defaultText and maxSize from the enclosing method's parameters. The
		 * declared UserCancelledException can come only from the dialog calls.
		 */
		public static String showPromptForText( Component source, String verbagePrompt, String defaultText, int maxSize ) throws UserCancelledException {
			class PromptForText extends MGTextDialog {
				
				public PromptForText( String defaultText ) {
					super( verbagePrompt );
				}
				
				@Override
				protected JComponent buildHeader( String title ) {
					// The header uses T.labelCommon, centred at font size 14.
					return T.labelCommon( title, 14 );
				}
				
				/**
				 * A null default becomes "", the field uses font 14 and a limit of maxSize
				 * characters, and it gets initial focus so typing starts there.
				 */
				protected JTextField buildTextField() {
					JTextField tf = T.field( defaultText == null ? "" : defaultText, 14, maxSize );
					setInitialFocusComponent( tf );
					return tf;
				}
				
				@Override
				protected JButton buildButtonOK() {
					return LAF.Button.ok();
				}
				
				@Override
				protected JButton buildButtonCancel() {
					return LAF.Button.cancel();
				}
			};
			
			final MGTextDialog dialog = new PromptForText( defaultText );
			dialog.setInputText( defaultText );
			dialog.setBackground( C.area() );
			dialog.setHovering( true );
			
			dialog.showDialog( source );
			
			return dialog.getInputText();
		}
		
		/**
		 * Reads an image from the system clipboard. An empty clipboard, content that is not an
		 * image, and a failure while extracting the image each raise a UserVisibleException with
		 * its own text; only the extraction failure is also logged with the underlying exception.
		 */
		public static Image chooseImageOnClipboard() throws UserVisibleException {
			final Toolkit toolKit = Toolkit.getDefaultToolkit();
			final Clipboard sysClip = toolKit.getSystemClipboard();
			// getContents takes a requestor argument, and the clipboard itself is passed as that
			// requestor.
			final Transferable tran = sysClip.getContents(sysClip);
		
			if(tran != null)
			{
				if( tran.isDataFlavorSupported(DataFlavor.imageFlavor) )
				{
					try {
						return (Image) tran.getTransferData(DataFlavor.imageFlavor);
					} catch ( final Exception exc ) {						
						final String problem = "Failed to paste"; //$NON-NLS-1$	
						LoggingManager.severe( Dlg.class, problem, exc);
						throw new UserVisibleException(problem);
					}
				}
				else
				{
					throw new UserVisibleException("Clipboard does not contain a valid image."); //$NON-NLS-1$
				}
			}
			else
			{
				throw new UserVisibleException("Clipboard is empty."); //$NON-NLS-1$
			}
		}
		
		/**
		 * Returns element 0 of the array FileChooserFactory returns. The two booleans are false
		 * here, true and false for single open, and true and true for multi-open.
		 */
		public static File showFileSave( AbstractApp app, Component c, String title, String filterText, String fileExtension, String defaultFilename, FileFilterForExtension ff ) throws UserCancelledException
		{
			return FileChooserFactory.show(app, c, title, fileExtension, filterText, defaultFilename, false, false, ff )[0];
		}
		
		/**
		 * Same as the full form, with no extra file filter.
		 */
		public static File showFileSave( AbstractApp app, Component c, String title, String filterText, String fileExtension, String defaultFilename ) throws UserCancelledException
		{
			return showFileSave( app, c, title, filterText, fileExtension, defaultFilename, null );
		}
		
		public static File[] showFileMultiOpen( AbstractApp app, Component c, String dialogText, String described, String extension ) throws UserCancelledException {
			return showFileMultiOpen(app, c, dialogText, described, extension, null);
		}
		
		/**
		 * Accepts directories only, whatever their name, and rejects every file; this accept does
		 * not consult the empty extension given to the superclass.
		 */
		public static class DirectoryOnlyFilter extends FileFilterForExtension
		{

			public DirectoryOnlyFilter()
			{
				super( "", "Any directory" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			@Override
			public boolean accept( File f )
			{
				return f.isDirectory();
			}
			
		}
		
		/**
		 * Passes true for both flags and returns the whole array, while the single-file forms take
		 * element 0 and pass a null title.
		 */
		public static File[] showFileMultiOpen( AbstractApp app, Component c, String dialogText, String described, String extension, FileFilterForExtension ff ) throws UserCancelledException {
			return FileChooserFactory.show(app, c, null, described, dialogText, extension, true, true, ff );
		}

		public static File showFileOpen( AbstractApp app, Component parent, String dialogText, String described, String extension ) throws UserCancelledException
		{
			return showFileOpen( app, parent, dialogText, described, extension, null);
		}

		public static File showFileOpen( AbstractApp app, Component parent, String dialogText, String described, String extension, FileFilterForExtension ff ) throws UserCancelledException
		{
			return FileChooserFactory.show(app, parent, null, described, dialogText, extension, true, false, ff )[0];
		}
		
		/**
		 * Modal, resizable message window with the text in a label limited to 400x200 and a single
		 * OK button; its title is "Error".
		 */
		public static class ErrorDialog extends MGOKReadyPanel {

			public ErrorDialog(String text) {
				setHovering(true);
				setModal(true);
				setResizable(true);
				setLayout(new BorderLayout());
				add(new D20SmartColorLabel(text, getMaxTextSize()), BorderLayout.CENTER);
			}
			
			@Override
			protected Component buildEnhancedWindowContent() {
				// Gives the built window content the component name "PopupDialog"; ConfirmDialog
				// does the same.
				final Component component = super.buildEnhancedWindowContent();
				component.setName( "PopupDialog" ); //$NON-NLS-1$
				return component;
			}

			@Override
			protected JButton buildButtonOK() {
				return LAF.Button.ok();
			}
			
			@Override
			public String getTitle() {
				return "Error";
			}
		}

		/**
		 * Yes/No window around a Dlg.label prompt, titled "Confirmation".
		 */
		public static class ConfirmDialog extends MGYesNoReadyPanel {	

			public ConfirmDialog( String verbage ) {
				super( false );
				setHovering( true );
				setResizable( true );
				setLayout( new BorderLayout() );
				add( buildContent( verbage ), BorderLayout.CENTER );
			}
			
			/**
			 * Overridable hook for different content. It is called from the constructor, so an
			 * override runs before the subclass's own field initialisers.
			 */
			protected JComponent buildContent( String verbagePrompt ) {
				return Dlg.label( verbagePrompt );
			}
			
			@Override
			protected Component buildEnhancedWindowContent() {
				final Component component = super.buildEnhancedWindowContent();
				component.setName( "PopupDialog" ); //$NON-NLS-1$
				return component;
			}

			@Override
			protected JButton buildButtonYes() {
				// Both buttons are built with no action listener and given their text afterwards;
				// Yes is registered as the default button and No as the cancel button.
				JButton button = LAF.Button.common( null );
				button.setText( "Yes" ); //$NON-NLS-1$
				setButton_Default( button );
				return button;
			}

			@Override
			protected JButton buildButtonNo() {
				JButton button = LAF.Button.common( null );
				button.setText( "No" ); //$NON-NLS-1$
				setButton_Cancel( button );
				return button;
			}
			
			@Override
			public String getTitle() {
				return "Confirmation"; //$NON-NLS-1$
			}
			
			/**
			 * Left empty, so an aborted cancel triggers nothing extra.
			 */
			@Override
			protected void handleAbortedCancel() {
			}
			
		}
		
	}
	
	public static class Spcl {
		
		/**
		 * Wraps panel in a new BlockerView on every call.
		 */
		public static BlockerView blocker( JComponent panel )
		{
			return new BlockerView( panel );
		}
		
		/** @deprecated see {@link LAF.Area} */
		public static JScrollPane sPane(Component c) {
			return LAF.Area.sPane(c);
		}

		/** @deprecated see {@link LAF.Area} */
		public static JScrollPane sPane(Component c, int vsbPolicy, int hsbPolicy) {
			return LAF.Area.sPane( c, vsbPolicy, hsbPolicy );
		}

		
		public static JComboBox combo() {
			return new JComboBox<Object>();
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })//TODO: Convert to generics
		public static JComboBox combo(Vector v) {
			return new JComboBox(v);
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })//TODO: Convert to generics
		public static JComboBox combo(Object[] o) {
			return new JComboBox(o);
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public static JComboBox comboTeam() {
			// Holds every entry of Team.TEAMS in ID order, so the selected index equals the team
			// ID; the renderer adds each team's colour swatch.
			JComboBox comboBox = Spcl.combo(Team.TEAMS);
			comboBox.setRenderer( new Team.TeamListCellRenderer() );
			return comboBox;
		}
		
		public static JComboBox comboAlign() {
			// Alignment names as plain strings; the selected index is the position in
			// Team.ALIGNMENT.
			return Spcl.combo( Team.ALIGNMENT );
		}
		
		/**
		 * vertical true puts c1 above c2, false puts them side by side. With continuous layout
		 * off, the panes are resized when the divider is released rather than while it is dragged;
		 * the one-touch arrows let the user collapse either side.
		 */
		public static JSplitPane split( boolean vertical, Component c1, Component c2 )
		{
			int align = vertical ? JSplitPane.VERTICAL_SPLIT: JSplitPane.HORIZONTAL_SPLIT;
			JSplitPane pane = new JSplitPane( align, c1, c2 );
			pane.setContinuousLayout( false );
			pane.setOneTouchExpandable( true );
			return pane;
		}
		
		public static JSlider slider() {
			// New slider with JSlider's default 0 to 100 range, not opaque, that listens to the
			// wheel over itself.
			JSlider slider = new JSlider();
			slider.setOpaque(false);
			useMouseWheelOnSlider(slider, slider);
			return slider;
		}
		
		/**
		 * Each wheel event moves the slider by one: rotation toward the user (positive) lowers the
		 * value, and any other rotation, including zero, raises it. JSlider keeps the value
		 * between its minimum and maximum, so scrolling past an end has no effect. comp may be a
		 * container around the slider, so wheel events over it also move the slider.
		 */
		public static void useMouseWheelOnSlider(JComponent comp, final JSlider slide) {
			comp.addMouseWheelListener(new MouseWheelListener() {
				
				@Override
				public void mouseWheelMoved(MouseWheelEvent event) {
					if(event.getWheelRotation() > 0)
					{
						int val = slide.getValue() - 1;
						slide.setValue(val);
					}
					else
					{
						int val = slide.getValue() + 1;
						slide.setValue(val);
					}
				}
			});
		}

		/**
		 * Title panel with the title in the common font at size 10 and the given foreground and
		 * background colours.
		 */
		public static SimpleTitlePanel areaTitled(final String title, final Component content, final Color titleFg, final Color titleBg) {
			SimpleTitlePanel ret = new SimpleTitlePanel(title, content);
			ret.setFont(D20LF.F.common(10));
			ret.setForeground( titleFg );
			ret.setBackground( titleBg );
			return ret;
		}

		/**
		 * Title label at the top, left-aligned, with the content filling the rest; a null titleBg
		 * gives a clear panel, otherwise a panel filled with that colour.
		 */
		public static JPanel areaTitledNoBorder( final String title, final Component content, final Color titleFg, final Color titleBg ) {
			JLabel label = L.labelCommon( title, SwingConstants.LEFT, 10 );
			label.setForeground( titleFg );
			JPanel ret = titleBg != null ? LAF.Area.color( titleBg ) : PanelFactory.newClearPanel();
			ret.add( label, BorderLayout.NORTH );
			ret.add( content, BorderLayout.CENTER );
			return ret;
		}
		
		public static JTabbedPane tabs(){
			JTabbedPane ret = new JTabbedPane();
			
			return ret;
		}
		
		public static JList list() {
			return list( null );
		}

		/**
		 * Null elements give an empty list; either way the list gets the common font at 12 and is
		 * not opaque.
		 */
		public static JList list( Object[] elements ) {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })//TODO: Convert to generics
			JList list = null != elements ? new JList( elements ) : new JList();
			list.setFont(F.common(12));
			list.setOpaque(false);
			
			return list;
		}
		
	}
	
	public static class Brdr {
		
		public static Border common() {
			return common( C.border() );
		}
		
		public static Border common( Color color ) {
			return BorderFactory.createLineBorder( color, 1 );
		}
		
		public static Border commonSubtle() {
			return BorderFactory.createLineBorder( C.borderSubtle(), 1 );
		}
		
		public static Border area() {
			// Padding of 8 on every side; decisionPad uses 10.
			return padded( 8 );
		}
		
		public static Border titled( String title ) {
			return titled( title, C.border() );
		}
		
		public static Border titled( String title, Color titleColor ) {
			// The colour is used both for the 1-pixel line and for the centred title text, which
			// is drawn in the header font at size 14.
			return BorderFactory.createTitledBorder( common( titleColor ),  title, TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, F.menu( 14 ), titleColor );
		}
		
		public static Border padded( int top, int left, int bottom, int right )
		{
			return BorderFactory.createEmptyBorder( top, left, bottom, right );
		}
		
		public static Border padded( int paddingPixels )
		{
			return BorderFactory.createEmptyBorder( paddingPixels, paddingPixels, paddingPixels, paddingPixels );
		}
		
		public static Border bevelDn()
		{
			return BorderFactory.createLoweredBevelBorder();
		}
		
		public static Border decisionPad()
		{
			return padded( 10 );
		}

		public static Border popup()
		{
			// popup and reticle build the same frame: a raised bevel outside and a lowered bevel
			// inside.
			return BorderFactory.createCompoundBorder( BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder() );
		}

		public static Border reticle()
		{
			return BorderFactory.createCompoundBorder( BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder() );
		}
		
		public static Border tabContent()
		{
			return BorderFactory.createLoweredBevelBorder();
		}
		
		public static Border outline() {
			return BorderFactory.createLineBorder( Color.BLACK );
		}

		public static Border outlinePadded(int buffer) {
			return outlinePadded( buffer, Color.BLACK );
		}
		
		/**
		 * Line outside, padding inside, so the content sits buffer pixels in from the line.
		 */
		public static Border outlinePadded(int buffer, Color outline) {
			return BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( outline ), padded( buffer ) );
		}
		
		public static Border outlineAlpha()
		{
			// Black at alpha 100 of 255.
			return BorderFactory.createLineBorder( new Color( 0, 0, 0, 100 ) );
		}
		
		/**
		 * Wraps content in a clear panel that carries the border, leaving content's own border
		 * unchanged.
		 */
		public static JPanel any( Component content, Border border ) {
			JPanel wrapper = PanelFactory.newClearPanel();
			wrapper.add( content, BorderLayout.CENTER );
			wrapper.setBorder( border );
			return wrapper;
		}
		
	}
	
	public static class Tbl {

		public static MultiSortTable common()
		{
			return LAF.Table.common();
		}
		
		public static DefaultCellEditor editorCombo(Object[] options)
		{
			// Table cell editor whose combo box offers the given options, built through
			// Spcl.combo.
			return new DefaultCellEditor(Spcl.combo(options));
		}

	}
	
	public static class Bttn {
		
		/**
		 * Removes the focus ring, border and fill, so only the text or icon shows.
		 */
		public static void strip( AbstractButton button ) {
			button.setFocusPainted( false );
			button.setBorder( null );
			button.setBorderPainted( false );
			button.setContentAreaFilled( false );
		}

		public static JButton common(Icon i, ActionListener a)
		{
			JButton b = new JButton(i);
			mold( b );			
			// The margin is set after mold, replacing its 1,2,1,2 insets with zero; putting this
			// line first would let mold's margin win.
			b.setMargin( new Insets( 0, 0, 0, 0 ) );
			b.addActionListener(a);
			return b;
		}

		/**
		 * Plain-font radio button at size 12 with no fill; unlike check boxes it does not go
		 * through mold.
		 */
		public static JRadioButton radio( String text )
		{
			JRadioButton ret = new JRadioButton( text );
			
			ret.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			ret.setFont( F.common( 12 ) );
			ret.setContentAreaFilled( false );
			
			return ret;
		}

		public static JRadioButton radio( Action a )
		{
			return radio( a, 12 );
		}
		
		
		public static JRadioButton radio( Action a, int fontSize )
		{
			JRadioButton ret = new JRadioButton( a );
			
			ret.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			ret.setContentAreaFilled( false );
			ret.setFont( F.common( fontSize ) );
			
			return ret;
		}
		
		public static JCheckBox check( String text )
		{
			JCheckBox ret = new JCheckBox( text );
			
			ret.setOpaque( false );
			mold( ret );
			// mold has just applied a bold size-12 font, and this replaces it with plain 14;
			// swapping the two lines would leave bold 12.
			ret.setFont(F.common(14));
			skinCheckBox( ret );
			
			return ret;
		}
		
		public static JCheckBox check( Action a )
		{
			JCheckBox ret = new JCheckBox( a );

			ret.setOpaque( false );
			mold( ret );
			ret.setFont(F.common(14));
			skinCheckBox( ret );
			
			return ret;
		}
		
		/**
		 * Only sets a hand cursor, which mold has already set for the two callers above; returns
		 * the box for chaining.
		 */
		public static JCheckBox skinCheckBox( final JCheckBox box )
		{
			box.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			return box;
		}

		/**
		 * Shared button styling: common font in bold at 12, fixed foreground and background
		 * colours, hand cursor and small margins.
		 */
		public static void mold(AbstractButton button) {
			button.setFont( F.common( Font.BOLD, 12 ) );
			button.setForeground(C.buttonFG());
			button.setBackground(C.buttonBG());
			button.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			button.setMargin( new Insets( 1, 2, 1, 2 ) );
		}

		/**
		 * JButton(Action) takes its text from the action, so clearing the text leaves an icon-only
		 * button; the action's small icon is then applied if present, and the preferred size is
		 * fixed.
		 */
		public static JButton placeholder( Action a, Dimension size )
		{
			JButton ret = new JButton( a );
			D20LF.Bttn.mold( ret );
			ret.setText( null );
			Icon icon = (Icon)a.getValue( Action.SMALL_ICON );
			if ( icon != null ) {
				ret.setIcon( icon );
			}
			ret.setPreferredSize( size );
			return ret;
		}

		/**
		 * A label made to act as a button, showing the cached 24-pixel image; the adapter is built
		 * from the label and listener and is not stored here.
		 */
		public static JLabel miniRoller_20( final ActionListener actionListener )
		{
			final JLabel button = new JLabel(new ImageIcon(D20LF.Icn.d20x24()));
			button.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
			new ButtonMimicAdapter( button, actionListener );
			return button;
		}
		
	}
	
	public static class T {

		public static JLabel labelCommon(String text)
		{
			return L.label(text, SwingConstants.CENTER, F.common(10));
		}
		
		public static JLabel labelCommon(String text, int fontSize)
		{
			return L.label(text, SwingConstants.CENTER, F.common(fontSize));
		}
		
		/**
		 * createCompoundBorder takes the outside border first, so the black outline is outermost
		 * and the 2-pixel left and right padding sits inside it, between the line and the text,
		 * whatever the variable names say.
		 */
		private static void applyFieldBorder( JTextField box ) {
			final Border interior = Brdr.outline();
			final Border exterior = Brdr.padded( 0, 2, 0, 2 );
			final Border compound = BorderFactory.createCompoundBorder( interior, exterior );
			box.setBorder( compound );			
		}
		
		/**
		 * Password field that selects all its text whenever it gains focus, so typing replaces the
		 * previous entry.
		 */
		public static JPasswordField pass( final String text, final int size )
		{
			final JPasswordField box = new JPasswordField( text );
			box.setFont( F.common( size ) );
			applyFieldBorder( box );
			
			box.addFocusListener( new FocusAdapter() {
				
				@Override
				public void focusGained( FocusEvent event ) {
					box.selectAll();
				}
				
			});
			
			return box;
		}
		
		/**
		 * Without an explicit limit the field is capped at 3 characters.
		 */
		public static JTextField field( String startingText, int size )
		{
			return T.field( startingText, new PlainDocument(), size, 3 );
		}
		
		public static JTextField field( String startingText, int size, int maxChars )
		{
			return T.field( startingText, new PlainDocument(), size, maxChars );
		}

		/**
		 * Every field variant ends here: a FocusTextField over doc with maxChars passed to it, the
		 * common font at size, and the outlined border.
		 */
		public static JTextField field( String startingText, Document doc, int size, int maxChars )
		{
			JTextField box = new FocusTextField( doc, startingText, maxChars );
			box.setFont( F.common( size ) );

			applyFieldBorder( box );	
			
			return box;
		}

		/**
		 * The numeric fields differ only in NumericDocument's second argument, true here and false
		 * in the non-negative forms. They keep the 3-character default unless cols is given, and
		 * then cols becomes the character limit.
		 */
		public static JTextField fieldAnyInt( String startingText, int fontSize )
		{
			return field( startingText, new NumericDocument( 100, true, false ), fontSize, 3 );
		}
		
		public static JTextField fieldNonNegInt( String startingText, int fontSize )
		{
			return field( startingText, new NumericDocument( 100, false, false ), fontSize, 3 );
		}

		public static JTextField fieldNonNegInt( String startingText, int fontSize, int cols )
		{
			return field( startingText, new NumericDocument( 100, false, false ), fontSize, cols );
		}
		
		/**
		 * Transparent text area that wraps at word boundaries, for multi-line text.
		 */
		public static JTextArea info( String content, int size )
		{
			JTextArea text = new JTextArea( content );
			return configureArea( text, size );
		}
		
		private static JTextArea configureArea( JTextArea text, int size )
		{
			text.setOpaque( false );
			text.setFont( F.common( size ) );
			text.setWrapStyleWord( true );
			text.setLineWrap( true );

			return text;
		}

		/**
		 * Integer field showing "0" at size 16, two columns wide, right-aligned and still limited
		 * to 3 characters.
		 */
		public static JTextField tumbler()
		{
			JTextField field = D20LF.T.fieldAnyInt( "0", 16 );
			field.setColumns( 2 );
			field.setHorizontalAlignment( SwingConstants.RIGHT );
			return field;
		}
		
	}
	
	public static class L {
		
		/**
		 * Font size used by the labelCommon forms that take no size.
		 */
		public static final int ffCOMMON = 14;

		public static JLabel label(String text, int align, Font f) {
			JLabel label = new JLabel(text, align);
			label.setFont(f);
			return label;
		}
		
		/**
		 * columns is passed on as the character limit, not as a column count; the font size is 15.
		 */
		public static JTextField creatureEditField( String startingText, int columns )
		{
			return T.field( startingText, 15, columns );
		}
		
		public static JLabel labelCommon(String text) {
			return label(text, SwingConstants.CENTER, F.common(ffCOMMON));
		}

		public static JLabel labelCommon_Left( String text ) {
			return label( text, SwingConstants.LEFT, F.common( ffCOMMON ) );
		}

		public static JLabel labelCommon(String text, int size) {
			return labelCommon(text, SwingConstants.CENTER, size);
		}
		
		public static JLabel labelCommonRight(String text) {
			return label(text, SwingConstants.RIGHT, F.common( ffCOMMON ) );
		}

		public static JLabel labelCommon(String text, int align, int size) {
			return label(text, align, F.common(size));
		}
		
		/**
		 * Strike out a text
		 */
		public static D20StrikeLabel labelStrike( String text, int align, int fontSize ){
			D20StrikeLabel label = new D20StrikeLabel(text,align);
			label.setFont(F.common(fontSize));
			return label;
		}
		
		public static JLabel labelDecision( String text )
		{
			return label( text, SwingConstants.CENTER, F.decision() );
		}

		public static JLabel labelDecisionSmall( String text )
		{
			return label( text, SwingConstants.CENTER, F.decisionSmall() );
		}
		
		public static JLabel labelReticle( String text )
		{
			JLabel ret = label( text, SwingConstants.CENTER, F.common( 12 ) );
			ret.setForeground( C.Map.reticleText() );
			return ret;
		}
		
		public static JLabel shadedBox_Default( String text ) {
			return shadedBox( text, Color.WHITE, Color.BLACK );
		}
		
		/**
		 * Opaque so the background colour is actually painted, with 3 pixels of padding left and
		 * right.
		 */
		public static JLabel shadedBox( String text, Color fg, Color bg )
		{
			JLabel ret = labelCommon( text, 14 );
			ret.setOpaque( true );
			ret.setForeground( fg );
			ret.setBackground( bg );
			ret.setBorder( BorderFactory.createEmptyBorder( 0, 3, 0, 3 ) );
			return ret;
		}
		
		public static JLabel shadedBox_MediumDark( String text ) {
			return shadedBox( text, Color.WHITE, Color.GRAY );
		}
		
		/**
		 * Shows "Version " followed by the VERSION constant in the light grey from C.onBlack.
		 */
		public static JLabel version()
		{
			JLabel ret = labelCommon( "Version " + D20.VERSION );
			ret.setFont( F.common( 14 ) );
			ret.setForeground( C.onBlack() );
			return ret;
		}

		/**
		 * Uses the icon IconFactory builds from img at size, with the label passed as its
		 * component.
		 */
		public static JLabel creature( final Image img, final Dimension size ) {
			final JLabel label = new JLabel();
			final ImageIcon mofified = IconFactory.newImageIcon( img, size, label );
			label.setIcon( mofified );
			
			return label;
		}
		
		/**
		 * Swatch filled with the team colour; a teamID outside TEAMS throws, as in Team.color.
		 */
		public static JLabel team( final byte teamID, final Dimension size ) {
			final JLabel label = new JLabel();
			final Image image = JAdvImageFactory.newFilled(size.width, size.height, Team.color( teamID ) );
			final ImageIcon icon = new ImageIcon(image);
			label.setIcon( icon );
			
			return label;
		}
		
		/**
		 * White text on grey, opaque, font 12, with 2 pixels of top padding; the other overload
		 * changes only the background.
		 */
		public static JLabel header( final String text )
		{
			final JLabel label = new JLabel( text, SwingConstants.CENTER );
			label.setBackground( Color.GRAY );
			label.setForeground( Color.WHITE );
			label.setOpaque( true );
			label.setFont( F.common( 12 ) );
			label.setBorder( D20LF.Brdr.padded( 2, 0, 0, 0 ) );
			return label;
		}
		
		public static JLabel header( final String text, final Color bg )
		{
			final JLabel label = new JLabel( text, SwingConstants.CENTER );
			label.setBackground( bg );
			label.setForeground( Color.WHITE );
			label.setOpaque( true );
			label.setFont( F.common( 12 ) );
			label.setBorder( D20LF.Brdr.padded( 2, 0, 0, 0 ) );
			return label;
		}
		
	}

	public static class F {
		
		/**
		 * Graphics of a 1x1 image, used only to get FontMetrics without a visible component.
		 */
		private static final java.awt.Graphics measureGraphics = JAdvImageFactory.newImageARGB(1, 1).getGraphics();
		
		private static final String COMMON_FONT_FILE = "common.ttf"; //$NON-NLS-1$
		private static final String HEADER_FONT_FILE = "header.ttf"; //$NON-NLS-1$
		
		// Font Cache
		private static java.util.Map<String, java.util.Map<Float ,Font>> fontCache = new HashMap<>();
		
		/**
		 * On failure it falls back to the logical "Dialog" font with the size truncated to int
		 * (12.5 becomes 12). loadFont stores that fallback like a real font, so the file is not
		 * retried for that size.
		 */
		private static Font loadFontFile( final File fontFile, float fontSize ) {
			try {
				return Font.createFont( Font.TRUETYPE_FONT, fontFile ).deriveFont( fontSize );
			} catch ( Exception exc ) {
				LoggingManager.severe( D20LF.class, "Failed to load font", exc ); //$NON-NLS-1$
				return new Font( "Dialog", Font.PLAIN, (int)fontSize ); //$NON-NLS-1$
			}		
		}
		
		/**
		 * Pixel width of text and line height of font, measured on the off-screen graphics.
		 */
		public static Dimension determineSize( final String text, final Font font )
		{
			final FontMetrics metrics = measureGraphics.getFontMetrics( font );

			return new Dimension( metrics.stringWidth(text), metrics.getHeight() );
		}
		
		/**
		 * deriveFont(int) sets the style outright, so goBold on a bold italic font yields bold
		 * only; goItalic, goPlain and goStyle work the same way.
		 */
		public static <J extends JComponent> J goBold( final J component )
		{
			final Font font = component.getFont();
			
			final Font derived = font.deriveFont( Font.BOLD );
			component.setFont( derived );
			
			return component;
		}
		
		public static <C extends JComponent> C goItalic( final C component )
		{
			final Font font = component.getFont();
			
			final Font derived = font.deriveFont( Font.ITALIC );
			component.setFont( derived );
			
			return component;
		}
		
		public static <C extends JComponent> C goPlain( final C component )
		{
			final Font font = component.getFont();
			
			final Font derived = font.deriveFont( Font.PLAIN );
			component.setFont( derived );
			
			return component;
		}
		
		public static JComponent goStyle( final JComponent jcomponent, final int style )
		{
			final Font font = jcomponent.getFont();
			
			final Font derived = font.deriveFont( style );
			jcomponent.setFont( derived );
			
			return jcomponent;
		}
		
		/**
		 * getSize returns whole points, so a fractional size is truncated first: a 12.5 font
		 * reduced by 2 becomes 10, and increase turns 12.5 plus 2 into 14.
		 */
		public static <J extends JComponent> J reduce( final J jcomponent, final float size )
		{
			final Font old = jcomponent.getFont();
			final Font future = old.deriveFont( old.getSize() - size );
			jcomponent.setFont( future );
			return jcomponent;
		}
		
		public static <J extends JComponent> J increase( final J jcomponent, final float size )
		{
			final Font old = jcomponent.getFont();
			final Font future = old.deriveFont( old.getSize() + size );
			jcomponent.setFont( future );
			return jcomponent;
		}
		
		/**
		 * Reached only when loadFont throws, and logged at debug level.
		 */
		private static Font backupCommonFont(float size)
		{
			// Fallback when the common font can't be loaded
			LoggingManager.debug(D20LF.class, "Using backup common font"); //$NON-NLS-1$
			return new Font("Arial",Font.PLAIN, (int) size); //$NON-NLS-1$
		}
		
		/**
		 * Returns the cached common font at size; if loading throws, the backup font is returned
		 * instead and is not cached.
		 */
		public static Font common( float size ) {
			try {
				return loadFont( COMMON_FONT_FILE, size );
			} catch ( Exception exc ) {
				return backupCommonFont(size);
			}
		}
		
		public static Font common( int style, float size )
		{
			// deriveFont(style, size) creates a new Font on each call, so only the plain base font
			// is cached, not the styled variant.
			return common( size ).deriveFont( style, size );
		}
		
		/**
		 * Two-level cache: file name first, then size as a boxed Float, so 12 and 12.0f share an
		 * entry while 12.5 gets its own. A miss loads res/font/ plus the file name at that size
		 * and stores the result. Entries are never removed, so every distinct size requested stays
		 * in memory.
		 */
		private static Font loadFont( final String fileName, float fontSize )
		{
			java.util.Map<Float ,Font> byFilePath = fontCache.get( fileName );
			if ( null == byFilePath ) {
				byFilePath = new HashMap<>();
				fontCache.put( fileName, byFilePath );
			}	
			
			final Float boxedSize = new Float( fontSize );
			
			Font f = byFilePath.get( boxedSize );
			if ( null == f ) {
				LoggingManager.info( F.class, "Loading font " + fileName + " at size " + fontSize ); //$NON-NLS-1$ //$NON-NLS-2$
				f = loadFontFile( new File("res/font/" + fileName), fontSize); //$NON-NLS-1$
				byFilePath.put( boxedSize, f );
			}

			return f;
		}
		
		public static Font menu( float size )
		{
			// Header font through the same cache, without the catch that common adds.
			return loadFont( HEADER_FONT_FILE, size );
		}

		public static Font chat()
		{
			return common( 14 );
		}

		public static Font reticle( int size )
		{
			return common( size );
		}

		public static int getReticleMinSize()
		{
			return 20;
		}

		public static Font effect()
		{
			return common( 10 );
		}

		public static Font attack()
		{
			return common( 10 );
		}

		public static Font splash()
		{
			return common( 16 ).deriveFont( Font.BOLD );
		}

		public static Font decision()
		{
			return common( Font.BOLD, 12 );
		}

		public static Font decisionSmall()
		{
			return common( Font.BOLD, 10 );
		}

	}

	public static class C {
		
		/**
		 * Turns the hue half-way round and inverts saturation and brightness. Mid grey
		 * (128,128,128) has no saturation and brightness near 0.5, so it becomes a fully saturated
		 * cyan of about half brightness, close to (0,127,127). Any colour at full brightness, such
		 * as pure red, becomes black, and any exception also returns black.
		 */
		public static Color getContrastingColor(Color color) {
			
			Color ret = Color.black;
			try {
				
				// Shift the hue and invert saturation and brightness
				int red = color.getRed();
				int green = color.getGreen();
				int blue = color.getBlue();
				float[] hsbVals = new float[3];
				java.awt.Color.RGBtoHSB(red , green, blue, hsbVals);
				int crint = java.awt.Color.HSBtoRGB((hsbVals[0]+0.5f) % 1.0f,
						(float)(1.0-hsbVals[1]), (float)(1.0-hsbVals[2]));

				ret = new Color(crint);
			} catch (Exception e) {
				// Fall back to black
				LoggingManager.warn(D20LF.class, "Error getting contrasting color." + e);
			}
			
			return ret;
		}
		
		/**
		 * Six lower-case hex digits without "#": the hostile team colour (255, 204, 0) gives
		 * "ffcc00".
		 */
		public static String toRGB(final Color color) {
			return C.toRGB(color.getRed()) + C.toRGB(color.getGreen()) + C.toRGB(color.getBlue());
		}

		/**
		 * Two hex digits for 0 to 255: 0 gives "00", 10 gives "0a" and 255 gives "ff".
		 */
		public static String toRGB(final int c) {
			if (c == 0) {
				return "00";
			}

			StringBuffer sb = new StringBuffer(Integer.toString(c, 16));
			if (c < 16) {
				sb.insert(0, '0');
			}
			return sb.toString();
		}
		
		/**
		 * Keeps the RGB and replaces alpha with a, from 0 (transparent) to 255 (opaque); Color's
		 * constructor throws IllegalArgumentException outside 0 to 255.
		 */
		public static Color withAlpha( final Color c, final int a )
		{
			return new Color( c.getRed(), c.getGreen(), c.getBlue(), a );
		}
		
		public static Color withoutAlpha( final Color c )
		{
			return new Color( c.getRed(), c.getGreen(), c.getBlue(), 255 );
		}
		
		public static String toHTML( final Color c )
		{
			return "#" + toRGB( c );  //$NON-NLS-1$
		}
		
		/**
		 * The palette methods that build a Color from RGB values return a new instance on each
		 * call.
		 */
		public static Color buttonBG() { return new Color(160, 164, 200); }
		public static Color buttonFG() { return Color.black; }
		
		public static Color border() { return Color.BLACK; }
		public static Color borderSubtle() { return Color.LIGHT_GRAY; }
		
		public static Color background() { return new Color(211, 213, 237); }
		public static Color area() { return new Color(244, 243, 244); }
		public static Color paper() { return new Color(230, 221, 190); }
		
		public static Color selectedFG() { return Color.black; }
		public static Color selectedBG() { return new Color(189, 207, 231); }
		public static Color flashBG() { return Color.BLUE; }
		public static Color flashFG() { return Color.WHITE; }
		
		public static Color onBlack() { return Color.LIGHT_GRAY; }
		
		public static class Main {
			public static Color consoleBG() { return Color.DARK_GRAY; }
		}
		
		public static class Creature {
			public static Color defaultTeam() { return Color.GRAY; }
			public static Color selected() { return Color.YELLOW; }
			public static Color concealed() { return new Color(0,0,0,100); }
			public static Color damaged() { return new Color(250,0,0,115); }
			public static Color dying() { return new Color(0,0,0,100); }
			public static Color dead() { return new Color(0,0,0,175); }
		}
		
		public static class CreatureID {
			public static Color fg() { return Color.WHITE; }
			public static Color bg() { return new Color(0, 0, 0, 130); }
		}
		
		public static class Effect {
			
			public static Color effectBG( GenericEffectModel effect ) {
				return Color.ORANGE;
			}
			
		}
		
		public static class Init {
			public static Color activeBG() { return Color.GRAY; }
			public static Color passiveBG() { return Color.GRAY; }
		}
		
		public static class Tint {

			public static final Color TAN = new Color( 253, 244, 209 );
			
			/**
			 * All four tint levels return black at alpha 0xBF, 191 of 255, so they look the same.
			 */
			public static Color dark() { return C.withAlpha( Color.BLACK, 0xBF ); }
			public static Color med() { return C.withAlpha( Color.BLACK, 0xBF ); }
			public static Color light() { return C.withAlpha( Color.BLACK, 0xBF ); }
			public static Color lighter() { return C.withAlpha( Color.BLACK, 0xBF ); }
			
			/**
			 * Tan at alpha 0xE5, 229 of 255.
			 */
			public static Color gumpBG() { return C.withAlpha( TAN, 0xE5 ); }
			public static Color overlayFG() { return Color.LIGHT_GRAY; }
			public static Color overlayBG() { return med(); }
			
			@Deprecated
			public static Color gumpCardBG() { return gumpBG(); }
		}
		
		public static class Map {
			public static Color backdrop() { return new Color(20, 20, 20); }
			public static final Color outOfBounds = new Color(25, 20, 25);
			public static Color border = Color.BLACK;
			public static Color grid() { return new Color(213, 209, 201, 127); }
			public static Color recticle() { return Color.RED; }
			public static Color reticleAlpha() { return new Color(0,0,0,111); }
		
			public static Color fow() { return new Color(0,0,0,50); }
			
			public static Color reticleText() { return new Color(242, 242, 242); }
			public static Color reticleLight() { return Color.GRAY; }
			public static Color reticleDark() { return Color.DARK_GRAY; }
			public static Color guide() { return new Color(0, 0, 255, 100); }
			public static Color currentHalo() { return new Color(255, 255, 64, 120); }
			public static Color drawGuide() { return new Color(223,10,10,220); }
			public static Color cursorTarget() { return new Color( 255, 255, 255, 150 ); }
			
			public static Color invisible() { return new Color(20, 255, 20, 50); }
		}
		
		public static class Decision {
			public static Color whiteTint() { return new Color( 220, 220, 220, 160 ); }
		}
		
	}
	
	public static class Pnl
	{
		
		/**
		 * Wraps c in a SlidingPanel that steps by one eighth of c's preferred width, at least 1: a
		 * width of 400 gives 50, and 5 gives 1. The width is read once here, so later size changes
		 * of c do not change the step.
		 */
		public static SlidingPanel adjustable( final Component c, final SlidingPanel.Buttonz buttonz )
		{
			final SlidingPanel panel = new SlidingPanel( c, buttonz );
			panel.setOpaque( false );
			final Dimension preferredSize = c.getPreferredSize();
			final int delta = Math.max( 1, preferredSize.width / 8 );
			panel.setDeltaX( delta );
			
			return panel;
		}
		
		public static SlidingPanel adjustable( final Component c )
		{
			return adjustable( c, null );
		}
		
		/**
		 * Wraps content and fixes width or height only where its preferred size is smaller than
		 * minimumSize: a 150x120 content with a 200x100 minimum gets width 200 and keeps its own
		 * height.
		 */
		public static JComponent expander( JComponent content, Dimension minimumSize )
		{
			Dimension intrinsic = content.getPreferredSize();
			JPanel box = PanelFactory.newClearPanel();
			box.add( content, BorderLayout.CENTER );
			if ( intrinsic.width < minimumSize.width ) PanelFactory.fixWidth( box, minimumSize.width );
			if ( intrinsic.height < minimumSize.height ) PanelFactory.fixHeight( box, minimumSize.height );
			return box;
		}
		
		/**
		 * Buttons run left to right on the east side with spacer pixels only between neighbours,
		 * none before the first or after the last; content takes the remaining space.
		 */
		public static JComponent stackRight( JComponent content, JComponent[] buttons, int spacer )
		{
			Box B = Box.createHorizontalBox();
			for ( int i = 0; i < buttons.length; i++ ) {
				if (i != 0) B.add(Box.createHorizontalStrut(spacer));
				B.add( buttons[i] );
			}
			
			JPanel P = PanelFactory.newClearPanel();
			P.add( content, BorderLayout.CENTER );
			P.add( B, BorderLayout.EAST );
			return P;
		}
		
		/**
		 * Label on the west with a 2-pixel gap, content filling the rest.
		 */
		public static JComponent labeled( JComponent label, JComponent content )
		{
			JPanel box = PanelFactory.newClearPanel( new BorderLayout( 2, 0 ) );
			box.add( label, BorderLayout.WEST );
			box.add( content, BorderLayout.CENTER );
			return box;
		}
		
		public static JComponent labeled( String label, JComponent content )
		{
			return labeled( D20LF.L.labelCommonRight( label ), content );
		}
		
		/**
		 * One right-aligned label per string, in the same order.
		 */
		public static JLabel[] labels( final String[] text )
		{
			final JLabel[] labels = new JLabel[text.length];
			for ( int i = 0; i < labels.length; i++ ) {
				labels[i] = L.labelCommonRight( text[i] );
			}
			
			return labels;
		}
		
		public static JComponent labeled( String[] labels, JComponent[] content )
		{
			// Default spacing of 4 pixels; labels and content are handed to LabeledPanel and
			// paired by index.
			return labeled( labels, content, 4 );
		}
		
		public static JComponent labeled( String[] labels, JComponent[] content, int spacer )
		{
			return labeled( labels( labels ), content, spacer );
		}
		
		public static JComponent labeled( JComponent[] labels, JComponent[] content )
		{
			return labeled( labels, content, 4 );
		}
		
		public static LabeledPanel labeled( JComponent[] labels, JComponent[] content, int spacing )
		{
			return new LabeledPanel( labels, content, spacing );
		}
		
		public static class Decision
		{
			public static JComponent expanderSmall( JComponent content )
			{
				// Expands small content to at least 200x100.
				return D20LF.Pnl.expander( content, new Dimension( 200, 100 ) );
			}
		}
		
	}
	
	/**
	 * Relative resource paths built by concatenation, each ending in "/" so a file name can be
	 * appended: img() is "res/img/" and skin() is "res/img/skin/", while licenses sits outside
	 * res.
	 */
	public static class Pth
	{

		public static String res()
		{
			return "res/";
		}

		public static String img()
		{
			return res() + "img/";
		}

		public static String skin()
		{
			return img() + "skin/";
		}

		public static String licenses()
		{
			return "licenses/";
		}

	}
	
	public static class Chat
	{
		
		/**
		 * Chat prefix that starts with a space: the name "Guard" gives " *GM Guard>> ".
		 */
		public static final String DM( final String name )
		{
			return " *GM "+name+">> ";
		}
		
	}

	/**
	 * Routes an action event from any source to button.doClick, which performs a programmatic
	 * press and release so that the button's own listeners fire. actionPerformed is final, so
	 * subclasses cannot change this.
	 */
	public static class ButtonPresserAction implements ActionListener {
		
		private final AbstractButton button;
		
		public ButtonPresserAction( final AbstractButton button )
		{
			this.button = button;
		}

		@Override
		public final void actionPerformed( final ActionEvent event )
		{
			button.doClick();
		}
		
	}

}
