/*
 * Records which roster types are collapsed as a set of type strings, so state is keyed by each
 * area's control type rather than by the area object. countCollapsed is the size of that set,
 * which the roster layout uses when sizing groups.
 */
package com.calsatro.d20.common.init;

import java.util.HashSet;
import java.util.Set;

public class RosterGumpMemory {
    private Set<String> collapsedTypes = new HashSet<String>();

    public boolean isCollapsed(RosterGroupArea rosterGroup) {
        String rosterType = rosterGroup.accessControl().defineRosterType();
        return collapsedTypes.contains(rosterType);
    }

    public void assignCollapsed(RosterGroupArea rosterGroup, boolean collapsed) {
        String rosterType = rosterGroup.accessControl().defineRosterType();
        if (collapsed) {
            collapsedTypes.add(rosterType);
        } else {
            collapsedTypes.remove(rosterType);
        }
    }

    public int countCollapsed() {
        return collapsedTypes.size();
    }

    /**
     * Returns the live set, so changes made through it directly alter isCollapsed and
     * countCollapsed.
     */
    @Deprecated
    public Set<String> getCollapsed() {
        return collapsedTypes;
    }

    /**
     * Replaces the set outright; all later queries use the given set.
     */
    @Deprecated
    public void setCollapsed(Set<String> collapsedTypes) {
        this.collapsedTypes = collapsedTypes;
    }
}
