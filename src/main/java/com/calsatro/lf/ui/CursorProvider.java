package com.calsatro.lf.ui;

import java.awt.Cursor;

/**
 * A value that supplies the cursor shown over it, for example in a table cell.
 */
public interface CursorProvider {
	Cursor provideCursor();
}
