package com.calsatro.d20.common.lf;

/**
 * Told by a tumbler how far its value was stepped up (positive) or down (negative).
 */
public interface D20TumblerListener {

	void recognizeTumblerDelta(int delta);
}
