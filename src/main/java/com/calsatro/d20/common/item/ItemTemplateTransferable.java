/*
 * Wraps an item template for AWT data transfer. It offers a copy made by serialization under its
 * own flavour, or the item's name under the string flavour.
 */
package com.calsatro.d20.common.item;

import com.calsatro.common.ObjectLibrary;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ItemTemplateTransferable implements Transferable {
	
	/**
	 * Built from a class, this flavour has ItemTemplate as its representation class and uses
	 * Java's serialized-object MIME type.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor( ItemTemplate.class, "Item Template" );
	private static DataFlavor[] FLAVORS = new DataFlavor[] { FLAVOR, DataFlavor.stringFlavor };
	private ItemTemplate m_template;
	
	
	public ItemTemplateTransferable( ItemTemplate item ) {
		m_template = item;
	}

	@Override
    public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	@Override
    public boolean isDataFlavorSupported( DataFlavor arg0 ) {
		// Uses DataFlavor.equals, so support depends on MIME type and representation class, not on
		// identity.
		for( int i = 0; i < FLAVORS.length; i++ )
			if( FLAVORS[ i ].equals( arg0 ) )
				return true;
		return false;
	}

	@Override
    public Object getTransferData( DataFlavor arg0 ) throws UnsupportedFlavorException, IOException {
		// Unsupported flavours are rejected first. With the two listed flavours, the final else is
		// not reached.
		if( !isDataFlavorSupported( arg0 ) )
			throw new UnsupportedFlavorException( arg0 );
		
		else if( arg0.equals( DataFlavor.stringFlavor ) )
			return m_template.accessName();
		else if( arg0.equals( FLAVOR ) ) {
			// The receiver gets a serialized copy rather than the template held here.
			return ObjectLibrary.deepCloneUsingSerialization( m_template );
		} else
			throw new IllegalStateException( "Unsupported data type" );
	}

}
