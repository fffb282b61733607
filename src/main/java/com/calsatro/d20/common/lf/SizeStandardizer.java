/*
 * Collects components in the order they are added and, on commit, hands them all at once as an
 * array to PanelFactory.matchSize. Components added after a commit take part only when commit runs
 * again.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class SizeStandardizer {

	private final List<JComponent> components;
	
	public SizeStandardizer() {
		components = new ArrayList<>();
	}
	
	public void add( JComponent component ) {
		components.add( component );
	}
	
	public void commit() {
		JComponent[] dims = components.toArray( new JComponent[ components.size() ] );
		PanelFactory.matchSize( dims );
	}
	
}
