package com.lorbenix.jadvanced.modular.control;

import com.lorbenix.jadvanced.modular.ModuleContainerPanel;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JInternalFrame;

/**
 * Controls the behavior expected for viewing the set of internal frames from our viewport.
 * 
 */
public abstract class AbstractBehaviorControl implements ModuleBehaviorController 
{
	/**
	 * Matches the String keys of the modules with the JInternalFrame windows displayed.
	 */
	protected Map _mapFrames ;
	
	/**
	 * Size of the view, in pixels.
	 */
	protected Dimension _sizeView ;
	
	/**
	 * The map must exist before recognizeReset, which clears it and sets the saved view size to
	 * 0x0.
	 */
	protected AbstractBehaviorControl()
	{		
		_mapFrames = new HashMap() ;
		
		// Clear map & set default for view size.
		recognizeReset() ;
	}
	
	/**
	 * Override to catch this change. You may be able to make
	 * assumptions with regards to managing the Modules. 
	 */
	public void recognizeView(ModuleContainerPanel panel) 
	{
		// Subclasses read _sizeView when sizing frames, so this must run before they do.
		_sizeView = panel.getSize() ;
	}

	/**
	 * Add a new internal frame into the view model. 
	 * Sub-classes must call super.addModule for recalculation.
	 */
	public void addModule(String mapKey, JInternalFrame frame) 
	{
		// Register the frame.
		_mapFrames.put(mapKey, frame) ;		
		
		// Demand it.
		demandModule(mapKey) ;
	}

	/**
	 * Brings the module with the specified mapKey to the front.
	 */
	public void demandModule(String mapKey) 
	{
		// Unknown keys do nothing.
		JInternalFrame frame = (JInternalFrame) _mapFrames.get(mapKey) ;
				
		if (frame != null)
			frame.toFront() ;		
	}
	
	/**
	 * Remove an internal frame from the view model.
	 */
	public void deleteModule(String mapKey) 
	{
		// Removing an unknown key is a no-op. The frame itself is not closed or hidden.
		_mapFrames.remove(mapKey) ;
	}
	
	/**
	 * Clears saved calculations and registered frames.
	 */
	public void recognizeReset()
	{
		// Prime saved calculations pane sizes.
		_sizeView = new Dimension(0, 0) ;
				
		// Frames are only forgotten, not closed. With the 0x0 size above,
		// ProportionalBehaviorControl reads this as no saved view size.
		_mapFrames.clear() ;		
	}
	
	/**
	 * Unique token to identify the reference to the specified behavior.
	 */
	public abstract String getMapKey() ;
}
