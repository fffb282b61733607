/*
 * Static builders for small D20 layouts: labeled fields, colored label boxes, sections separated
 * by a 1-pixel gray line, fixed-width pairs, width snapping and aligned label columns. Most
 * helpers start from a clear panel and place parts by `BorderLayout` region names.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class D20PanelFactory {
	public static final Color LINE_COLOR = Color.GRAY;
	
	private D20PanelFactory() {
	}

	/**
	 * Both parts sit at their preferred heights, North and South; any extra height falls between
	 * them.
	 */
	public static JPanel stack(JComponent top, JComponent bottom) {
		JPanel p = PanelFactory.newClearPanel();
		p.add(top, "North");
		p.add(bottom, "South");
		return p;
	}

	public static JPanel labeledBeneath(JComponent core, String label) {
		return labeledBeneath(core, label, false);
	}

	/**
	 * With `align`, the core takes Center and stretches while the label sits South; without it,
	 * both keep their preferred heights. The alignment argument 2 is `SwingConstants.LEFT`.
	 */
	public static JPanel labeledBeneath(JComponent core, String label, boolean align) {
		JLabel l = D20LF.L.labelCommon(label, 2, 8);
		if (align) {
			JPanel panel = PanelFactory.newClearPanel();
			panel.add(core, "Center");
			panel.add(l, "South");
			return panel;
		}
		return stack(core, l);
	}

	/**
	 * Without `align`, this stacks the label beneath the core, the same as `labeledBeneath`.
	 */
	public static JPanel labeledLeft(JComponent core, String label, boolean align) {
		JLabel l = D20LF.L.labelCommon(label, 2, 8);
		if (align) {
			JPanel panel = PanelFactory.newClearPanel();
			panel.add(l, "West");
			panel.add(core, "East");
			return panel;
		}
		return stack(core, l);
	}

	public static JPanel labeledAbove(JComponent core, String label) {
		return labeledAbove(core, label, false);
	}

	public static JPanel labeledAbove(JComponent core, String label, boolean align) {
		JLabel l = D20LF.L.labelCommon(label, 2, 10);
		if (align) {
			JPanel panel = PanelFactory.newClearPanel();
			panel.add(l, "North");
			panel.add(core, "Center");
			return panel;
		}
		return stack(l, core);
	}

	/**
	 * A non-null listener makes the label act like a button through `ButtonMimicAdapter`. With a
	 * null core, the label fills the whole panel.
	 */
	public static JPanel labeledLeftBlackBox(JComponent core, String label, ActionListener albl, String toolTip) {
		JLabel cmpLabel = D20LF.L.shadedBox_Default(label);
		if (albl != null) {
			new ButtonMimicAdapter(cmpLabel, albl);
			cmpLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		if (toolTip != null) {
			cmpLabel.setToolTipText(toolTip);
		}

		JPanel panel = PanelFactory.newClearPanel(new BorderLayout(1, 0));
		if (core != null) {
			panel.add(cmpLabel, "West");
			panel.add(core, "Center");
		} else {
			panel.add(cmpLabel, "Center");
		}

		return panel;
	}

	public static JPanel labeledLeftColorBox(JComponent core, String label, ActionListener albl, String toolTip, Color colorBackground, Color colorFrame) {
		JLabel cmpLabel = D20LF.L.shadedBox(label, colorBackground, colorFrame);
		if (albl != null) {
			new ButtonMimicAdapter(cmpLabel, albl);
			cmpLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		if (toolTip != null) {
			cmpLabel.setToolTipText(toolTip);
		}

		JPanel panel = PanelFactory.newClearPanel(new BorderLayout(1, 0));
		if (core != null) {
			panel.add(cmpLabel, "West");
			panel.add(core, "Center");
		} else {
			panel.add(cmpLabel, "Center");
		}

		return panel;
	}

	/**
	 * Same as `labeledLeftColorBox`, but on an opaque white panel named "WhiteTextField".
	 */
	public static JPanel labeledLeftColorBox_WhiteBackground(JComponent core, String label, ActionListener albl, String toolTip, Color colorBackground, Color colorFrame) {
		JLabel cmpLabel = D20LF.L.shadedBox(label, colorBackground, colorFrame);
		if (albl != null) {
			new ButtonMimicAdapter(cmpLabel, albl);
			cmpLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		if (toolTip != null) {
			cmpLabel.setToolTipText(toolTip);
		}

		JPanel panel = LAF.Area.color(Color.WHITE, new BorderLayout(1, 0));
		panel.setName("WhiteTextField");
		if (core != null) {
			panel.add(cmpLabel, "West");
			panel.add(core, "Center");
		} else {
			panel.add(cmpLabel, "Center");
		}

		return panel;
	}

	public static JComponent buildContent_SouthWithLine(JComponent content) {
		JPanel line = LAF.Area.color(LINE_COLOR);
		// One pixel high, so it draws as a thin separator above the content.
		PanelFactory.fixHeight(line, 1);

		JPanel p = PanelFactory.newClearPanel();
		p.add(line, "North");
		p.add(content, "South");
		return p;
	}

	public static JComponent buildContent_NorthWithLine(JComponent content) {
		JPanel line = LAF.Area.color(LINE_COLOR);
		PanelFactory.fixHeight(line, 1);

		JPanel wrapper = PanelFactory.newClearPanel();
		wrapper.add(content, "North");
		wrapper.add(line, "South");
		return wrapper;
	}

	/**
	 * Only the fixed cell's width is pinned; the central cell takes the remaining width.
	 */
	public static JComponent fixedPair(JComponent fixedCell, int fixedWidth, JComponent centralCell) {
		PanelFactory.fixWidth(fixedCell, fixedWidth);

		JPanel wrapper = PanelFactory.newClearPanel();
		wrapper.add(fixedCell, "West");
		wrapper.add(centralCell, "Center");
		return wrapper;
	}

	/**
	 * Raises the preferred width to a multiple of `multiplier`; for example, width 37 with
	 * multiplier 10 gives delta 7 and a width of 40. The multiplier must be non-zero.
	 */
	public static void snapW(JComponent field, int multiplier) {
		Dimension cPref = field.getPreferredSize();
		int delta = cPref.width % multiplier;
		cPref.width += (multiplier - delta);
		field.setPreferredSize(cPref);
	}

	/**
	 * Builds one row per header/content pair, with 2-pixel struts between rows. Unequal array
	 * lengths throw `IllegalArgumentException`.
	 */
	public static JComponent labeled(String[] headers, Component[] contents) {
		int headerCount = headers.length;
		if (contents.length != headerCount)
			throw new IllegalArgumentException("headers and contents must be of identical length");

		JLabel[] labels = new JLabel[headerCount];
		for (int i = 0; i < headerCount; i++) {
			String header = headers[i];
			// A null header gives an empty label; {"Name", null} yields "Name : " and "".
			labels[i] = D20LF.L.labelCommonRight((header != null) ? (header + " : ") : "");
		}
		// Equal label sizes make every content column start at the same x position.
		PanelFactory.matchSize(labels);

		JComponent content = Box.createVerticalBox();
		for (int i = 0; i < headerCount; i++) {
			if (i != 0)
				content.add(Box.createVerticalStrut(2));
			JComponent layout = PanelFactory.newClearPanel();
			layout.add(labels[i], "West");
			layout.add(contents[i], "Center");
			content.add(layout);
		}

		return content;
	}

}
