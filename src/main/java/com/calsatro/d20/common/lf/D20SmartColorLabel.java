/*
 * Shows read-only text in a JTextArea. Text that fits within maxSize is shown at its natural
 * width; otherwise it is word-wrapped inside a scroll pane sized from maxSize. pokeMessage swaps
 * in a new component for each message, and the constructor calls it first. popupDialog either
 * names the area for styling or gives it a paper background.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class D20SmartColorLabel extends JComponent
{
	private final Dimension maxSize;
	private JComponent displayed;
	private final boolean popupDialog;

	public D20SmartColorLabel(String msg)
	{
		this(msg, null, false);
	}

	public D20SmartColorLabel(String msg, Dimension maxSize)
	{
		this(msg, maxSize, true);
	}

	public D20SmartColorLabel(String msg, Dimension maxSize, boolean popupDialog)
	{
		this.maxSize = maxSize;
		this.popupDialog = popupDialog;
		this.displayed = null;

		pokeMessage(msg);
	}

	public void pokeMessage(String msg)
	{
		// This is false on the constructor's call, so validate and repaint run only when an
		// existing display is replaced.
		final boolean trigger = null != this.displayed;
		if (trigger)
			remove(this.displayed);

		JTextArea swell = new JTextArea(msg);
		swell.setEditable(false);
		if (this.popupDialog)
			swell.setName("PopupDialogText");
		else
			swell.setBackground(D20LF.C.paper());

		int width = swell.getPreferredSize().width;
		// A null maxSize always takes the wrapping branch, and the scroll pane then gets no
		// preferred size.
		if (null != this.maxSize && width <= this.maxSize.width)
		{
			setLayout(new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 0, 0, false, false));

			this.displayed = swell;
			add(swell);
		}
		else
		{
			swell.setLineWrap(true);
			swell.setWrapStyleWord(true);
			JScrollPane pane = wrapInScrollPane(swell);

			if (null != this.maxSize)
			{
				// The line count is estimated as twice the number of maxSize-wide rows. For
				// example, width 500 and max width 200 give (2+1)*2 = 6 lines; with a preferred
				// height of 16, that is 6*16+8 = 104, capped at maxSize.height.
				int lines = (width / this.maxSize.width + 1) * 2;
				int height = lines * swell.getPreferredSize().height + 8;
				pane.setPreferredSize(new Dimension(this.maxSize.width, Math.min(height, this.maxSize.height)));
			}

			setLayout(new BorderLayout());

			this.displayed = pane;
			add(pane, BorderLayout.CENTER);
		}

		if (trigger)
		{
			validate();
			repaint();
		}
	}

	private JScrollPane wrapInScrollPane(Component component)
	{
		JScrollPane pane = LAF.Area.sPane(component);
		pane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return pane;
	}
}
