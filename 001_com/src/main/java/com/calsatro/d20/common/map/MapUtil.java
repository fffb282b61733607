package com.calsatro.d20.common.map;

import java.awt.Point;
import java.util.ArrayDeque;

public class MapUtil
{
	private MapUtil()
	{
	}

	/**
	 * 4-connected fill of mask[y][x] from startLocation. Every connected cell equal to the start
	 * value gets newValue. Assumes every row is as long as mask[0].
	 */
	public static void floodMask(int[][] mask, Point startLocation, int newValue)
	{
		int oldValue = mask[startLocation.y][startLocation.x];
		// This check is required. If the values were equal, filled cells would still match the
		// goal and the fill would never end.
		if(newValue != oldValue)
		{
			fillMask(mask, startLocation.x, startLocation.y, newValue, oldValue);
		}
	}

	private static void fillMask(int[][] mask, int column, int row, int newValue, int floodGoal)
	{
		// Writing the cell first marks it as visited before queuing it. Pending cells are kept
		// in a work list rather than on the call stack.
		mask[row][column] = newValue;
		ArrayDeque<int[]> pending = new ArrayDeque<int[]>();
		pending.push(new int[] { column, row });

		// Make sure that we leave room for the maximum index of the row/column
		int maxRow = mask[0].length - 1;
		// Going by the code, maxColumn bounds the row index and maxRow bounds the column index.
		int maxColumn = mask.length - 1;

		while(!pending.isEmpty())
		{
			int[] cell = pending.pop();
			column = cell[0];
			row = cell[1];

			if(row > 0)
			{
				// Check mask above.
				if(mask[row - 1][column] == floodGoal)
				{
					mask[row - 1][column] = newValue;
					pending.push(new int[] { column, row - 1 });
				}
			}
			if(row < maxColumn)
			{
				// check mask below
				if(mask[row + 1][column] == floodGoal)
				{
					mask[row + 1][column] = newValue;
					pending.push(new int[] { column, row + 1 });
				}
			}
			if(column > 0)
			{
				// check mask left
				if(mask[row][column - 1] == floodGoal)
				{
					mask[row][column - 1] = newValue;
					pending.push(new int[] { column - 1, row });
				}
			}
			if(column < maxRow)
			{
				// check the mask right
				if(mask[row][column + 1] == floodGoal)
				{
					mask[row][column + 1] = newValue;
					pending.push(new int[] { column + 1, row });
				}
			}
		}
	}

	/**
	 * Same fill as floodMask, for short masks.
	 */
	public static void flood(short[][] mask, Point startLocation, short newValue)
	{
		short oldValue = mask[startLocation.y][startLocation.x];
		
		if(newValue != oldValue)
		{
			fillShorts(mask, startLocation.x, startLocation.y, newValue, oldValue);
		}
	}

	private static void fillShorts(short[][] mask, int column, int row, short newValue, short floodGoal)
	{
		mask[row][column] = newValue;
		ArrayDeque<int[]> pending = new ArrayDeque<int[]>();
		pending.push(new int[] { column, row });
		
		// Make sure that we leave room for the maximum index of the row/column
		int maxRow = mask[0].length - 1;
		int maxColumn = mask.length - 1;

		while(!pending.isEmpty())
		{
			int[] cell = pending.pop();
			column = cell[0];
			row = cell[1];

			if(row > 0)
			{
				// Check above.
				if(mask[row - 1][column] == floodGoal)
				{
					mask[row - 1][column] = newValue;
					pending.push(new int[] { column, row - 1 });
				}
			}
			if(row < maxColumn)
			{
				// check below
				if(mask[row + 1][column] == floodGoal)
				{
					mask[row + 1][column] = newValue;
					pending.push(new int[] { column, row + 1 });
				}
			}
			if(column > 0)
			{
				// check left
				if(mask[row][column - 1] == floodGoal)
				{
					mask[row][column - 1] = newValue;
					pending.push(new int[] { column - 1, row });
				}
			}
			if(column < maxRow)
			{
				// check the right
				if(mask[row][column + 1] == floodGoal)
				{
					mask[row][column + 1] = newValue;
					pending.push(new int[] { column + 1, row });
				}
			}
		}
	}
}
