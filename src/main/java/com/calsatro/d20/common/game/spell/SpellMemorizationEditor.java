/*
 * Builds a Swing editor for choosing which spells to prepare. populate groups the already prepared
 * names by spell level, then builds one single-column table per spell level that has slots, each
 * with a combo editor of that level's spells. The table models are kept in levelModels in
 * ascending level order, and accessSpellsChosen reads them back, so populate must run before it.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SpellMemorizationEditor extends JComponent {
   /**
    * One TableModel per displayed spell level, in ascending level order; stays null until populate
    * runs.
    */
   private ArrayList levelModels;

   public SpellMemorizationEditor() {
      this.setLayout(new BorderLayout());
   }

   public void populate(byte[] spellsPerDay, SpellUniverse allKnownSpells, String[] prepedSpellNames) {
      Box box = Box.createVerticalBox();
      // Maps Byte level to that level's spell names in sorted order; Byte keys match by value, so
      // the new Byte objects built below find them.
      Map spellsPerLevel = allKnownSpells.spawnLevelList();
      Map spellsPrepedByLevel = new HashMap();

      for (int arrayCursor = 0; arrayCursor < prepedSpellNames.length; ++arrayCursor) {
         try {
            String newSpellName = prepedSpellNames[arrayCursor];
            Byte spellLevel = new Byte(allKnownSpells.accessSpell(newSpellName).accessLevel());
            ArrayList currentList = (ArrayList)spellsPrepedByLevel.get(spellLevel);
            if (currentList == null) {
               currentList = new ArrayList();
               spellsPrepedByLevel.put(spellLevel, currentList);
            }

            currentList.add(newSpellName);
         } catch (SpellNotFoundException e) {
            LoggingManager.info(SpellMemorizationEditor.class, e.getMessage());
         }
      }

      this.levelModels = new ArrayList();

      for (byte count = 0; count < spellsPerDay.length; ++count) {
         // Levels with zero or negative slots get no table; e.g. spellsPerDay {3,0,2} shows tables
         // for levels 0 and 2 only.
         if (spellsPerDay[count] > 0) {
            Byte spellLevel = new Byte(count);
            ArrayList spellsOfLevel = (ArrayList)spellsPerLevel.get(spellLevel);
            if (spellsOfLevel == null) {
               spellsOfLevel = new ArrayList(0);
            }

            TableModel levelModel = this.buildLevelModel(count, spellsPerDay[count], (ArrayList)spellsPrepedByLevel.get(spellLevel), spellsOfLevel);
            // The 2-pixel strut goes only before the second and later tables.
            if (!this.levelModels.isEmpty()) {
               box.add(Box.createVerticalStrut(2));
            }

            box.add(this.buildContent_Level(count, levelModel, spellsOfLevel));
            this.levelModels.add(levelModel);
         }
      }

      // Clearing first keeps repeated populate calls from stacking old tables.
      this.removeAll();
      if (!this.levelModels.isEmpty()) {
         this.add(box, "North");
      } else {
         this.add(D20LF.L.labelCommon("No spells per day"));
      }

      this.validate();
      this.repaint();
   }

   protected JComponent buildContent_Level(byte level, TableModel levelModel, ArrayList spellsPossible) {
      MultiSortTable table = D20LF.Tbl.common();
      table.setModel(levelModel);
      String[] names = (String[])spellsPossible.toArray(new String[0]);
      table.getColumnModel().getColumn(0).setCellEditor(D20LF.Tbl.editorCombo(names));
      return D20LF.Spcl.areaTitled("Level " + Byte.toString(level), table, Color.BLACK, D20LF.C.Init.activeBG());
   }

   private TableModel buildLevelModel(byte level, byte quantity, ArrayList spellsPrepedOfLevel, ArrayList spellsOfLevel) {
      // Prepared names fill rows first; with 2 prepared and quantity 4, rows 2 and 3 get the
      // level's first spell, and prepared names past quantity are dropped. With no spells of the
      // level, defaultName stays null.
      int prepedCount = spellsPrepedOfLevel != null ? spellsPrepedOfLevel.size() : 0;
      String defaultName = null;
      if (!spellsOfLevel.isEmpty()) {
         defaultName = (String)spellsOfLevel.get(0);
      }

      DefaultTableModel model = new DefaultTableModel(quantity, 1);

      // Rows beyond the prepared spells are filled with the first spell of the level
      for (int rowCursor = 0; rowCursor < quantity; ++rowCursor) {
         model.setValueAt(rowCursor < prepedCount ? (String)spellsPrepedOfLevel.get(rowCursor) : defaultName, rowCursor, 0);
      }

      return model;
   }

   public String[] accessSpellsChosen() {
      ArrayList prepedSpells = new ArrayList();

      TableModel model;
      for (Iterator lcv = this.levelModels.iterator(); lcv.hasNext(); ) {
         model = (TableModel)lcv.next();
         int rowCount = model.getRowCount();

         for (int rowCursor = 0; rowCursor < rowCount; ++rowCursor) {
            // Null cells, left when a level had no spell to default to, are skipped; the result
            // lists names level by level, top row first.
            Object entry = model.getValueAt(rowCursor, 0);
            if (entry != null) {
               prepedSpells.add(entry.toString());
            }
         }
      }

      return (String[])prepedSpells.toArray(new String[0]);
   }
}
