package com.calsatro.lf.gump;

/**
 * Picks a gump among those open: only gumps of the allowed classes (any, if null) are offered to
 * wantsGump.
 */
public interface GumpRetrieverStrategy {
	Class<? extends TabletopGump>[] allowedGumps();

	boolean wantsGump(TabletopGump gump);
}
