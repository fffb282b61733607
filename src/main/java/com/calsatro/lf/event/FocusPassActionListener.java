/*
 * Action listener that moves keyboard focus to the given component whenever an action fires, such
 * as after a button press.
 */
package com.calsatro.lf.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FocusPassActionListener implements ActionListener {
   private JComponent target;

   public FocusPassActionListener(JComponent jComponent) {
      this.target = jComponent;
   }

   public void actionPerformed(ActionEvent e) {
      this.target.requestFocus();
   }
}
