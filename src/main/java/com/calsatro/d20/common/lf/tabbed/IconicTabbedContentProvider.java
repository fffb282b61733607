package com.calsatro.d20.common.lf.tabbed;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One tab of an IconicTabbedContentArea: its icon, and its content each time it is selected.
 */
public interface IconicTabbedContentProvider {

	Icon declareIcon();

	JComponent requestContent();
}
