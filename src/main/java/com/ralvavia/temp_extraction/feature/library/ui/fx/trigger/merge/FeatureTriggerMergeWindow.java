/*
 * Offers legacy content for import in a tabbed window and copies the chosen entries into the
 * campaign's libraries. The constructor loads resources grouped by type, and initPanels builds one
 * merge panel and tab for each type that has anything to offer. The window is shown only when at
 * least one panel exists. Pressing OK runs SyncAllTask behind a blocker, which adds each panel's
 * selection to its library, archives the same selections by type and closes the window. A null
 * panel field means its type is skipped on save.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.merge.CreatureClassTemplateMergePanel;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.util.file.RulesLibraryResourceLoader;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.FXOkCancelWindowTemplate;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class FeatureTriggerMergeWindow extends FXOkCancelWindowTemplate{

    /**
     * Set in an instance initializer so that SyncAllTask can close this window when it finishes.
     */
    private final FeatureTriggerMergeWindow instance;

    {
        instance = this;
    }

    private TabPane tabPane;
    private BlockerRegion _blocker;
    private RulesLibraryResourceLoader resourceLoader;
    private DM dm;
    private FeatureTriggerMergePanel panelTraits, panelItems;
    private FeatureMergePanel panelSpells;
    private CreatureClassTemplateMergePanel panelCreatures;



    /**
     * If no panel is built, the window is never shown and _blocker stays null.
     */
    public FeatureTriggerMergeWindow(DM dm) {

        this.resourceLoader = new RulesLibraryResourceLoader(dm);
        this.dm = dm;
        if(initPanels()) {
            BorderPane borderPane = JFXLAF.Pn.borderPane();
            borderPane.setCenter(tabPane);
            setContent(borderPane);
            setTitle("Import legacy content");
            setHeight(600);
            setWidth(300);
            _blocker = new BlockerRegion(content);

            show();
        }

    }

    /**
     * Returns true when at least one of the four panels was created; a type is skipped when its
     * list is missing or empty.
     */
    private boolean initPanels(){
        Map<String, List> map = resourceLoader.loadResources();
        tabPane = JFXLAF.Tabs.defaultStyle();
        if(map.get("Trait") != null && map.get("Trait").size() > 0) {

            // Traits, creature templates and spells are all given the ManuallySpecified path under
            // the campaign resource folder, while items use the item catalog file.
            final String manualySpecified = dm.accessCampaign().getRES().getAbsolutePath()+File.separator+"ManuallySpecified";
            panelTraits = new FeatureTriggerMergePanel(manualySpecified);
            Tab traits = new Tab("Traits");
            Node node = panelTraits.build(map.get("Trait"),
                    dm.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"));
            traits.setContent(node);
            tabPane.getTabs().add(traits);

        }

        if(map.get("Item") != null && map.get("Item").size() > 0) {

            Tab items = new Tab("Items");
            final String stored = dm.accessCampaignConcrete().getItemCatalogFile().getAbsolutePath();
            panelItems = new FeatureTriggerMergePanel(stored);
            items.setContent(panelItems.build(map.get("Item"), dm.accessFeatureTriggerLibrary().getFeatureTriggers("Item")));
            tabPane.getTabs().add(items);

        }
        if(map.get("CreatureClassTemplate") != null && map.get("CreatureClassTemplate").size() > 0) {
            List<CreatureClassTemplate> binder;

            // A failure to read the creature class binder is reported on standard output and
            // treated as an empty list, so the import goes on with no templates.
            try {
                binder =
                        dm.accessBinder_CreatureClass().getFullCreatureClassTemplateArrayList();
            } catch (Exception e) {
                binder = new ArrayList<>();
                System.out.println("Error loading classes from file for import.");
            }
            // Every template read from the binder is enabled before it is offered.
            for( CreatureClassTemplate cts : binder){
                cts.setEnabled(true);
            }
            List<CreatureClassTemplate> library = dm.accessCreatureClassTemplateLibrary().getCreatureClassTemplates();
            // Counts matching pairs across the binder and library lists, comparing names without
            // regard to case; a binder name that matches two library entries counts twice.
            int found = 0;
            for(int b = 0;b <  binder.size();b++) {
                for (int l = 0; l < library.size(); l++) {
                    if (binder.get(b).getName().equalsIgnoreCase(library.get(l).getName()))
                        found++;
                }
            }
            // Example: three binder templates, two of whose names are already in the library, give
            // found 2, which is below 3, so the tab is built. If all three match, found is 3 and
            // no tab appears. An empty binder still passes through found == 0.
            if(found == 0 || found < binder.size()) {
                final String manualySpecified = dm.accessCampaign().getRES().getAbsolutePath() + File.separator + "ManuallySpecified";
                panelCreatures = new CreatureClassTemplateMergePanel(manualySpecified);
                Tab creatures = new Tab("Creature Class Templates");
                Node node = panelCreatures.build(binder, dm.accessCreatureClassTemplateLibrary().getCreatureClassTemplates());
                // A null node from the panel means there is nothing to show, so the field is
                // cleared and this type is skipped both on save and in the return check.
                if (node == null)
                    panelCreatures = null;
                else {
                    creatures.setContent(node);
                    tabPane.getTabs().add(creatures);
                }
            }
        }

        if(map.get("Spell") != null && map.get("Spell").size() > 0) {
            System.out.println("found "+map.get("Spell").size()+" spells!");
            final String manualySpecified = dm.accessCampaign().getRES().getAbsolutePath()+File.separator+"ManuallySpecified";
            panelSpells = new FeatureMergePanel(manualySpecified);
            Tab spells = new Tab("Spells");
            Node node = panelSpells.build(map.get("Spell"),dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList());
            spells.setContent(node);
            tabPane.getTabs().add(spells);

        }
        // Called with false after all panels are built, whereas SyncAllTask calls it with true
        // after storing the selections.
        dm.accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(false);
        if(panelItems ==null && panelTraits ==null && panelSpells ==null && panelCreatures == null)
            return false;
        else return true;
    }


    /**
     * Disables the buttons and runs SyncAllTask through the blocker; the shown code re-enables the
     * buttons only when the task fails with a UserVisibleException.
     */
    @Override
    protected void saveLogic() {
        setDisableButtons(true);
        _blocker.bindTo(new SyncAllTask());

    }

    /**
     * Runs behind the blocker built on the window content; the rules consoles are blocked for the
     * whole task and unblocked in finally, whether the task succeeds or throws.
     */
    private class SyncAllTask extends BlockerTask{
        @Override
        protected void performTask() {
            try {

                dm.blockRulesConsoles();
                // Uses the same keys the loader returned, so the archive call receives each type's
                // selection under the name it was loaded under.
                Map<String, List> archmap = new HashMap<>();
                if(panelItems != null) {
                    List<FeatureTrigger> selectedItems = panelItems.getSelected();
                    archmap.put("Item", selectedItems);
                    dm.accessFeatureTriggerLibrary().addToStorage(selectedItems);
                }

                if(panelTraits != null) {
                    List<FeatureTrigger> selectedTraits = panelTraits.getSelected();
                    archmap.put("Trait", selectedTraits);
                    dm.accessFeatureTriggerLibrary().addToStorage(selectedTraits);
                }
                if(panelSpells != null) {
                    List<FeatureBehavior> selectedItems = panelSpells.getSelected();
                    archmap.put("Spell", selectedItems);
                    dm.accessFeatureBehaviorLibrary().addToStorage(selectedItems);
                }
                if(panelCreatures != null) {
                    List<CreatureClassTemplate> selectedItems = panelCreatures.getSelected();
                    archmap.put("CreatureClassTemplate", selectedItems);
                    // Templates are marked dirty before they are added to storage.
                    selectedItems.forEach(c -> c.isDirty(true));
                    dm.accessCreatureClassTemplateLibrary().addToStorage(selectedItems);

                }
                // Archiving comes after storage, so the selections are already in the libraries
                // when the loader archives them.
                resourceLoader.archive(archmap);
                dm.accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(true);
                dm.refreshRulesConsoles();

                // The window is closed through JFXThread.runSafe, only after the binder sync and
                // the console refresh have completed.
                JFXThread.runSafe(() -> instance.closeWindow());
            } catch (UserVisibleException e1) {
                JFXDialog.error(tabPane, e1.getMessage(), e1);
                JFXThread.runSafe(() -> setDisableButtons(false));
            } finally {
                dm.removeBlockRulesConsoles();
            }
        }
    }
}
