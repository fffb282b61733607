/*
 * Builds a permanent gump that shows one group area per roster type supplied by the app's
 * controls, keyed by each control's type string. Collapse state lives in a RosterGumpMemory and is
 * copied onto each area, and both the toggle actions and the layout keep at least one group
 * expanded. The custom layout stacks the areas vertically when the space is at least as tall as it
 * is wide, and horizontally otherwise. Collapsed groups get 20 pixels each and the open groups
 * share the rest evenly. Activation and every game model event refresh all areas.
 */
package com.calsatro.d20.common.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;

public final class RosterGump extends AbstractTabletopGump {
   private final AbstractGameModel gameModel;
   private final Control[] controls;
   /**
    * Insertion-ordered map from roster type to its area; the order of the controls decides which
    * area counts as first and second, and the order areas are stacked in.
    */
   private final LinkedHashMap<String, RosterGroupArea> areas;
   private final JComponent layoutArea;
   /**
    * Holds the collapse state that the layout and toggle logic read, rather than asking the areas
    * themselves.
    */
   private final RosterGumpMemory memory;
   private static final String[] NOTES;

   public RosterGump(AbstractApp app) {
      this.layoutArea = new RosterGump.LayoutArea();
      this.assignHotKey(CommonHotKeys.Gump.ROSTER);
      this.memory = new RosterGumpMemory();
      // When two controls report the same type, only the first gets an area and the later one is
      // logged and dropped, so each type has at most one area.
      this.controls = app.buildRosterControls();
      this.areas = new LinkedHashMap();
      Control[] all;
      int count = (all = this.controls).length;

      for(int idx = 0; idx < count; ++idx) {
         Control c = all[idx];
         String key = c.defineRosterType();
         if (!this.areas.containsKey(key)) {
            RosterGroupArea area = new RosterGroupArea(app, c, new RosterGump.ToggleGroupAction(c));
            this.areas.put(key, area);
            // Writes the memory and the area together so they start out agreeing.
            this.assignExpanded(area, c.startsExpanded());
         } else {
            LoggingManager.severe(RosterGump.class, "Dropping Control with redundant type: " + key);
         }
      }

      // The listener is registered after every area exists, so each callback refreshes the
      // complete set.
      this.gameModel = (AbstractGameModel)app.accessGame();
      this.gameModel.addGameModelListener(new RosterGump.GameModelTracker());
   }

   /**
    * The flag is inverted because both the memory and the area track collapse, not expansion.
    */
   private void assignExpanded(RosterGroupArea area, boolean expanded) {
      this.memory.assignCollapsed(area, !expanded);
      area.assignCollapsed(!expanded);
   }

   public boolean isPermanent() {
      return true;
   }

   /**
    * Adds the areas in map order; their actual bounds are set later by LayoutArea.doLayout.
    */
   protected JComponent buildGumpContent() {
      this.layoutArea.setLayout(new AbsoluteLayout());
      Iterator it = this.areas.values().iterator();

      while(it.hasNext()) {
         RosterGroupArea area = (RosterGroupArea)it.next();
         this.layoutArea.add(area);
      }

      return this.layoutArea;
   }

   private void expandArea(RosterGroupArea area) {
      this.memory.assignCollapsed(area, false);
      area.assignCollapsed(false);
   }

   /**
    * Stops at the first expanded area; returns true when all areas are collapsed, and also when
    * there are no areas at all.
    */
   private boolean allCollapsed() {
      Iterator it = this.areas.values().iterator();

      RosterGroupArea area;
      do {
         if (!it.hasNext()) {
            return true;
         }

         area = (RosterGroupArea)it.next();
      } while(this.memory.isCollapsed(area));

      return false;
   }

   public void activate() {
      this.refreshAreas();
   }

   public Dimension getCreatureImageSize() {
      return new Dimension(75, 75);
   }

   public String accessTitle() {
      return "Roster";
   }

   /**
    * Starts the default gump 170 pixels down and reduces its height by the same amount; for
    * example, a computed size of 400 by 600 gives the rectangle (0, 170, 400, 430).
    */
   protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView view) {
      int yBase = 170;
      Dimension dim = getGumpPrefSizeWithMinBound(view.getSize(), 0.1D, 0.9D);
      dim.height -= yBase;
      return new TabletopGumpModel(new Rectangle(0, yBase, dim.width, dim.height));
   }

   public Dimension defineMinimumSize() {
      return new Dimension(80, 103);
   }

   public ArrayList<JMenuItem> buildContextMenu() {
      return null;
   }

   private void refreshAreas() {
      Iterator it = this.areas.values().iterator();

      while(it.hasNext()) {
         RosterGroupArea area = (RosterGroupArea)it.next();
         area.refresh();
      }

   }

   /**
    * With no areas, the iterator's next throws NoSuchElementException.
    */
   private RosterGroupArea firstArea() {
      Collection<RosterGroupArea> values = this.areas.values();
      return values.iterator().next();
   }

   /**
    * Requires at least two areas; with only one, get(1) throws IndexOutOfBoundsException.
    */
   private RosterGroupArea secondArea() {
      ArrayList<RosterGroupArea> values = new ArrayList(this.areas.values());
      return values.get(1);
   }

   public JComponent declarePrimaryFocus() {
      return this.firstArea();
   }

   public Icon defineStartMenuIcon() {
      return LAF.StartMenu.ROSTER_ICON;
   }

   static {
      NOTES = new String[]{"Only active creatures participate in initiative", "Passive creatures do not participate in intiative"};
   }

   /**
    * Supplies one roster group: a type string used as the map and memory key, the entries to list,
    * a background colour and the initial expansion.
    */
   public interface Control {
      ArrayList resolveRoster(AbstractGameModel gameModel);

      String defineRosterType();

      Color defineBG();

      boolean supportXfer();

      void importMinis(ArrayList<Long> minis);

      boolean startsExpanded();
   }

   /**
    * Named after the control's type, and looks its area up by that type on each click instead of
    * holding the area.
    */
   private class ToggleGroupAction extends AbstractAction {
      private final Control control;

      private ToggleGroupAction(Control control) {
         super(control.defineRosterType());
         this.putValue("ShortDescription", "Toggles whether or not this group is visible");
         this.control = control;
      }

      public void actionPerformed(ActionEvent e) {
         RosterGroupArea area = RosterGump.this.areas.get(this.control.defineRosterType());
         // A collapsed area is expanded and an expanded one is collapsed.
         boolean expand = RosterGump.this.memory.isCollapsed(area);
         RosterGump.this.assignExpanded(area, expand);
         // never leave every group collapsed
         if (RosterGump.this.allCollapsed()) {
            // When the click closed the last open group, the first group is reopened, or the
            // second one if the first was the group just toggled; with Active and Passive,
            // collapsing Active while Passive is closed reopens Passive.
            RosterGroupArea first = RosterGump.this.firstArea();
            if (area == first) {
               RosterGump.this.expandArea(RosterGump.this.secondArea());
            } else {
               RosterGump.this.expandArea(first);
            }
         }

         // Validating runs doLayout again, which recomputes sizes from the new collapse count.
         RosterGump.this.layoutArea.validate();
         RosterGump.this.layoutArea.repaint();
      }
   }

   /**
    * Population, active-list and initiative-mode changes all lead to the same full refresh.
    */
   private class GameModelTracker implements GameModelListener {
      private GameModelTracker() {
      }

      public void populationChanged(AbstractGameModel gameModel) {
         RosterGump.this.refreshAreas();
      }

      public void activesChanged(AbstractGameModel gameModel) {
         RosterGump.this.refreshAreas();
      }

      public void initModeChanged(AbstractGameModel gameModel) {
         RosterGump.this.refreshAreas();
      }
   }

   private class LayoutArea extends JComponent {
      private LayoutArea() {
         this.setLayout(new AbsoluteLayout());
      }

      /**
       * Expands the first area before counting when everything is collapsed, so stacks is at least
       * one and the stacking methods never divide by zero. Square space counts as vertical.
       */
      public void doLayout() {
         int oldSize = RosterGump.this.areas.size();
         Dimension spaceDim = this.getSize();
         if (RosterGump.this.allCollapsed()) {
            RosterGump.this.expandArea(RosterGump.this.firstArea());
         }

         // Example: 300 pixels tall with three groups and one collapsed gives stacks 2 and 280
         // available, so each open group gets 140 pixels and the collapsed one gets 20.
         int stacks = RosterGump.this.areas.size() - RosterGump.this.memory.countCollapsed();
         int modifiedSize;
         if (spaceDim.height >= spaceDim.width) {
            modifiedSize = this.availableAfterCollapsed(spaceDim.height);
            this.stackVertically(oldSize, spaceDim, modifiedSize, stacks);
         } else {
            modifiedSize = this.availableAfterCollapsed(spaceDim.width);
            this.stackHorizontally(oldSize, spaceDim, modifiedSize, stacks);
         }

      }

      // collapsed groups take a fixed 20 pixels each
      private int availableAfterCollapsed(int available) {
         return available - RosterGump.this.memory.countCollapsed() * 20;
      }

      /**
       * Places the areas left to right at full height; integer division can leave a few pixels
       * unused, for example 281 split over 2 gives 140 each.
       */
      private void stackHorizontally(int oldSize, Dimension spaceDim, int newSize, int stacks) {
         int x = 0;
         int itemSize = newSize / stacks;
         Iterator it = RosterGump.this.areas.values().iterator();

         while(it.hasNext()) {
            RosterGroupArea ga = (RosterGroupArea)it.next();
            int size;
            if (RosterGump.this.memory.isCollapsed(ga)) {
               size = 20;
            } else {
               size = itemSize;
            }

            ga.updateOrientation(JList.HORIZONTAL_WRAP);
            ga.setBounds(x, 0, size, spaceDim.height);
            x += size;
         }

      }

      /**
       * Follows the same scheme as stackHorizontally, but top to bottom at full width with a
       * vertical list orientation.
       */
      private void stackVertically(int oldSize, Dimension spaceDim, int newSize, int stacks) {
         int y = 0;
         int itemSize = newSize / stacks;
         Iterator it = RosterGump.this.areas.values().iterator();

         while(it.hasNext()) {
            RosterGroupArea ga = (RosterGroupArea)it.next();
            int size;
            if (RosterGump.this.memory.isCollapsed(ga)) {
               size = 20;
            } else {
               size = itemSize;
            }

            ga.updateOrientation(JList.VERTICAL);
            ga.setBounds(0, y, spaceDim.width, size);
            y += size;
         }

      }
   }

   /**
    * Lists the game's passives under the type "Passive", starting collapsed.
    */
   public static class StandbyControl extends RosterGump.AbstractControl {
      public String defineRosterType() {
         return "Passive";
      }

      public ArrayList resolveRoster(AbstractGameModel gameModel) {
         return gameModel.getPassives();
      }

      public Color defineBG() {
         return new Color(61, 117, 166);
      }

      public boolean startsExpanded() {
         return false;
      }
   }

   /**
    * Lists actives under the type "Active", starting expanded.
    */
   public static class InitControl extends RosterGump.AbstractControl {
      public String defineRosterType() {
         return "Active";
      }

      /**
       * Outside initiative, TopOfTheOrderMarker entries are copied out into a new list; during
       * initiative the model's own list is returned with any marker left in.
       */
      private ArrayList filterActives(AbstractGameModel gameModel) {
         if (!gameModel.isInInit()) {
            ArrayList list = new ArrayList();
            Iterator it = gameModel.getActives().iterator();

            while(it.hasNext()) {
               Object obj = it.next();
               if (!(obj instanceof TopOfTheOrderMarker)) {
                  list.add(obj);
               }
            }

            return list;
         } else {
            return gameModel.getActives();
         }
      }

      /**
       * Drops GenericEffectModel entries into another new list, so the model's list is not changed
       * here; [creatureA, marker, effect] outside initiative yields [creatureA].
       */
      public ArrayList resolveRoster(AbstractGameModel gameModel) {
         ArrayList list = this.filterActives(gameModel);
         ArrayList filtered = new ArrayList();
         Iterator it = list.iterator();

         while(it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof GenericEffectModel)) {
               filtered.add(obj);
            }
         }

         return filtered;
      }

      public Color defineBG() {
         return new Color(53, 167, 53);
      }

      public boolean startsExpanded() {
         return true;
      }
   }

   /**
    * Defaults for controls without transfer support: supportXfer is false and importMinis throws
    * UnsupportedOperationException.
    */
   protected abstract static class AbstractControl implements RosterGump.Control {
      public void importMinis(ArrayList<Long> list) {
         throw new UnsupportedOperationException("you must subclass to enable this");
      }

      public boolean supportXfer() {
         return false;
      }
   }
}
