/*
 * Hosts the creature class template library as a Swing component that embeds a JavaFX scene. On
 * first build it creates a CreatureClassTemplateTableWrap from the DM's library service and places
 * that table's node in the centre of a BorderPane scene. Later refresh and blocking calls are
 * passed to that table once it exists. Other views can temporarily replace the scene root and then
 * restore it. A static helper imports templates packed in a GlavBall archive into the DM.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate;

import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_DM;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.res.server.ResWiring;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.Icon;
import javax.swing.JComponent;

public class Console_CreatureClassTemplateLibrary extends Console_Abstract_Game implements FxReplaceableSceneParent {

    /**
     * Replaced by a new panel in buildContent_Initial, so the panel from this initializer is never
     * the one returned.
     */
    private JFXPanel fxPanel = new JFXPanel();
    private Scene scene;
    /**
     * Holds the scene's original root while a temporary parent is shown, so setTempParent must run
     * before restoreParent.
     */
    private Parent stash;
    private DM dm;
    private CreatureClassTemplateTableWrap table;
    private CreatureClassTemplateLibraryService_DM service;

    public Console_CreatureClassTemplateLibrary(DM dm) {
        this.dm = dm;
        service = dm.accessCreatureClassTemplateLibrary();
    }

    public void reloadTable() {
        if (table != null)
            table.runRefreshTask();
    }

    @Override
    public void reap() {

    }

    @Override
    public String getName() {
        return "Creature Class Template Library";
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.LIBRARY_ICON;
    }

    protected JComponent buildContent_Initial() {

        // Scene construction is queued onto the JavaFX thread through JFXThread.runSafe, so the
        // panel may be returned before its scene has been set.
        fxPanel = new JFXPanel();

        JFXThread.runSafe(() -> {
            refresh();
            // The table is built from the service's current template list, and buildTable also
            // stores it in the table field that the delegating methods check.
            scene = createMainScene(buildTable(service.getCreatureClassTemplates()).peekNode());
            JFXCommon.loadCSS(scene, JFXLAF.peekCSS());
            fxPanel.setScene(scene);
        });

        return fxPanel;
    }

    private Scene createMainScene(Node node) {
        BorderPane border = JFXLAF.Pn.borderPane();
        Scene scene = new Scene(border);
        JFXLAF.loadCSS(scene);
        border.setCenter(node);
        return scene;
    }

    @JFXThreadSafe
    private CreatureClassTemplateTableWrap buildTable(List<CreatureClassTemplate> cts) {
        table = new CreatureClassTemplateTableWrap(dm, cts, this);
        return table;
    }

    @Override
    public void setTempParent(Parent parent) {
        // Swaps the root instead of the scene, so the panel and its CSS stay in place; a second
        // call before restoreParent would overwrite the stashed original.
        stash = scene.getRoot();
        scene.setRoot(parent);
    }

    @Override
    public void restoreParent() {
        // Refreshes the table before putting it back, so changes made in the temporary view show
        // up once the original root returns.
        if (table != null)
            table.runRefreshTask();
        scene.setRoot(stash);
    }

    @Override
    public void addBlocking() {
        if (table != null) {
            table.addBlocking();
        }
    }

    /**
     * Unlike the null-checked delegators, these two reach through the table directly and so need
     * buildContent_Initial's table build to have run first.
     */
    public BlockerRegion getBlocker(){
        return table.getBlocker();
    }
    public boolean isBlocking(){
        return table.getBlocker().isBlocekd();
    }

    @Override
    public void removeBlocking() {
        if (table != null)
            table.removeBlocking();
    }

    public static ArrayList<StoredCreatureClassTemplateReference> extractCreatureClassTemplateFromBall(
            final DM _dm,
            final BlockerView accessAppBlockerView,
            final GlavBall glavball,
            final ResWiring wiring,
            final boolean _encrypted) throws UserVisibleException {

        // Only entries that parse are collected; for example, keys
        // ["creatureclasstemplate_a.d20_cts", "notes.txt"] yield at most one reference.
        ArrayList<StoredCreatureClassTemplateReference> importedCTS = new ArrayList<>();
        List<String> fileKeys = glavball.getFileKeys();
        // An archive with no entries is rejected, but one whose entries all fail the name filter
        // returns an empty list without error.
        if(fileKeys.isEmpty())
            throw new UserVisibleException("This file does not appear to be a valid .d20_cts file.");

        for (String entry : fileKeys) {
            if (entry.startsWith("creatureclasstemplate") && entry.endsWith(".d20_cts"))
                try {
                    byte[] data = glavball.unpackToMemory(entry);
                    // The unpacked bytes are deserialized as XML and cast, so an entry of another
                    // type throws and lands in the catch below.
                    CreatureClassTemplate cts = (CreatureClassTemplate) XML.fromXML(data);
                    cts.setEncrypted(_encrypted);

                    StoredCreatureClassTemplateReference ref = new StoredCreatureClassTemplateReference(cts);
                    // Each template is registered on the DM before being added to the result, so
                    // the list mirrors what was stored.
                    _dm.addStoredCreatureClassTemplate(ref);
                    importedCTS.add(ref);

                } catch (Exception e) {
                    String msg = "Failed to import Handout";
                    D20LF.Dlg.showError(accessAppBlockerView, msg);
                }
        }
        return importedCTS;
    }
}
