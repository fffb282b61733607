package com.calsatro.lf.gump;

/**
 * Told when a gump is added to the tabletop or removed from it.
 */
public interface TabletopGumpActivityListener {
	void recognizeGumpAdded(TabletopGump gump);

	void recognizeGumpRemoved(TabletopGump gump);
}
