/*
 * Imports creature files in the native format. The user picks the files. Each file is read into a
 * GlavBall, and its category entities are imported into the DM's resource store. Creature
 * templates are then pulled out of the same GlavBall and rewired with the result of that import. A
 * legacy file is converted first, but only after the user confirms. A file that fails is logged
 * and reported, and the rest of the files are still imported.
 */
package com.calsatro.d20.dm.console.creature;

import com.ralvavia.plugin.api.CreatureImportServices;
import com.ralvavia.plugin.api.ImportCreatureException;
import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.ralvavia.plugin.api.ImportMessageLog;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.res.server.ResWiring;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Imports creatures stored in the native d20Pro format, converting legacy files on request.
 */
public class ImportCreaturePlugin_Native implements ImportCreaturePlugin {
    /**
     * The DM supplies the blocker view for error dialogs, the resource store and the crypt packet
     * used during import.
     */
    private final DM _dm;

    ImportCreaturePlugin_Native(DM dm) {
        _dm = dm;
    }

    @Override
    public String getPluginName() {
        return "d20Pro";
    }

    @Override
    public List<CreatureTemplate> importCreatures(CreatureImportServices css, ImportMessageLog feedback) throws ImportCreatureException {
        List<File> files = css.chooseFiles(this);


        List<CreatureTemplate> creatures = new ArrayList<>();

        for (File file : files) {
            // The try is inside the loop, so one bad file only shows an error. Creatures gathered
            // from the other files are still returned.
            try {
                creatures.addAll(importd20Pro(css, file));
            } catch (Exception e) {
                String cause = "Failed to import creature from " + file.getAbsolutePath();
                LoggingManager.severe(ImportCreaturePlugin_Native.class, cause, e);

                D20LF.Dlg.showError(_dm.accessAppBlockerView(), cause, e);
            }
        }

        return creatures;
    }

    /**
     * Returns an empty list if the user declines conversion or conversion fails. Any other failure
     * is thrown to the caller.
     */
    public List<CreatureTemplate> importd20Pro(CreatureImportServices css, File source) throws Exception {
        if (Console_AbstractLibrary.isLegacy(source)) {
            JComponent anchor = css.accessAnchor();

            String questLegacy = "This file appears to be a legacy d20Pro Creature.  Attempt to convert it?";
            if (!D20LF.Dlg.showConfirmation(anchor, questLegacy))
                return Collections.emptyList();

            try {
                // From here on, source points at the converted file, so the steps below read the
                // converted file, not the legacy one.
                source = Console_AbstractLibrary.convertZipToGlavBall(source);
            } catch (Exception e) {
                String cause = "Failed to convert legacy Creature";
                LoggingManager.warn(ImportCreaturePlugin_Native.class, cause, e);
                D20LF.Dlg.showError(anchor, cause, e);

                return Collections.emptyList();
            }


        }
        // The whole file is read into memory at once.
        byte[] data = FileLibrary.getBytesFromSmallFile(source);
        GlavBall glav = new GlavBall(data);


        boolean convertIDs = false;
        // The wiring returned here is applied to the extracted templates below, so the entity
        // import has to run before rewiring.
        ResWiring wiring = _dm.accessRES().importCategoryEntities(glav, _dm.getCryptPacket(), convertIDs);

        List<CreatureTemplate> creatures = DecisionVC_AcceptUploadedCreature.extractTemplates(_dm, glav);
        DecisionVC_AcceptUploadedCreature.rewireCreatures(creatures, wiring);

        String results = "Imported creatures: " + ObjectLibrary.formatCollection(creatures, ", ");
        LoggingManager.info(ImportCreaturePlugin_Native.class, results);

        return creatures;
    }

    @Override
    public FileFilterForExtension getPluginFileFilter() {
        return new NativeFileFilter();
    }

    /**
     * Matches files with the d20_ctr extension.
     */
    public static final class NativeFileFilter extends FileFilterForExtension {

        public NativeFileFilter() {
            super("d20_ctr", "Native d20Pro format");
        }

    }
}
