package com.calsatro.d20.dm.console.createmap;

/**
 * A tool that takes over the map canvas of CreateMapReduxWRP until it commits or is cancelled.
 */
interface SubMode {
	void addressMapCanvas(MapCanvasArea canvasArea);

	void cancel();
}
