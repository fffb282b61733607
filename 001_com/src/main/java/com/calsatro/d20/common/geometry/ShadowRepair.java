package com.calsatro.d20.common.geometry;

import java.awt.geom.Area;

/**
 * Cleans up the area a light is found to light, such as the slivers that shadow casting leaves.
 */
public interface ShadowRepair {

	Area scrubArea(Area visibleArea);
}
