/*
 * Keeps an ordered list of DeclareTargetListener objects and forwards declared targets and placed
 * map templates to each of them in the order they were added. A listener added twice is called
 * twice, and removeListener drops only its first entry, returning whether one was found.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.map.template.MapTemplate;

import java.util.ArrayList;
import java.util.Iterator;

public class DeclareTargetBroadcaster 
	{
	private ArrayList listeners = new ArrayList();
	
	public final void addListener( DeclareTargetListener listener )
		{ this.listeners.add( listener ); }
	
	public final boolean removeListener( DeclareTargetListener listener )
		{ return this.listeners.remove( listener ); }
		
	public final void notifyListeners_DoubleClick()
		{}
	
	public final void notifyListeners_DeclareTarget( Target_Abstract target )
		{
		Iterator iter = this.listeners.iterator();
		while( iter.hasNext() )
			((DeclareTargetListener)iter.next()).recognizeDeclareTarget(target);
		}

	/**
	 * Listeners are called as for a declared target.
	 */
	public final void notifyListeners_TemplatePlaced( MapTemplate template )
		{
		Iterator iter = this.listeners.iterator();
		while( iter.hasNext() )
			((DeclareTargetListener)iter.next()).recognizeTemplatePlaced(template);
		}
	}
