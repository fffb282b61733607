/*
 * Converts a campaign's stored handouts from the legacy reference format to templates when the
 * handout folder's refs.meta still holds legacy references. process loads that map, and for each
 * entry upgradeHandout builds a template and a stored reference and copies the metadata. It then
 * embeds the source file's bytes or records the URL, and writes the template to its own file. Once
 * every entry is converted, refs.meta is overwritten with the new references. An exception from
 * any entry stops the run before that rewrite, leaving already written template files in place.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.dm.handout.HandoutReference;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Upgrades Handouts from the Legacy format (a HandoutReference implementation) to refactored approach (a HandoutTemplate implementation).
 *
 */
class UpgradeLegacyHandoutsLogic {
    /**
     * Static helpers only; never instantiated.
     */
    private UpgradeLegacyHandoutsLogic() {
    }

    private static File refsFile(File stored) {
        return new File(stored, "refs.meta");
    }

    /**
     * Returns null, meaning nothing to upgrade, when refs.meta is absent, deserializes to an empty
     * map, or its first value is not a HandoutReference; only that first value is checked.
     */
    private static Map<Short, HandoutReference> loadLegacyReferences(File stored) throws Exception {
        File legacyReferences = refsFile(stored);
        if (!legacyReferences.isFile())
            return null;

        Map<Short, HandoutReference> map = (Map) XML.fromXML(legacyReferences);
        if (map.isEmpty())
            return null;

        Iterator<?> it = map.values().iterator();
        if (!(it.next() instanceof HandoutReference))
            return null;

        return map;
    }

    /**
     * Returns quietly when the handout folder or legacy references are missing; any exception from
     * loading, converting or writing propagates to the caller.
     */
    static void process(CampaignBootstrap_DM bootstrap) throws Exception {
        File handoutsFolder = new File(bootstrap.getStored(), "handout");
        if (!handoutsFolder.isDirectory()) {
            LoggingManager.info(UpgradeLegacyHandoutsLogic.class, "stored/handouts does not exist");
            return;
        }

        Map<Short, HandoutReference> legacyRefs = loadLegacyReferences(handoutsFolder);
        if (null == legacyRefs)
            return;

        LoggingManager.info(UpgradeLegacyHandoutsLogic.class, "Upgrading legacy handouts...");

        Map<Short, StoredHandoutReference> upgradedRefs = new HashMap<>();

        Iterator<Map.Entry<Short, HandoutReference>> iterator = legacyRefs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Short, HandoutReference> entry = iterator.next();
            Short id = entry.getKey();
            HandoutReference legacy = entry.getValue();

            upgradeHandout(upgradedRefs, id, legacy, handoutsFolder);
        }

        // Written last, after every template file, so the index only refers to handouts that were
        // converted.
        XML.toXML(upgradedRefs, refsFile(handoutsFolder), true);
    }

    private static void upgradeHandout(Map<Short, StoredHandoutReference> upgradedReferences, Short id, HandoutReference legacyEntry, File handoutsFolder) throws Exception {
        // Each template is stored beside refs.meta as "<id>.obj", e.g. id 12 gives "12.obj".
        File upgradedFile = new File(handoutsFolder, id.toString() + ".obj");

        HandoutTemplate upgraded = new HandoutTemplate();
        upgraded.setName(legacyEntry.getName());
        upgraded.setModule(legacyEntry.getModule());

        StoredHandoutReference reference = new StoredHandoutReference(upgraded);
        reference.setID(legacyEntry.getID());
        reference.setBornOnDate(legacyEntry.getBornOnDate());
        reference.setCategory(legacyEntry.getCategory());

        {
            String type = legacyEntry.getFileType();
            String legacyLocation = legacyEntry.getLocation();

            // A "url" file type keeps the legacy location as the link; any other type treats the
            // location as a local file path whose extension picks the handout type.
            if ("url".equals(type)) {
                upgraded.setType(HandoutTemplate.DataType.URL);
                upgraded.assignURL(legacyLocation);
            } else {
                String filenameExtension = fileExtension(legacyLocation);
                upgraded.setFilenameExtension(filenameExtension);
                upgraded.setType(Console_HandoutLibrary.getHandoutType(filenameExtension));

                byte[] rawData = readLegacySource(legacyLocation);
                // A missing or unreadable source still yields an upgraded handout, only without
                // raw data.
                if (null != rawData)
                    upgraded.assignRawData(rawData);
            }
        }

        // The reference is added before the template file is written, but the map reaches disk
        // only in process.
        upgradedReferences.put(id, reference);

        XML.toXML(upgraded, upgradedFile, true);
    }

    /**
     * Returns the whole file's bytes, or null after logging a warning when the path is not a
     * regular file or reading fails.
     */
    private static byte[] readLegacySource(String legacyLocation) {
        File legacyFile = new File(legacyLocation);
        if (legacyFile.isFile()) {
            try {
                return FileLibrary.getBytesFromSmallFile(legacyFile);
            } catch (IOException e) {
                LoggingManager.warn(UpgradeLegacyHandoutsLogic.class, "Failed to read legacy file", e);
            }
        } else {
            //File not found
            LoggingManager.warn(UpgradeLegacyHandoutsLogic.class, "The legacy handout source file could not be found: " + legacyLocation);
        }
        return null;
    }

    /**
     * Lowercased text after the last dot, or an empty extension when there is no dot or the dot is
     * first or last; e.g. "map.PNG" gives "png", while ".hidden" and "notes." give none.
     */
    private static String fileExtension(String location) {
        String extension = "";
        // get the extension and determine file type
        int index = location.lastIndexOf('.');
        if (index > 0 && index < location.length() - 1) {
            extension = location.substring(index + 1).toLowerCase();
        }
        return extension;
    }
}
