/*
 * Renders table cells by treating each cell value as a key into a map of images registered with
 * addImage, then letting the parent renderer scale and show the image it finds.
 */
package com.calsatro.d20.common.lf;

import java.awt.Dimension;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

public class ScaledIconByKeyCellRenderer extends ScaledIconCellRenderer {
	
	private Map imageMap;

	public ScaledIconByKeyCellRenderer(){
		super();
		assignImageMap();
	}

	public ScaledIconByKeyCellRenderer( Dimension size ) {
		super( size );
		assignImageMap();
	}
		
	private void assignImageMap() {
		this.imageMap = new HashMap();
	}
	
	public void addImage( Object key, Image thumbnail ) {
		this.imageMap.put( key, thumbnail );
	}	

	protected Image accessImage( Object value ){
		return (Image) this.imageMap.get( value );
	}


}
