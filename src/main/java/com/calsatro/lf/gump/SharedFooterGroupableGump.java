package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows one footer for the whole group.
 */
public interface SharedFooterGroupableGump extends GroupableGump {
	JComponent defineSharedFooter();
}
