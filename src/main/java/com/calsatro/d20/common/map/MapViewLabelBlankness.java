/*
 * A 16-point text label with a fixed 350 by 300 pixel preferred size, showing the given
 * announcement.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;

import javax.swing.JLabel;

public class MapViewLabelBlankness extends JLabel
{
	public MapViewLabelBlankness(String announcement)
	{
		super(announcement);
		
		setName("PopupDialogText");
		setFont(D20LF.F.common(16));
		
		final Dimension size = new Dimension(350, 300);
		setPreferredSize(size);
	}
}
