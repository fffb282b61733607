/*
 * Start-menu button that paints a horizontal dark-to-light gradient behind its icon and text, and
 * overlays a rollover image while the mouse is over it. Mouser sets the hovered flag on enter,
 * clears it on exit and asks for a repaint, and paintComponent reads the flag to decide whether to
 * draw the overlay.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.mainmenu.MainMenu;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class StartMenuButton extends JButton {

	private boolean hovered = false;

	public StartMenuButton( AbstractAction action, Icon icon ){
		super( action );
		init( icon );
	}
    
    public StartMenuButton( MainMenu.DemandGumpAction action, TabletopGump gump ){
        super( action );
        init( gump.defineStartMenuIcon() );
    }
    
    public void init( Icon icon ){
        // A missing icon is replaced by a new 32 by 32 ARGB image, so the button still reserves an
        // icon area before its text.
        if( null == icon )
            icon = new ImageIcon( JAdvImageFactory.newImageARGB(32, 32) );
        
    	setIcon( icon );
    	setFont( D20LF.F.common( 16.0F ) );
    	setForeground( LAF.Menu.START_MN_TEXT );
    	setIconTextGap( 7 );
    	setHorizontalAlignment( SwingConstants.LEADING );
    	setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 4 ) );
    	setFocusPainted( false );
    	addMouseListener( new Mouser() );
    	setCursor( new Cursor( Cursor.HAND_CURSOR ) );
    }

	private class Mouser extends MouseAdapter {

		public void mouseEntered( MouseEvent e ) {
			hovered = true;
			repaint();
		}

		public void mouseExited( MouseEvent e ) {
			hovered = false;
			repaint();
		}

	}

	public void paintComponent( Graphics g ) {
		// Turning off content-area filling keeps super.paintComponent from painting the default
		// background over the gradient drawn here.
		setContentAreaFilled( false );
		
		int w = getWidth();
		int h = getHeight();
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setPaint( new GradientPaint( 0, 0, LAF.Menu.START_MN_BG_DARK, w, 0, LAF.Menu.START_MN_BG_LIGHT ) );
		g2.fillRect( 0, 0, w, h );
		
		if( hovered )
			g2.drawImage(LAF.StartMenu.START_MN_ROLLOVER.getImage(), 0, 0, w, h, this);
		
		g2.dispose();
		// The parent paints the icon and text last, so they sit on top of the gradient and the
		// rollover image; g2 was a copy, so g is unchanged.
		super.paintComponent( g );
	}

}
