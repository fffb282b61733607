/*
 * Builds a small vertical pair of arrow buttons that report a fixed step to listeners: the up
 * button sends +delta and the down button sends -delta through notifyListeners. In touch mode the
 * arrows are triangle icons drawn at runtime by newPolygonIcon and newFlippedIcon; otherwise they
 * are named PNGs loaded through LAF.Button.png. The constructor stores the step and the listener
 * before buildContent, since the button actions read both when clicked. doClickUp and doClickDown
 * drive the same path from code.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class D20Tumbler extends JComponent {
   private JButton _tumbleUp;
   private JButton _tumbleDn;
   /**
    * Step sent on each click; the down action negates it, so a delta of 1 yields +1 and -1.
    */
   private final int _delta;
   /**
    * Raw list holding only the constructor's listener; notifyListeners casts each entry back to
    * D20TumblerListener.
    */
   private final ArrayList _listeners;
   /**
    * Pixel size of the generated touch-mode arrow images, set to 14 wide by 12 high in the static
    * block.
    */
   private static final Dimension ARROW_SIZE;

   public D20Tumbler( int delta, D20TumblerListener dtl ) {
      this._delta = delta;
      this._listeners = new ArrayList();
      this._listeners.add( dtl );
      this.buildContent();
   }

   /**
    * Fills the polygon anti-aliased onto a transparent ARGB image of the given size. Null or fewer
    * than three points throws IllegalArgumentException, since no area could be filled.
    */
   public static ImageIcon newPolygonIcon( Dimension dim, Point[] points, Color color ) {
      if( points != null && points.length >= 3 ) {
         BufferedImage image = JAdvImageFactory.newImageARGB( dim.width, dim.height );
         Graphics2D g = (Graphics2D)image.getGraphics();
         g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
         g.setColor( color );
         int pointCount = points.length;
         int[] pointsX = new int[pointCount];
         int[] pointsY = new int[pointCount];

         for( int i = 0; i < pointCount; ++i ) {
            pointsX[i] = points[i].x;
            pointsY[i] = points[i].y;
         }

         Polygon shape = new Polygon( pointsX, pointsY, pointCount );
         g.fill( shape );
         return new ImageIcon( image );
      } else {
         throw new IllegalArgumentException( "Polygon must have at least 3 points" );
      }
   }

   public static ImageIcon newTriangleIcon_N( Dimension dim, Color color ) {
      // Apex at top centre, base along the bottom row; with ARROW_SIZE the points are (7,0),
      // (13,11) and (0,11).
      int lowY = dim.height - 1;
      Point[] points = new Point[]{ new Point( dim.width / 2, 0 ), new Point( dim.width - 1, lowY ), new Point( 0, lowY ) };
      return newPolygonIcon( dim, points, color );
   }

   public static ImageIcon newTriangleIcon_S( Dimension dim, Color color ) {
      // The down arrow is the up triangle mirrored top to bottom, so both arrows share one shape.
      ImageIcon base = newTriangleIcon_N( dim, color );
      return newFlippedIcon( base );
   }

   public static ImageIcon newFlippedIcon( ImageIcon base ) {
      Dimension dim = new Dimension( base.getIconWidth(), base.getIconHeight() );
      BufferedImage image = JAdvImageFactory.newImageARGB( dim.width, dim.height );
      Graphics2D g = (Graphics2D)image.getGraphics();
      // Source y runs from the bottom row up to row 0 while destination y runs downward, which
      // flips the image vertically; the new JLabel only serves as the required ImageObserver.
      g.drawImage( base.getImage(), 0, 0, dim.width - 1, dim.height - 1, 0, dim.height - 1, dim.width - 1, 0, new JLabel() );
      return new ImageIcon( image );
   }

   public static JButton buildUpButton( Action action ) {
      if( AbstractApp.isTouch() )
         return LAF.Button.icon( newTriangleIcon_N( ARROW_SIZE, TabletopGumpFrame.TOUCH_HANDLE_COLOR ), action );
      else
         return LAF.Button.png( "tumblerUpArrow", action );
   }

   public static JButton buildDownButton( Action action ) {
      if( AbstractApp.isTouch() )
         return LAF.Button.icon( newTriangleIcon_S( ARROW_SIZE, TabletopGumpFrame.TOUCH_HANDLE_COLOR ), action );
      else
         return LAF.Button.png( "tumblerDownArrow", action );
   }

   protected void buildContent() {
      this._tumbleUp = buildUpButton( new TumbleUpAction() );
      this._tumbleDn = buildDownButton( new TumbleDnAction() );
      // Non-focusable buttons leave keyboard focus on whatever the user was editing when an arrow
      // is clicked.
      this._tumbleUp.setFocusable( false );
      this._tumbleDn.setFocusable( false );
      JComponent arrows = LAF.Area.clear( new GridLayout( 2, 1 ) );
      arrows.add( this._tumbleUp );
      arrows.add( this._tumbleDn );
      this.setLayout( new BorderLayout() );
      this.add( LAF.Area.Floating.vertical( arrows ) );
   }

   public void setEnabled( boolean newValue ) {
      super.setEnabled( newValue );
      // Guards calls made before buildContent creates the buttons; both are assigned together, so
      // checking one covers the other.
      if( this._tumbleUp != null ) {
         this._tumbleUp.setEnabled( newValue );
         this._tumbleDn.setEnabled( newValue );
      }

   }

   private void notifyListeners( int delta ) {
      for( Object _listener : this._listeners ) {
         D20TumblerListener element = (D20TumblerListener) _listener;
         element.recognizeTumblerDelta( delta );
      }

   }

   public void doClickUp() {
      // Fires the button's action as a user click would, so listeners receive +delta.
      this._tumbleUp.doClick();
   }

   public void doClickDown() {
      this._tumbleDn.doClick();
   }

   static {
      ARROW_SIZE = new Dimension( 14, 12 );
   }

   private class TumbleDnAction extends AbstractAction {
      public void actionPerformed( ActionEvent ae ) {
         D20Tumbler.this.notifyListeners( -D20Tumbler.this._delta );
      }
   }

   private class TumbleUpAction extends AbstractAction {
      public void actionPerformed( ActionEvent ae ) {
         D20Tumbler.this.notifyListeners( D20Tumbler.this._delta );
      }
   }
}
