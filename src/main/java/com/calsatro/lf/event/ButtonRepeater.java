/*
 * Makes a button repeat while held: pressing an enabled button starts a timer that clicks it every
 * 100 ms until the mouse is released.
 */
package com.calsatro.lf.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Timer;

public class ButtonRepeater {
   private final Timer repeatTimer;

   public ButtonRepeater(final AbstractButton button) {
      class Mouser extends MouseAdapter {
         public void mousePressed(MouseEvent e) {
            if (button.isEnabled())
               repeatTimer.restart();
         }

         public void mouseReleased(MouseEvent e) {
            repeatTimer.stop();
         }
      }
      button.addMouseListener(new Mouser());
      class TimerAction implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            button.doClick();
         }
      }
      // Swing's Timer repeats by default; the field is set after the mouse listener is added,
      // which works because the listener reads it only on later mouse events.
      this.repeatTimer = new Timer(100, new TimerAction());
   }

   public static AbstractButton bind(AbstractButton button) {
      new ButtonRepeater(button);
      return button;
   }
}
