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
		fill(mask.length, mask[0].length, column, row, (r, c) -> {
			if(mask[r][c] != floodGoal)
				return false;
			mask[r][c] = newValue;
			return true;
		});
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
		fill(mask.length, mask[0].length, column, row, (r, c) -> {
			if(mask[r][c] != floodGoal)
				return false;
			mask[r][c] = newValue;
			return true;
		});
	}

	/**
	 * Gives a cell to the fill: true when it held the flood goal and now holds the new value.
	 */
	private interface Claim
	{
		boolean claim(int row, int column);
	}

	/**
	 * The 4-connected fill behind floodMask and flood, over a grid of rows by columns. The start
	 * cell is claimed first, and each claimed cell then claims its neighbours, so a cell is marked
	 * as visited before it is queued. Pending cells are kept in a work list rather than on the
	 * call stack.
	 */
	private static void fill(int rows, int columns, int column, int row, Claim cells)
	{
		cells.claim(row, column);
		ArrayDeque<int[]> pending = new ArrayDeque<int[]>();
		pending.push(new int[] { column, row });

		while(!pending.isEmpty())
		{
			int[] cell = pending.pop();
			column = cell[0];
			row = cell[1];

			// above, below, left, right
			if(row > 0 && cells.claim(row - 1, column))
				pending.push(new int[] { column, row - 1 });
			if(row < rows - 1 && cells.claim(row + 1, column))
				pending.push(new int[] { column, row + 1 });
			if(column > 0 && cells.claim(row, column - 1))
				pending.push(new int[] { column - 1, row });
			if(column < columns - 1 && cells.claim(row, column + 1))
				pending.push(new int[] { column + 1, row });
		}
	}
}
