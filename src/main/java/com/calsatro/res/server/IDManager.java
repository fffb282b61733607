/*
 * Tracks which short IDs are free and which have been handed out, moving each ID between two maps
 * while holding the object's lock. The constructor never puts IDs 0 to reserveCount-1 into the
 * free pool, so they are held only if assignID or unassignID adds them.
 */
package com.calsatro.res.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class IDManager {
    private static final Object PRESENT = new Object();
    private short reserveCount;
    private LinkedHashMap available;
    private HashMap assigned;

    public IDManager(short reserveCount, short min, short max) {
        this.reserveCount = reserveCount;
        // This is only a capacity hint for the two maps; the loops below decide which IDs are
        // actually added.
        int size = (max+(-min)-reserveCount)+1;
        this.available = new LinkedHashMap((size*3)/2+1);
        this.assigned = new HashMap((size*3)/2+1);
        // Non-negative IDs go in first in ascending order, then negatives from -1 down to min+1,
        // so min itself is excluded. LinkedHashMap keeps that order; for example, reserveCount 2,
        // min -3 and max 4 give 2, 3, 4, -1, -2. The counter is an int, so a max of
        // Short.MAX_VALUE cannot wrap.
        for( int id = reserveCount; id <= max; id++ )
            this.available.put(new Short((short) id),PRESENT);
        for( short id = -1; id > min; id-- )
            this.available.put(new Short(id),PRESENT);
    }

    public short getReserveCount() {
        return this.reserveCount;
    }

    public synchronized boolean isAssigned(short id) {
        return this.assigned.containsKey(new Short(id));
    }

    public synchronized boolean isAvailable(short id) {
        return this.available.containsKey(new Short(id));
    }

    /**
     * Hands out the earliest free ID in insertion order; a newly freed ID from unassignID is
     * appended at the end, so it is reused only after the others. When nothing is free,
     * iterator().next() throws NoSuchElementException.
     */
    public synchronized Short getNextIDToAssign() {
        Short result = (Short) this.available.keySet().iterator().next();
        this.available.remove(result);
        this.assigned.put(result,PRESENT);
        return result;
    }

    public synchronized void assignID(Short id) {
        this.available.remove(id);
        this.assigned.put(id,PRESENT);
    }

    public synchronized void unassignID(Short id) {
        this.assigned.remove(id);
        this.available.put(id,PRESENT);
    }

    public synchronized void unassignAll() {
        for( Iterator i=this.assigned.keySet().iterator(); i.hasNext(); ) {
            Short id = (Short) i.next();
            i.remove();
            this.available.put(id,PRESENT);
        }
    }
}
