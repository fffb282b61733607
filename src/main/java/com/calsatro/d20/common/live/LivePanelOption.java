package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * One row of a list on a live panel (a license, a coupon, a purchase option) on a tinted
 * backing.
 */
public abstract class LivePanelOption {

	protected abstract JComponent buildContent_Initial();

	public final JComponent buildContent() {
		D20TintPanel panel = new D20TintPanel(191);
		panel.add(buildContent_Initial(), BorderLayout.CENTER);
		panel.setBorder(D20LF.Brdr.padded(4));
		return panel;
	}

	protected static JLabel buildLabel(String text, int fs) {
		return buildLabel(text, SwingConstants.LEFT, fs);
	}

	protected static JLabel buildLabel(String text, int align, int fs) {
		JLabel label = D20LF.L.label(text, align, D20LF.F.common(fs));
		label.setForeground(LivePanel_Abstract.FG);
		return label;
	}
}
