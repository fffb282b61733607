/*
 * Turns a list of library objects into table rows and writes a user-chosen selection of them into
 * a CommonRulesLibrary, and reads such objects out of nested GlavBall archives. Extraction walks
 * the outer ball's keys under a category folder and unpacks each matching archive into a second
 * ball. It then parses every key under the same category there from XML into a LibraryObject. Each
 * helper is static. importObjects is synchronized on the class, so two imports never change a
 * library at the same time.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ImportLibraryObjectService {
    /**
     * Each row pairs an incoming object with how many library objects findSame reports for it, so
     * the table can show the conflicts. The returned list keeps the input order.
     */
    public static List<ImportLibraryObjectTable.ImportTableItem> buildTable(List<LibraryObject> newObjects, CommonRulesLibrary library) {
        List<ImportLibraryObjectTable.ImportTableItem> result = new ArrayList<>();
        for (LibraryObject object : newObjects) {
            // Null objects are skipped, and a null library yields an empty list rather than a
            // failure.
            if( object != null && library != null) {
                ImportLibraryObjectTable.ImportTableItem item = new ImportLibraryObjectTable.ImportTableItem(object, library.findSame(object).size());
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The import type decides how objects that findSame matches are handled. The library methods
     * used here may throw the declared IOException, XMLException or UserVisibleException, which
     * pass straight to the caller.
     */
    public static synchronized void importObjects(CommonRulesLibrary library, List<LibraryObject> toImport, ImportTypes importType) throws IOException, XMLException, UserVisibleException {
        switch (importType) {
            case MergeAll:
                library.addDeleteSame(toImport);
                break;
            case MergeEnabled:
                //delete the enabled items matching the imported ones, then add the imported ones as enabled
                List<LibraryObject> same = new ArrayList<>();
                toImport.forEach(entry -> {
                    List<LibraryObject> sameObjects = library.findSame(entry);
                    List<LibraryObject> sameEnabled = sameObjects.stream().filter(object -> object.isEnabled()).collect(Collectors.toList());
                    if (!sameEnabled.isEmpty()) {
                        same.addAll(sameEnabled);
                    }
                    entry.setEnabled(true);
                });
                // Every entry's matches are gathered before anything is deleted, and the delete
                // runs once before the add, so the new entries are never among the deleted ones.
                if (!same.isEmpty()) {
                    library.deleteFromStorage(same);
                }

                library.addToStorage(toImport);
                break;
            case PreserveEnabled:
                // Existing matches stay as they are and every imported copy is stored disabled, so
                // the library keeps its current enabled version.
                toImport.forEach(object -> object.setEnabled(false));
                library.addToStorage(toImport);
                break;
            case PreserveDisabled:
                library.addAndDisableSame(toImport);
                break;
        }
    }

    /**
     * Matches on a folder prefix with the slash appended. For category "spells", "spells/a.lib" is
     * kept but "spellsExtra/a.lib" is not.
     */
    public static List<String> getRelevantKeys(String category, GlavBall glavBall) {
        ArrayList<String> keys = new ArrayList<>();
        for (String key : glavBall.getFileKeys()) {
            if (key.startsWith(category + "/")) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static List<LibraryObject> extractLibraryObjectsFromBall(GlavBall glavball, boolean _encrypted, String category, String extesnion) throws com.lorbenix.common.control.exception.UserVisibleException {
        List<LibraryObject> imported = new ArrayList<>();
        List<String> fileKeys = getRelevantKeys(category, glavball);
        // Thrown before any unpacking when the outer archive has no entry under the category.
        if (fileKeys.isEmpty()) {
            throw new com.lorbenix.common.control.exception.UserVisibleException("This file does not appear to be a valid ." + extesnion + " file.");
        }
        for (String entry : fileKeys) {
            // Only entries ending in a dot plus the extension are unpacked. With extension "lib",
            // "spells/a.lib" is read and "spells/readme.txt" is ignored.
            if (entry.startsWith(category) && entry.endsWith('.' + extesnion)) {
                try {
                    byte[] data = glavball.unpackToMemory(entry);
                    GlavBall ball = new GlavBall(data);
                    List<String> files = getRelevantKeys(category, ball);
                    for (String key : files) {
                        // Each key of the inner ball is parsed as one object. A payload of another
                        // type fails the cast here.
                        LibraryObject feature = (LibraryObject) XML.fromXML(ball.unpackToMemory(key));
                        feature.setEncrypted(_encrypted);
                        imported.add(feature);
                    }
                } catch (Exception e) {
                    String message = "Failed to import " + category;
                    throw new com.lorbenix.common.control.exception.UserVisibleException(message + ": " + e.getMessage());
                }
            }
        }
        return imported;
    }
}
