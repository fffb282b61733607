/*
 * Ties the enabled state of a list of components to a toggle button: every action from a
 * registered toggle button enables each bound component when the button is selected and disables
 * it otherwise. Text components are also made editable or read-only to match.
 */
package com.calsatro.lf.event;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

public class ComponentEnablerAgent {
   /**
    * Raw list of JComponent entries; a component bound twice is kept twice and updated twice.
    */
   private ArrayList components;

   public ComponentEnablerAgent() {
      this.components = new ArrayList();
   }

   public ComponentEnablerAgent(JToggleButton jToggleButton, JComponent jComponent) {
      this();

      registerWith(jToggleButton);
      bindTo(jComponent);
   }

   public ComponentEnablerAgent(JToggleButton jToggleButton, JComponent[] jComponentArray) {
      this();

      registerWith(jToggleButton);
      for (int iter = 0; iter < jComponentArray.length; iter++)
         bindTo(jComponentArray[iter]);
   }

   public void registerWith(JToggleButton jToggleButton) {
      jToggleButton.addActionListener(new JToggleButonAgent());
   }

   public void bindTo(JComponent jComponent) {
      // A component bound here keeps its current state until the toggle next fires.
      this.components.add(jComponent);
   }

   private void setComponentsEnabled(boolean status) {
      for (Iterator iter = this.components.iterator(); iter.hasNext(); ) {
         JComponent comp = (JComponent) iter.next();
         comp.setEnabled(status);
         if (comp instanceof JTextComponent)
            ((JTextComponent) comp).setEditable(status);
      }
   }

   private class JToggleButonAgent extends AbstractAction {
      public void actionPerformed(ActionEvent e) {
         setComponentsEnabled(((JToggleButton) e.getSource()).isSelected());
      }
   }
}
