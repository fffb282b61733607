/*
 * Table cell renderer that draws each cell as an icon scaled to one fixed size, 32 by 32 by
 * default. Subclasses choose which image a cell value maps to by overriding accessImage, and the
 * render method scales whatever that returns.
 */
package com.calsatro.d20.common.lf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JTable;

public class ScaledIconCellRenderer extends D20LFTableCellRenderer {

	public static final Dimension DEFAULT_SIZE = new Dimension( 32, 32 );
	
	private Dimension imageSize;

	public ScaledIconCellRenderer( Dimension size ) {
		super();
		setImageSize( size );
	}
	
	public ScaledIconCellRenderer() {
		this( DEFAULT_SIZE );
	}
	
	public final Dimension getImageSize() {
		return imageSize;
	}
	
	public final void setImageSize( Dimension size ) {
		// Copies the given size, so later changes to the caller's Dimension do not resize the
		// icons.
		this.imageSize = new Dimension( size );
	}

	protected Image accessImage( Object value ){
		return (Image)value;
	}

	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row, 
		int column ) {
			
		applyBackground( table, isSelected, row );
		
		Image targetImage = this.accessImage( value );
		Image scaledImage = targetImage.getScaledInstance( imageSize.width, imageSize.height, Image.SCALE_DEFAULT );

		setIcon( new ImageIcon( scaledImage ) );
		setSize( imageSize );
		return this;
	}

}
