package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * Builds the view it stands for.
 */
public interface BuildsContent {

	JComponent buildContent();
}
