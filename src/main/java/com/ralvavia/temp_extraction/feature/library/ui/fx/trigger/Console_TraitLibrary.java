/*
 * Hosts the trait library console as a JavaFX scene inside a Swing JFXPanel, and imports traits
 * from archive files. Building the content creates a GenericTraitTableWrap over the library's
 * "Trait" triggers. This console is passed to that table as its replaceable scene parent, so an
 * editor can swap the scene root and later hand it back. Blocking and refresh requests go on to
 * the table once it exists. The static import reads matching entries from a GlavBall, keeps only
 * those whose type is "Trait" and registers each one with the DM.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;
import com.ralvavia.temp_extraction.plugin.feature.service.library.trigger.FeatureTriggerLibraryService_DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.res.server.ResWiring;

import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.Icon;
import javax.swing.JComponent;

public class Console_TraitLibrary extends Console_Abstract_Game implements FxReplaceableSceneParent {


    private JFXPanel fxPanel;

    private Scene scene;
    /**
     * Holds the root saved by setTempParent until restoreParent puts it back; a second
     * setTempParent before restoreParent overwrites it and loses the earlier root.
     */
    private Parent stash;

    private DM dm;
    /**
     * Stays null until buildTable runs, which is why reloadTable, addBlocking and removeBlocking
     * check it first.
     */
    private FeatureTriggerTableWrap table;
	private FeatureTriggerLibraryService_DM service;

    public Console_TraitLibrary(DM dm) {
        this.fxPanel = new JFXPanel();
        this.dm = dm;
        this.service = this.dm.accessFeatureTriggerLibrary();
    }

    @Override
    public void reap(){

    }

    @Override
    public void refresh() {
        super.refresh();
        // On the first build, refresh is called before buildTable, so at that point this does
        // nothing.
        reloadTable();
    }

    public void reloadTable(){
        if(table != null){
            table.runRefreshTask();
        }
    }

    @Override
    public String getName() {
        return "Trait Library";
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.LIBRARY_ICON;
    }

    protected JComponent buildContent_Initial() {
        this.fxPanel = new JFXPanel();

        JFXThread.runSafe(() -> {
            this.refresh();
            // The table's node becomes the center of a new scene, which gets the look-and-feel CSS
            // before it is set on the panel.
            scene = createMainScene(buildTable(
                    this.service.getFeatureTriggers("Trait")).peekNode());
            JFXCommon.loadCSS(scene, JFXLAF.peekCSS());
            fxPanel.setScene(scene);
        });

        return this.fxPanel;
    }

    private Scene createMainScene(Node node) {
        BorderPane border = JFXLAF.Pn.borderPane();
        Scene scene = new Scene(border);
        JFXLAF.loadCSS(scene);
        border.setCenter(node);
        return scene;
    }

    @JFXThreadSafe
    private FeatureTriggerTableWrap buildTable(List<FeatureTrigger> triggers) {
        List<GenericTrait> trits = new ArrayList<>();
        for(FeatureTrigger trigger : triggers){
            // Every trigger the service returns for "Trait" must be a GenericTrait, or this cast
            // throws.
            trits.add((GenericTrait) trigger);
        }
        this.table = new GenericTraitTableWrap(this.dm,
                trits, this);
        return this.table;
    }




    @Override
    public void setTempParent(Parent parent) {
        // Keeps the current root so restoreParent can bring it back once the temporary parent is
        // done.
        this.stash = this.scene.getRoot();
        this.scene.setRoot(parent);
    }

    @Override
    public void restoreParent() {
        // Refreshes the table first, so edits made in the temporary parent show once the original
        // root returns.
        this.table.runRefreshTask();
        this.scene.setRoot(this.stash);
    }

    @Override
    public void addBlocking(){
        if(this.table != null){
            this.table.addBlocking();
        }
    }

    @Override
    public void removeBlocking(){
        if(this.table != null){
            this.table.removeBlocking();
        }
    }

    public static ArrayList<StoredFeatureTriggerReference> extractTraitFromBall(DM _dm, BlockerView accessAppBlockerView,
                                                                                GlavBall glavball, ResWiring res, boolean _encrypted) throws UserVisibleException {
        ArrayList<StoredFeatureTriggerReference> importedTriggers = new ArrayList<>();

        // An archive with no entries at all is rejected as a whole with a user-visible error.
        List<String> fileKeys = glavball.getFileKeys();
        if (fileKeys.isEmpty()) {
            throw new UserVisibleException("This file does not appear to be a valid .d20_trigger file.");
        }

        for (String entry : fileKeys) {
            // Only keys that start with "trigger" and end with ".d20_trigger" are read, such as
            // "trigger_1.d20_trigger"; any other key is ignored.
            if (entry.startsWith("trigger") && entry.endsWith(".d20_trigger")) {
                try {
                    byte[] data = glavball.unpackToMemory(entry);
                    FeatureTrigger template = (FeatureTrigger) XML.fromXML(data);
                    // Triggers of any other type are skipped without being stored or reported.
                    if(!template.getType().equals("Trait")){continue;}

                    // The caller's encryption flag is applied to each imported template before it
                    // is stored.
                    template.setEncrypted(_encrypted);
                    StoredFeatureTriggerReference ref = new StoredFeatureTriggerReference(template);
                     _dm.addStoredFeatureTrigger(ref);
                    importedTriggers.add(ref);
                } catch (Exception e) {
                    String msg = "Failed to import Trait";
                    D20LF.Dlg.showError(accessAppBlockerView, msg);
                }
            }
        }
        return importedTriggers;
    }
}
