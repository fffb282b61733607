/*
 * Lays out one row of five components: three equal-width columns with two fixed-width operator
 * slots between them. The string constructors wrap each text in a common label. buildSpacer makes
 * an empty component sized like the padded equals icon, so rows without buttons line up with rows
 * that have them. getPreferredSize reports only a height, and the parent layout sets the width.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;

@SuppressWarnings("serial")
final class TriColumnLayoutArea extends JComponent {
	private final JComponent _left, _leftOp, _center, _rightOp, _right;

	TriColumnLayoutArea(String left, JComponent leftC, String center,
			JComponent centerC, String right) {
		this(buildLabel(left), leftC, buildLabel(center), centerC, buildLabel(right));
	}

	private TriColumnLayoutArea(String left, String center, String right) {
		// Both operator slots are spacers, so the three labels sit exactly above columns that have
		// icons between them.
		this(left, buildSpacer(), center, buildSpacer(), right);
	}

	private static JComponent buildLabel(String text) {
		return LAF.Label.common(text);
	}

	TriColumnLayoutArea(JComponent left, JComponent leftOp, JComponent center,
			JComponent rightOp, JComponent right) {
		this._left = left;
		this._leftOp = leftOp;
		this._center = center;
		this._rightOp = rightOp;
		this._right = right;

		add(this._left);
		add(this._leftOp);
		add(this._center);
		add(this._rightOp);
		add(this._right);
	}

	@Override
	public void doLayout() {
		Dimension size = getSize();

		Dimension leftOpSize = this._leftOp.getPreferredSize();
		Dimension rightOpSize = this._rightOp.getPreferredSize();

		// Worked example: width 400 with two 30-pixel operators gives w=340 and third=113. Left
		// takes 0–113, an operator takes 113–143, center takes 143–256, the other operator takes
		// 256–286. Right gets 400−286=114, absorbing the remainder from the division.
		int w = size.width - leftOpSize.width - rightOpSize.width;
		int x = 0;
		int third = (w / 3);
		this._left.setBounds(x, 0, third, size.height);
		x += third;
		this._leftOp.setBounds(x, (size.height - leftOpSize.height) / 2,
				leftOpSize.width, leftOpSize.height);
		x += leftOpSize.width;
		this._center.setBounds(x, 0, third, size.height);
		x += third;
		this._rightOp.setBounds(x, (size.height - rightOpSize.height) / 2,
				rightOpSize.width, rightOpSize.height);
		x += rightOpSize.width;
		this._right.setBounds(x, 0, size.width - x, size.height);
	}

	@Override
	public Dimension getPreferredSize() {
		int l = this._left.getPreferredSize().height;
		int c = this._center.getPreferredSize().height;
		int r = this._right.getPreferredSize().height;

		// Width 20 is only nominal. The height is the tallest of the three columns; the operator
		// slots are not counted.
		return new Dimension(20, Math.max(l, Math.max(c, r)));
	}

	public static JLabel buildEquals() {
		JLabel view = new JLabel(MergeOp.Equals.peekIcon());
		view.setBorder(D20LF.Brdr.padded(4));
		return view;
	}

	public static JComponent buildSpacer() {
		JComponent spacer = LAF.Area.clear();
		spacer.setPreferredSize(buildEquals().getPreferredSize());
		return spacer;
	}
}
