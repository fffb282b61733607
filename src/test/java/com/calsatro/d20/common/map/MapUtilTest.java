package com.calsatro.d20.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * The floor painter's bucket fill on a map a few hundred cells across: an open area split by a
 * wall column fills completely on its own side of the wall and leaves the other side alone.
 */
class MapUtilTest {

	@Test
	void floodFillsAWideOpenFloorUpToTheWall() {
		short[][] floor = new short[400][500];
		for(int row = 0; row < 400; row++)
			floor[row][300] = 7;

		MapUtil.flood(floor, new Point(10, 20), (short) 3);

		assertEquals(3, floor[399][299]);
		assertEquals(3, floor[0][0]);
		assertEquals(7, floor[200][300]);
		assertEquals(0, floor[200][301]);
	}
}
