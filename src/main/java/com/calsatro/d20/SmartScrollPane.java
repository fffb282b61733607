/*
 * Hands mouse wheel events to the nearest enclosing JScrollPane once this pane's own vertical
 * scrolling is exhausted, so the parent scrolls after the inner pane reaches its top or bottom.
 * The constructor installs the listener, which finds the ancestor on first use and removes itself
 * when there is none.
 */
package com.calsatro.d20;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class SmartScrollPane extends JScrollPane {
	
	class SmartMouseWheelListener implements MouseWheelListener {
		private final JScrollBar verticalBar;
		/**
		 * Bar value after the previous wheel event. Forwarding needs the bar at the edge both now
		 * and before, so the event that first reaches an edge is not passed on.
		 */
		private int lastValue = 0;
	    private JScrollPane scrollPane;
	     
	    /**
	     * Walks up the parents to the first JScrollPane and caches it; a null result is not
	     * cached, so the search repeats on later events.
	     */
	    private JScrollPane findScrollPane() {
	        if (scrollPane == null) {
	            Component ancestor = SmartScrollPane.this.getParent();
	            
	            while(!(ancestor instanceof JScrollPane) &&
	                  ancestor != null) {
	                ancestor = ancestor.getParent();
	            }
	            scrollPane = (JScrollPane) ancestor;
	        }
	        return scrollPane;
	    }
	     
		public SmartMouseWheelListener() {
			this.verticalBar = getVerticalScrollBar();
		}

		public void mouseWheelMoved(MouseWheelEvent mwe) {

	        JScrollPane scrollPane = findScrollPane();
	        if (scrollPane != null) {
				if (mwe.getWheelRotation() < 0) {
					// rotateUp
					if (verticalBar.getValue() == 0 &&
						this.lastValue == 0) {
						scrollPane.dispatchEvent(copyEvent(mwe));
					}
				} else {
					// rotateDown
					if (verticalBar.getValue() == maxScrollValue() &&
						this.lastValue == maxScrollValue()) {
						scrollPane.dispatchEvent(copyEvent(mwe));
				    }
				}
				lastValue = verticalBar.getValue();
			} else {
	            // no enclosing scroll pane, so remove this listener
	            SmartScrollPane.this.removeMouseWheelListener(this);
	        }
		}
		
		/**
		 * Highest value the bar can reach: a maximum of 500 with a visible amount of 100 gives
		 * 400.
		 */
		private int maxScrollValue() {
			return verticalBar.getMaximum() -
				   verticalBar.getVisibleAmount();
		}
 
		/**
		 * Rebuilds the event with the outer pane as its source at point (1, 1), keeping the time,
		 * modifiers and scroll amounts.
		 */
		private MouseWheelEvent copyEvent(MouseWheelEvent mwe) {
			return new MouseWheelEvent(
					findScrollPane(),
					mwe.getID(),
					mwe.getWhen(),
					mwe.getModifiers(),
					1,
					1,
					mwe.getClickCount(),
					false,
					mwe.getScrollType(),
					mwe.getScrollAmount(),
					mwe.getWheelRotation());
		}
	}
 
	public SmartScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		
		addMouseWheelListener(new SmartMouseWheelListener());
	}
	
}
