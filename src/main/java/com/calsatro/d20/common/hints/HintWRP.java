/*
 * Builds a panel that shows one HTML hint message read-only, with a check box below it. The box
 * starts from the manager's current suppression state for the key. Pressing OK hands the box's
 * state back to the manager under that same key. Instances are made only through build.
 */
package com.calsatro.d20.common.hints;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;

/**
 * Shows one hint, with a box to stop showing it again. The box is applied on OK.
 */
public class HintWRP extends D20OKReadyPanel {
	private final HintsManager manager;
	private final String key;
	private final JCheckBox suppressBox;

	private HintWRP(HintsManager manager, String key, String message) {
		this.manager = manager;
		this.key = key;

		JEditorPane viewer = LAF.Text.html();
		viewer.setEditable(false);
		viewer.setText(message);

		this.suppressBox = D20LF.Bttn.check("Don't show this hint again");
		// Starting from the stored state means pressing OK without touching the box keeps the
		// current setting.
		this.suppressBox.setSelected(manager.isSuppressed(key));

		JComponent content = LAF.Area.clear();
		content.add(LAF.Area.sPane(viewer), BorderLayout.CENTER);
		content.add(LAF.Area.Floating.horizontal(this.suppressBox), BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(content);
		setPreferredSize(new Dimension(400, 200));
	}

	public static HintWRP build(HintsManager manager, String key, String message) {
		return new HintWRP(manager, key, message);
	}

	@Override
	public String getTitle() {
		return "Hint";
	}

	@Override
	protected void recognizePressedOK() {
		// Passes false as well as true, so unticking the box for a suppressed hint turns that hint
		// back on.
		this.manager.suppressHint(this.key, this.suppressBox.isSelected());
	}
}
