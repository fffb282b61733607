/*
 * Wraps a component in a container that fires a one-time ActionEvent with command
 * "FirstTimePainted" right after its first paint, once the child has been drawn. Anything the
 * listener throws is logged, so it never escapes the paint call.
 */
package com.calsatro.d20.laf;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FirstTimeTrigger {
	public static JComponent wrap(Component component, final ActionListener listener) {
		@SuppressWarnings("serial")
		class Wrapper extends JComponent {
			private boolean firstPaint = true;
			
			Wrapper(Component child) {
				setLayout(new BorderLayout());
				add(child);
			}
			
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				
				if(this.firstPaint) {
					try {
						listener.actionPerformed(new ActionEvent(this, 0, "FirstTimePainted"));
					}
					catch(Exception e) {
						LoggingManager.severe(Wrapper.class, "Listener tripped", e);
					}
					// This is cleared after the try/catch, so a listener that throws is still not
					// called again on later paints.
					this.firstPaint = false;
				}
			}
		}
		
		return new Wrapper(component);
	}
}
