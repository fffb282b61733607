package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows one component on its east side for the whole group.
 */
public interface SharedEastPopGroupableGump extends GroupableGump {
	JComponent defineSharedEastPop();
}
