package com.calsatro.d20.dm.options;

/**
 * Implemented by the views that show campaign resources (images, tiles), so they can reload them
 * after the resources changed on disk.
 */
public interface RecognizesResourceRefresh {
	void recognizeResourceRefresh();
}
