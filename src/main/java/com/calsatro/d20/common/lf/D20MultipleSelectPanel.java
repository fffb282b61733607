/*
 * Adapts the library's multiple-select panel to the application's look, with a 12-point common
 * font and the application's own scroll pane around the bin view.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.MultipleSelectPanel;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;

public class D20MultipleSelectPanel extends MultipleSelectPanel {

	public D20MultipleSelectPanel(List sourceItems) {
		super(sourceItems);
		setFont(D20LF.F.common(12));
	}
	
	protected JScrollPane buildBinScrollPane(Component view) {
		return D20LF.Spcl.sPane(view);
	}

}
