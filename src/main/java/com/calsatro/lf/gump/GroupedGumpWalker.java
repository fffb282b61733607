package com.calsatro.lf.gump;

import java.util.List;

/**
 * Visits the gumps grouped in one frame, in tab order.
 */
public interface GroupedGumpWalker {
	void walk(List<GroupableGump> orderedGroup);
}
