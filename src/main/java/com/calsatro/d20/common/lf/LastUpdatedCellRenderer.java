/*
 * Renders a time-in-milliseconds table cell as a formatted date, or as "Never uploaded" when the
 * value is the -1 sentinel. The static format and isUploaded helpers let other code produce the
 * same text without a table.
 */
package com.calsatro.d20.common.lf;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class LastUpdatedCellRenderer extends D20LFTableCellRenderer implements TableCellRenderer
{
	/**
	 * Sentinel time meaning no upload happened. Any other value, including 0, is formatted as a
	 * date.
	 */
	public static final long NEVER_BEEN_UPLOADED = -1;
	/**
	 * SimpleDateFormat with no arguments uses the default pattern and locale. This one instance is
	 * shared across all calls.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat();

	public LastUpdatedCellRenderer()
	{
		// Do nothing.
	}

	public static String format(final long time)
	{
		return (isUploaded(time)) ? FORMAT.format(new Date(time)) : "Never uploaded";
	}

	public static boolean isUploaded(final long time)
	{
		return time != NEVER_BEEN_UPLOADED;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The cell value must be a non-null Long, because the cast and unboxing throw otherwise.
		setText(format((Long) value));

		return this;
	}
}
