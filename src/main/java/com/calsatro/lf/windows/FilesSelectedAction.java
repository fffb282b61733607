package com.calsatro.lf.windows;

import java.io.File;

/**
 * Told the files the user chose in a native file dialog; called on the Swing thread.
 */
public interface FilesSelectedAction {
	void filesSelected(File[] files);
}
