package com.lorbenix.jadvanced.modular.control;

import com.lorbenix.jadvanced.modular.ModuleContainerPanel;

import java.util.Iterator;

import javax.swing.JInternalFrame;

/**
 * Modular behavior for tabbed viewing mode.
 * 
 */
public class TabPaneBehaviorControl extends AbstractBehaviorControl 
{
	/**
	 * Makes the frame fill the whole view.
	 */
	private final void resizeFrame(JInternalFrame frame)
	{
		// The frame fills the saved view from the origin. Before any recognizeView the saved size
		// is 0x0, so the frame gets no area.
		frame.setSize(_sizeView) ;
		frame.setLocation(0,0) ;
	}
	
	/**
	 * Handles resizing of currently registered frames.
	 */
	public void recognizeView(ModuleContainerPanel view)
	{		
		// super stores the new size first, so resizeFrame uses it.
		super.recognizeView(view) ;
		
		Iterator it = _mapFrames.values().iterator() ;
		
		while (it.hasNext())
		{
			resizeFrame((JInternalFrame) it.next()) ;
		}
	}
	
	/**
	 * Operates similarly to AbstractBehaviorControl, but
	 * makes the frame non-resizable.
	 */
	public void addModule(String mapKey, JInternalFrame view) 
	{				
		// Users cannot resize a tab out of the full-view layout.
		view.setResizable(false) ;
		
		super.addModule(mapKey, view) ;		
	}

	public void demandModule(String mapKey)
	{
		// Retrieve the Module's frame window.
		JInternalFrame frmModule = (JInternalFrame) _mapFrames.get(mapKey) ;
				
		if (frmModule != null)
		{
			// Resizing on demand lets a frame added since the last view change fill the view
			// before it comes to the front.
			resizeFrame(frmModule) ;
			
			super.demandModule(mapKey) ;
		}
	}
	
	/**
	 * Unique key to identify this behavior model.
	 */
	public String getMapKey()
	{
		return "Tabs" ;				
	}
}
