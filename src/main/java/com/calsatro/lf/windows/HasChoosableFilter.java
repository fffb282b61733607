package com.calsatro.lf.windows;

import com.calsatro.common.util.FileFilterForExtension;

/**
 * A file dialog that offers the user a choice of file filters.
 */
public interface HasChoosableFilter {
	void addChoosableFileFilter(FileFilterForExtension filter);
}
