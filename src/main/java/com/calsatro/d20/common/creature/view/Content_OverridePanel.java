/*
 * Lays out one override row from left to right: the checkbox, the name label, a gap, the text
 * field and glue that takes up leftover width, all pinned to the west edge.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class Content_OverridePanel extends JComponent {

	public Content_OverridePanel(String name, JComponent checkbox, JComponent textfield) {
		setLayout(new BorderLayout());

		JLabel label = D20LF.L.labelCommon(name);
		
		JComponent area = Box.createHorizontalBox();
		area.add(checkbox);
		
		area.add(label);
		// An "INIT" row gets an extra 4-pixel strut before the usual 5-pixel gap.
		if (name.equals("INIT"))
			area.add(Box.createHorizontalStrut(4), BorderLayout.EAST);
		
		area.add(Box.createHorizontalStrut(5));
		area.add(textfield);
		area.add(Box.createHorizontalGlue());
		
		add(area, BorderLayout.WEST);
	};
}
