package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows one toolbar for the whole group; the first gump of the frame
 * defines it.
 */
public interface SharedToolbarGroupableGump extends GroupableGump {
	JComponent defineSharedToolbar();
}
