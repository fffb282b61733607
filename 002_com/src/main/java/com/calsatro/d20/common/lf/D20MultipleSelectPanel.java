/*
 * Gives `MultipleSelectPanel` a 12-point common D20 font and builds its bin scroll pane through
 * `D20LF.Spcl.sPane`.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.MultipleSelectPanel;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;

public class D20MultipleSelectPanel extends MultipleSelectPanel {

	public D20MultipleSelectPanel(List list) {
		super(list);
		setFont(D20LF.F.common(12.0F));
	}

	@Override
	protected JScrollPane buildBinScrollPane(Component cmp) {
		return D20LF.Spcl.sPane(cmp);
	}

}
