/*
 * Edits a map's size in cells through two integer fields, width and height, seeded from the
 * definition's current dimension. Each reported change parses both fields and writes the result
 * back to the definition. verify runs the same parsing, so the checks used while typing and at
 * validation are identical.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

final class DimensionVC extends ConfigureVC {

	private final MapWizardDefinition _def;
	private JTextField _textDimW;
	private JTextField _textDimH;

	/*
	 * #### ACCESSOR SUPPORT ####
	 */

	JTextField peekTextDimW() {
		return this._textDimW;
	}

	JTextField peekTextDimH() {
		return this._textDimH;
	}

	private Dimension peekDimension() {
		return this._def.peekDimension();
	}

	/*
	 * #### CONSTRUCTION ####
	 */

	DimensionVC(MapWizardDefinition def) {
		this._def = def;

		// Keeps the definition in step while typing; a UserVisibleException caught here is
		// dropped, so the definition keeps its last accepted size until both fields parse again.
		addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				try {
					DimensionVC.this._def.pokeDimension(resolve());
				} catch (UserVisibleException ignored) {
                }
            }
        });
    }

	/*
	 * #### ACTIVATION ####
	 */

	@Override
	protected JComponent buildContent_Initial() {
		int fontSize = 18;

		Dimension size = peekDimension();

		this._textDimW = D20LF.T.fieldNonNegInt(Integer.toString(size.width), fontSize);
		this._textDimH = D20LF.T.fieldNonNegInt(Integer.toString(size.height), fontSize);

		JComponent horiz = Box.createHorizontalBox();

		horiz.add(this._textDimW);
		horiz.add(D20LF.T.labelCommon(" x ", 12));
		horiz.add(this._textDimH);

		broadcastTextChange(this._textDimW);
		broadcastTextChange(this._textDimH);

		return D20LF.Pnl.labeled("Size", horiz);
	}

	/*
	 * #### VERIFICATION ####
	 */

	private int parsePositive(JTextComponent sensor, String label)
			throws VerificationException {

		// Text that fails Integer.parseInt ("", "12a", or a number beyond int range) and values
		// below 1 ("0", "-3") are both rejected; in each case focus moves to the offending field
		// before the throw.
		int value;
		try {
			String valueStr = sensor.getText();
			value = Integer.parseInt(valueStr);
		} catch (NumberFormatException ignored) {
			requestFocusIfNotValidating(sensor);
			throw new VerificationException("Please enter a valid " + label
					+ ".");
		}
		if (value < 1) {
			requestFocusIfNotValidating(sensor);
			throw new VerificationException("Please enter a positive " + label + ".");
		}
		return value;
	}

    Dimension resolve() throws VerificationException {
		// Width is checked first, so when both fields are bad only the width error is reported.
		int width = parsePositive(this._textDimW, "Width");
		int height = parsePositive(this._textDimH, "Height");
		return new Dimension(width, height);
	}

	public void verify() throws VerificationException {
		// Trigger the verification of resolve.
		resolve();
	}

	/*
	 * #### ACCESSORS ####
	 */

	@Override
	boolean requiresImage() {
		// Reports false, unlike ImageFilenameAndPathVC, which reports true.
		return false;
	}

}
