/*
 * Hosts the map preview's view and lets callers swap in other content, then restore the preview.
 */
package com.calsatro.d20.dm.console.createmap;

import java.awt.BorderLayout;

import javax.swing.JComponent;

final class MapCanvasArea extends JComponent
{
	MapCanvasArea(CreateMapReduxWRP wrap, ConfigureMapVC config)
	{
		_mapPreview = new MapPreviewVC(wrap,config,this);
		
		
		setLayout(new BorderLayout());
		JComponent content = _mapPreview.buildView();
		pokeContent(content);
	}
	
	
	private final MapPreviewVC _mapPreview;
	
	
	
	/**
	 * Replaces all children with content; validate re-lays out before repainting.
	 */
	void pokeContent(JComponent content)
	{
		removeAll();
		add(content);
		validate();
		repaint();
	}
	
	void resetContent()
	{
		pokeContent(_mapPreview.getView());
	}
}
