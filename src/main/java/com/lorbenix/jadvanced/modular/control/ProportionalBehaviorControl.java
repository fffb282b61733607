package com.lorbenix.jadvanced.modular.control;

import com.lorbenix.jadvanced.modular.ModuleContainerPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Iterator;

import javax.swing.JInternalFrame;

/**
 * Maintains a general presentational continuity for viewing modules. This shows
 * the general layout in proportional scaling, not leaping suddenly to absolute sizes.
 * 
 */
public class ProportionalBehaviorControl extends AbstractBehaviorControl 
{
	/**
	 * Ratio of the current view size to the previously saved view size.
	 */
	private double scaleX, scaleY ;
	
	/**
	 * Ensures that we fully initialized the viewport before calculating the x.y opening scalars.
	 */
	private boolean viewInitialized ;
	
	public ProportionalBehaviorControl()
	{
		viewInitialized = false ;
	}
	
	/**
	 * Reduce/enlarge the frame as necessary to ensure around the same relative
	 * sizes of frames as currently ought to reside.
	 */
	private final void resizeFrame(JInternalFrame frmTest)
	{
		// Location is scaled by truncation and size by rounding. With a scale of 1.5, x=15 becomes
		// 22 and a width of 15 becomes 23, because 22.5 rounds up.
		Point ptLoc = frmTest.getLocation() ;
		Dimension szTest = frmTest.getSize() ;
		
		// Move/resize the frame.
		// Location.
		frmTest.setBounds((int) (scaleX * ptLoc.x), (int) (scaleY * ptLoc.y), 
				// Resize.
				(int) Math.round(scaleX * szTest.width), (int) Math.round(scaleY* szTest.height)) ;
		
		// Update the sample frame to new size.
		frmTest.validate() ;
		frmTest.repaint() ;		
	}
	
	/**
	 * Recognize an adjustment in the view area. The first call to
	 * recognizeView will result in no resizing.
	 */
	public void recognizeView(ModuleContainerPanel panel)
	{
		Dimension szView = panel.getSize() ;
		
		// A zero width or height on either side means nothing to compare against. A scale of 1.0 avoids
		// dividing by zero.
		if ((_sizeView.width == 0 || _sizeView.height == 0)
			|| (szView.width == 0 || szView.height == 0))
		{
			// Default to the original size.
			scaleX = 1.0d ;
			scaleY = 1.0d ;			
		}
		else
		{
			// Divide change in current.
			scaleX = (double) szView.width / (double) _sizeView.width ;
			scaleY = (double) szView.height / (double) _sizeView.height ;
		}
		
		// The first call only sets the flag and leaves the saved size at 0x0. The second call
		// therefore scales by 1.0 and records the size, and real scaling starts with the third
		// call. recognizeReset does not clear the flag.
		if (viewInitialized)
		{
			// Update our saved sizes.
			_sizeView = szView ;
			
			if (!_mapFrames.isEmpty())
			{
				// Resize each of the frames.
				Iterator it = _mapFrames.values().iterator() ;
				
				while (it.hasNext())
				{
					resizeFrame((JInternalFrame) it.next()) ;
				}
				
			} // Resize each internal frame.			
		} // View was initialized.
		else
		{
			viewInitialized = true ;
		}
	}
	
	/**
	 * Operates similarly to AbstractBehaviorControl, but makes the
	 * frame resizable, iconifiable and maximizable.
	 */
	public void addModule(String mapKey, JInternalFrame view) 
	{				
		// These flags are set before super registers the frame and brings it to the front.
		view.setResizable(true) ;
		view.setIconifiable(true) ;
		view.setMaximizable(true) ;
		
		super.addModule(mapKey, view) ;		
	}

	public String getMapKey()
	{
		// Must differ from other behaviors' keys, such as "Tabs".
		return "Gliding" ;
	}
}
