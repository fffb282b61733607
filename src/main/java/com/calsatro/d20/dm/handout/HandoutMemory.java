/*
 * Records, for each handout ID, which character IDs the handout is shared with, and loads or saves
 * that record as an XML file in the campaign. An empty set means shared with everyone and a
 * missing entry means shared with no one. So isSharedWith returns true for any character in the
 * first case and false in the second. The sharing methods are synchronized on the instance; the
 * deprecated map accessors are not.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HandoutMemory {
    private Map<Short, Set<String>> _shared = new HashMap<Short, Set<String>>();

    public synchronized boolean isSharedWith(short handoutID, String characterID) {
        Set<String> share = _shared.get(new Short(handoutID));
        if (null != share) {
            if (share.isEmpty())
                return true;

            return share.contains(characterID);
        }
        return false;
    }

    public synchronized boolean isSharedWithAll(short handoutID) {
        Set<String> share = _shared.get(new Short(handoutID));
        return null != share ? share.isEmpty() : false;
    }

    public synchronized void shareWith(short handoutID, Set<String> share) {
        // The set is copied, so later changes to the caller's set don't change what is stored. An
        // empty set here has the same effect as shareWithAll.
        _shared.put(new Short(handoutID), new HashSet<String>(share));
    }

    public synchronized void shareWithAll(short handoutID) {
        _shared.put(new Short(handoutID), new HashSet<String>());
    }

    public synchronized void shareWithNone(short handoutID) {
        _shared.remove(new Short(handoutID));
    }

    @Deprecated
    public HandoutMemory() {
    }

    @Deprecated
    public Map<Short, Set<String>> getShared() {
        // Returns the live map, not a copy.
        return _shared;
    }

    @Deprecated
    public void setShared(Map<Short, Set<String>> shared) {
        this._shared = shared;
    }

    /**
     * Returns a new, empty memory when the file is missing or can't be read; read errors are
     * logged, not thrown.
     */
    public static HandoutMemory read(DM dm) {
        File memory = dm.accessCampaignConcrete().getHandoutMemoryFile();
        if (memory.exists())
            try {
                // If the file's content is not a HandoutMemory, the cast fails and the empty
                // fallback is returned.
                return (HandoutMemory) XML.fromXML(memory);
            } catch (Exception e) {
                LoggingManager.severe(HandoutMemory.class, "Failed to read memory", e);
            }

        return new HandoutMemory();
    }

    /**
     * Write errors are logged and not passed to the caller.
     */
    public void write(DM dm) {
        File memory = dm.accessCampaignConcrete().getHandoutMemoryFile();
        try {
            XML.toXML(this, memory);
        } catch (Exception e) {
            LoggingManager.severe(HandoutMemory.class, "Failed to write memory", e);
        }
    }
}
