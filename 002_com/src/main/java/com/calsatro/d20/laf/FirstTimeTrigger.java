/*
 * Wraps a component so that a listener is told once, right after the wrapper's first paint, that
 * it has been drawn.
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

    public static JComponent wrap(final Component c, final ActionListener l) {
        class Wrapper extends JComponent {
            private boolean firstPaint;

            Wrapper(final Component child) {
                firstPaint = true;

                this.setLayout(new BorderLayout());
                this.add(child);
            }

            /**
             * The child fills the wrapper through BorderLayout. The listener gets an ActionEvent
             * with the wrapper as source, id 0 and command "FirstTimePainted". Any exception it
             * throws is logged, and the flag is cleared either way, so it never fires again.
             */
            public void paint(Graphics g) {
                super.paint(g);

                if (firstPaint) {
                    try {
                        l.actionPerformed(new ActionEvent(Wrapper.this, 0, "FirstTimePainted"));
                    } catch (Exception e) {
                        LoggingManager.severe(Wrapper.class, "Listener tripped", e);
                    }

                    firstPaint = false;
                }
            }
        }

        return new Wrapper(c);
    }
}
