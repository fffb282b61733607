/*
 * Lays out label/field pairs as vertically stacked rows, with every label set to the width of the
 * widest one so the fields line up in a column. A null label or a Box.Filler label lets the field
 * span the whole row. Each finished row is kept by index so callers can show or hide rows later.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class LabeledPanel extends JComponent
{

	/**
	 * Holds one component per row: the bare field for label-less rows, or the label+field panel
	 * otherwise.
	 */
	private final JComponent[] rows;

	/**
	 * labels and fields are paired by index. gap sets the horizontal space between label and field
	 * and the right padding after the label.
	 */
	public LabeledPanel(final JComponent[] labels, final JComponent[] fields, final int gap)
	{
		this.rows = new JComponent[fields.length];

		// First pass finds the widest preferred label width. A second pass then fixes every label
		// to that width. For labels of 60 and 90 pixels, both become 90.
		int largestWidth = 0;
		for(int i = 0; i < labels.length; i++)
		{
			if(labels[i] != null)
			{
				final int width = labels[i].getPreferredSize().width;
				if(width > largestWidth)
					largestWidth = width;
			}
		}
		for(int i = 0; i < labels.length; i++)
		{
			if(labels[i] != null)
				PanelFactory.fixWidth(labels[i], largestWidth);
		}

		final JComponent box = Box.createVerticalBox();
		for(int i = 0; i < labels.length; i++)
		{
			// A 2-pixel strut separates consecutive rows but is not placed before the first row.
			if(i != 0) box.add(Box.createVerticalStrut(2));
			if((labels[i] == null || labels[i] instanceof Box.Filler))
			{
				box.add(fields[i]);
				rows[i] = fields[i];
				continue;
			}

			final JComponent subpanel = PanelFactory.newClearPanel();
			subpanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, gap));
			if(labels[i] != null)
				subpanel.add(labels[i], BorderLayout.CENTER);
			else
				PanelFactory.fixWidth(subpanel, largestWidth);

			// The label sits WEST at its fixed width, and the field in CENTER takes the remaining
			// width.
			final JComponent label = PanelFactory.newClearPanel(new BorderLayout(gap, 0));
			label.add(subpanel, BorderLayout.WEST);
			label.add(fields[i], BorderLayout.CENTER);

			box.add(label);
			rows[i] = label;
		}

		setLayout(new BorderLayout());
		add(box, BorderLayout.CENTER);
	}

	public JComponent[] getRows()
	{
		return this.rows;
	}

	/**
	 * Toggles only the listed row indices. An index outside the rows array throws.
	 */
	public void setVisible(final boolean visible, final int... rows)
	{
		for(int rowID : rows)
		{
			this.rows[rowID].setVisible(visible);
		}
	}

	public void setVisible(final boolean visible, final int start, int stop)
	{
		// A stop of -1, or a stop past the end, is clamped to the last row, and the range includes
		// both ends. With 5 rows, start 2 and stop -1 affect rows 2, 3 and 4.
		if(stop == -1 || stop >= this.rows.length)
			stop = this.rows.length - 1;

		for(int a = start; a <= stop; a++)
		{
			this.rows[a].setVisible(visible);
		}
	}

	/**
	 * Returns a vertical strut for use as a spacer component, such as a Box.Filler label.
	 */
	public static JComponent strut(final int i)
	{
		return (JComponent) Box.createVerticalStrut(i);
	}
}
