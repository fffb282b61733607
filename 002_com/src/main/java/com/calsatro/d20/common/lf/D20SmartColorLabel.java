/*
 * Shows read-only text unwrapped when its natural width fits the threshold width. Otherwise the
 * text word-wraps inside a scroll pane of exactly that width, whose height is estimated from the
 * overflow and capped at the threshold height.
 */
package com.calsatro.d20.common.lf;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class D20SmartColorLabel extends JComponent {
	public D20SmartColorLabel(String text, Dimension threshold) {
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		textArea.setName("PopupDialogText");

		int targetWidth = threshold.width;
		int preferredWidth = textArea.getPreferredSize().width;
		if (preferredWidth <= targetWidth) {
			setLayout(new VerticalFlowLayout(1, 0, 0, false, false));
			this.add(textArea);
		} else {
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);

			JScrollPane asPane = wrapInScrollPane(textArea);

			// Estimates the wrapped height from how many threshold widths the text spans. For
			// example, with width 500, target 200 and line height 16, (500/200+1)*16*2+8 = 104.
			int requiredRows = (preferredWidth / targetWidth + 1) * textArea.getPreferredSize().height * 2 + 8;

			asPane.setPreferredSize(new Dimension(targetWidth, Math.min(requiredRows, threshold.height)));

			setLayout(new BorderLayout());
			this.add(asPane, "Center");
		}
	}

	private JScrollPane wrapInScrollPane(Component component) {
		JScrollPane p = LAF.Area.sPane(component);
		p.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		return p;
	}
}
