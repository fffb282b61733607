package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * Provides the content that takes the place of a body while it is shown.
 */
public interface BodyReplacer {

	JComponent provideContent();
}
