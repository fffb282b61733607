/*
 * Models one selectable entry of a downloaded package, keyed by its path-like file key, and turns
 * that key into display text. The part before the first slash picks the type label through
 * formatRES, formatLibrary or formatRules, and the rest, without its extension, becomes the name.
 * Entries start selected and keep their selection only in memory.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

final class ImportableContent {
    private final String fileKey;
    private boolean selected = true;

    ImportableContent(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setSelected(boolean beSelected) {
        selected = beSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public String getFileKey() {
        return fileKey;
    }

    /**
     * Returns null when the key has no slash; "maps/Keep.d20_map" gives "maps".
     */
    public static String resolveType(String fileKey) {
        int firstSlash = fileKey.indexOf('/');
        if (-1 == firstSlash)
            return null;

        return fileKey.substring(0, firstSlash);
    }

    static String formatRES(String type) {
        if (null == type)
            return null;

        if ("CTR".equals(type))
            return "Creature Image";

        if ("FLR".equals(type))
            return "Map Tile Image";

        if ("ITEM".equals(type))
            return "Item Image";

        return null;
    }

    static String formatLibrary(String type) {
        if ("creature".equals(type))
            return "Creature";

        if ("handout".equals(type))
            return "Handout";

        if ("maps".equals(type))
            return "Map";

        return null;
    }

    /**
     * Tries the three label tables in turn; an unknown type, or a key without a slash, is logged
     * and shown as "?!?" rather than thrown.
     */
    public String formatType() {
        try {
            String type = resolveType(fileKey);
            if (null != type) {
                String name = formatRES(type);
                if (null != name)
                    return name;

                name = formatLibrary(type);
                if (null != name)
                    return name;

                name = formatRules(type);
                if (null != name)
                    return name;
            } else {
                type = fileKey;
            }

            throw new Exception("Unrecognized type: " + type);
        } catch (Exception e) {
            // When logging is enabled at that level, the stack trace is kept at debug; otherwise
            // only the message is logged as a warning.
            if (LoggingManager.isLoggingEnabled(ImportableContent.class, 10000))
                LoggingManager.debug(ImportableContent.class, "Failed to formatType", e);
            else
                LoggingManager.warn(ImportableContent.class, "Failed to formatType: " + e.getMessage());
        }
        return "?!?";
    }

    static String formatRules(String type) {
        if ("ManuallySpecified".equals(type))
            return "Game Rule Set";

        return null;
    }

    /**
     * "maps/Keep.d20_map" gives "Keep" before decoding; a key with no slash uses the whole key,
     * and a name with no dot makes substring throw, which is caught and gives "?!?".
     */
    public String formatName() {
        try {
            int firstSlash = fileKey.indexOf('/');
            String name = fileKey.substring(firstSlash + 1);

            int lastDot = name.lastIndexOf('.');
            name = name.substring(0, lastDot);
            name = FileLibrary.decodeIllegalCharacters(name);
            return name;
        } catch (Exception e) {
            if (LoggingManager.isLoggingEnabled(ImportableContent.class, 10000))
                LoggingManager.debug(ImportableContent.class, "Failed to formatName", e);
            else
                LoggingManager.warn(ImportableContent.class, "Failed to formatName: " + e.getMessage());
        }
        return "?!?";
    }
}
