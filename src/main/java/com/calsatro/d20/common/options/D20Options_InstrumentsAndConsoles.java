/*
 * Stacks components vertically in a box that fills the whole component, and packs a list passed to
 * addContent into one clear panel so its items share a single row with 1-pixel gaps.
 */
package com.calsatro.d20.common.options;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;

public class D20Options_InstrumentsAndConsoles extends JComponent {
	
	private JComponent contentBox;
	
	public D20Options_InstrumentsAndConsoles(){
		buildLayout();
	}
	
	private void buildLayout(){
		contentBox = Box.createVerticalBox();
		this.setLayout(new BorderLayout());
		this.add(contentBox, BorderLayout.CENTER);
	}
	
	public void addContent(JComponent jc) {
		contentBox.add(jc);
	}

	public void addContent(List contentButtons) {
		JComponent jNode = PanelFactory.newClearPanel(new GridLayout(1, 0, 1, 0));
		// Every element must be a JComponent, since the cast is checked only as each element is
		// read.
		for (JComponent b : (List<JComponent>) contentButtons) {
			jNode.add(b);
		}
		contentBox.add(jNode);
	}
	
	
}
