/*
 * Saves a filter view's current text to the preferences under a class name, delayed so that a
 * burst of edits causes a single write. Each restart resets a one-shot 1.5-second Swing timer.
 * When the timer fires, the filter is stored and preferences are saved only if the text differs
 * from what is already stored. buildFilter is the matching read side and seeds a filter from the
 * same key.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class FilterWriter {
   private final DM dm;

   private final Timer timer;

   private final D20FilterMVC filterMvc;

   private final String label;

   private class WriteAction implements ActionListener {
      private final String className;

      private WriteAction(String className) {
         this.className = className;
      }

      /**
       * Runs on the Swing event thread when the timer fires. An unchanged filter skips both the
       * preference write and the save to storage.
       */
      public void actionPerformed(ActionEvent e) {
         String filter = FilterWriter.this.filterMvc.getFilter();
         D20PreferencesModel model = FilterWriter.this.dm.accessPreferences();

         String existing = (String) model.accessObject(this.className);
         if (null == existing || !existing.equals(filter)) {
            model.assignObject(this.className, filter);

            FilterWriter.this.dm.savePreferences();

            LoggingManager.info(FilterWriter.class, FilterWriter.this.label + " filter saved: " + filter);
         }
      }
   }

   public FilterWriter(DM dm, Class<?> clazz, D20FilterMVC filterMvc, String label) {
      this.dm = dm;
      this.filterMvc = filterMvc;
      this.label = label;

      // The initial delay and the repeat delay are both 1500 ms. With repeats off, the timer fires
      // once per quiet period.
      this.timer = new Timer(1500, new WriteAction(clazz.getName()));
      this.timer.setInitialDelay(1500);
      this.timer.setRepeats(false);
   }

   /**
    * Call this on every filter change. Each call pushes the write back another 1.5 seconds.
    */
   public void restart() {
      this.timer.restart();
   }

   /**
    * Reads the preference stored under the view class's name, the same key FilterWriter writes,
    * and uses it as the initial filter text; otherwise it builds a default filter.
    */
   public static D20FilterMVC buildFilter(DM dm, Class<?> viewClass) {
      String key = viewClass.getName();

      String filter = String.valueOf(dm.accessPreferences().accessObject(key));
      if (filter != null && filter != "null") return new D20FilterMVC(filter);
      return new D20FilterMVC();
   }
}
