package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump that asks before its tab is closed.
 */
public interface ConfirmOnCloseGroupableGump extends GroupableGump {
	/**
	 * @param parent the component the question is shown over
	 * @return whether the tab may close
	 */
	boolean confirmOnClose(JComponent parent);
}
