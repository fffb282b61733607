/*
 * Adds a left-aligned title from peekLabelText beside the inherited bold value label, which is
 * right-aligned here. buildContent wraps that label in a container. When hasTarget() is true, a
 * left click on the container calls doClick, which does nothing unless overridden. pokeLeftLabel
 * retitles the row and requires buildContent to have run.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

abstract class MergeableLabeledValue<D> extends MergeableLabel<D> {

	@Override
	JComponent buildContent() {
		JComponent container = LAF.Area.clear();
		
		this.titleLabel = LAF.Label.left(peekLabelText());
		container.add(titleLabel, BorderLayout.WEST);
		
		container.add(super.buildContent(), BorderLayout.CENTER);
		
		if (hasTarget())
			container.addMouseListener(new EliteMouseAdapter() {

				@Override
				protected void leftReleased(MouseEvent e) {
					doClick();
				}
			});
		
		return container;
	}

	protected void doClick() {}

	private JLabel titleLabel;
	
	@Override
	protected JLabel buildLabel(){
		return D20LF.F.goBold(LAF.Label.right(""));
	}

	protected abstract String peekLabelText();

	protected final void pokeLeftLabel(String text) {
		this.titleLabel.setText(text);
	}

}
