/*
 * Dialog panel for entering a width and height, with an option to keep the aspect ratio. While
 * that box is checked, the height field is disabled and recomputed from the width each time the
 * width text changes. The ratio comes from the initial size, and it is re-captured from the
 * current fields whenever the box is toggled. On OK, both fields must parse as integers through
 * resolveDimension.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ChooseDimensionWRP extends D20OKCancelReadyPanel {
	private final Control			_control;
	private JTextField				_textWidth, _textHeight;
	private JCheckBox				_checkSquare;
	/**
	 * Width divided by height; -1 means recompute it from the current field values on the next
	 * recognizeDelta.
	 */
	private double					_ratio;

	public interface Control {
		public String defineTitle();

		public String defineWidthLabel();

		public String defineHeightLabel();

		public Dimension defineInitialSize();
	}

	public ChooseDimensionWRP(Control control) {
		_control = control;

		buildContent();

		// Runs after buildContent so a square initial size starts with the height field locked.
		recognizeSquare();

		setHovering(true);
	}

	private class ToggleSquareAction extends AbstractAction {
		private ToggleSquareAction() {
			super("Maintain aspect ratio");
		}

		public void actionPerformed(ActionEvent ae) {
			// Clearing the ratio makes recognizeDelta capture whatever proportion the fields hold
			// at the moment of toggling.
			_ratio = -1;
			recognizeDelta();
		}
	}

	private class SquareKeeper extends ContentChangedAdapter {
		protected void recognizeChange() {
			if (_checkSquare.isSelected()) {
				recognizeDelta();
			}
		}
	}

	private void recognizeSquare() {
		boolean notSquare = !_checkSquare.isSelected();
		_textHeight.setEditable(notSquare);
		_textHeight.setEnabled(notSquare);
	}

	private void recognizeDelta() {
		recognizeSquare();

		if (_checkSquare.isSelected()) {
			if (_ratio == -1) {
				try {
					// E.g. width 200, height 100 gives ratio 2. If either field is not numeric,
					// the ratio falls back to 1.
					_ratio = (double) Integer.parseInt(_textWidth.getText()) / Double.parseDouble(_textHeight.getText());
				} catch (NumberFormatException nfe) {
					_ratio = 1;
				}
			}

			try {
				int width = Integer.parseInt(_textWidth.getText());
				// Continuing the example, width 300 / 2 gives height 150; the cast truncates
				// fractions.
				int height = (int) ((double) width / _ratio);

				_textHeight.setText(Integer.toString(height));
			} catch (NumberFormatException nfe) {
				// A non-integer width leaves the derived height blank, so OK is then rejected.
				_textHeight.setText("");
			}

		}
	}

	private void buildContent() {
		final JPanel area = LAF.Area.color(getWindowBG(), new BorderLayout(0, 2));

		Dimension initialSize = _control.defineInitialSize();
		_ratio = (double) initialSize.width / (double) initialSize.height;

		_textWidth = D20LF.T.fieldNonNegInt(Integer.toString(initialSize.width), 16);
		// Only the width is watched; the height is never the driving field.
		_textWidth.getDocument().addDocumentListener(new SquareKeeper());

		_textHeight = D20LF.T.fieldNonNegInt(Integer.toString(initialSize.height), 16);

		_checkSquare = D20LF.Bttn.check(new ToggleSquareAction());
		// Starts checked only for a square size, where the ratio from above is 1.
		_checkSquare.setSelected(initialSize.width == initialSize.height);

		area.add(D20LF.Pnl.labeled(new String[] { _control.defineWidthLabel(), _control.defineHeightLabel() },
				new JComponent[] { _textWidth, _textHeight }));
		area.add(_checkSquare, BorderLayout.SOUTH);
		area.setBorder(D20LF.Brdr.padded(4));

		setInitialFocusComponent(_textWidth);

		setLayout(new BorderLayout());
		add(area);
	}

	public String getTitle() {
		return _control.defineTitle();
	}

	// IMPLEMENTATION - OK/Cancel
	/**
	 * Rejects the OK press unless both fields hold valid integers.
	 */
	protected void recognizePressedOK() throws Exception {
		try {
			resolveDimension();
		} catch (Exception e) {
			throw new UserVisibleException("Please enter a valid dimension.");
		}
	}

	/**
	 * Throws NumberFormatException if either field is not an integer.
	 */
	public Dimension resolveDimension() {
		int width = Integer.parseInt(_textWidth.getText());
		int height = Integer.parseInt(_textHeight.getText());

		return new Dimension(width, height);
	}
}
