/*
 * Edits the map's width and height as two number fields, seeded from the definition's current
 * size. Each change from either field parses both and pushes the result into the definition. Input
 * that fails to parse is ignored by that listener, so the definition keeps its last valid size.
 * The same parsing is used for verification.
 */
package com.calsatro.d20.dm.console.createmap;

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
	private final CreateMapDefinition _definition;

	private JTextField _fieldWidth;
	private JTextField _fieldHeight;

	DimensionVC(CreateMapDefinition definition) {
		_definition = definition;
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					_definition.pokeDimension(resolve());
				}catch(UserVisibleException ignored) {
				}
			}
		});
	}
	JTextField peekTextDimW() {
		return _fieldWidth;
	}
	JTextField peekTextDimH() {
		return _fieldHeight;
	}

	private Dimension currentDimension() {
		return _definition.peekDimension(); 
	}

	@Override
	protected JComponent buildContent_Initial() {
		Dimension dim = currentDimension();

		_fieldWidth = D20LF.T.fieldNonNegInt(Integer.toString(dim.width), 18);
		_fieldHeight = D20LF.T.fieldNonNegInt(Integer.toString(dim.height), 18);

		JComponent box = Box.createHorizontalBox();
		box.add(_fieldWidth);
		box.add(D20LF.T.labelCommon(" x ", 12));
		box.add(_fieldHeight);

		broadcastTextChange(_fieldWidth);
		broadcastTextChange(_fieldHeight);

		return D20LF.Pnl.labeled("Size", box);
	}

	/**
	 * The text must parse as an int of at least 1. For example, "" or "12a" gives "Please enter a
	 * valid Width.", and "0" gives "Please enter a positive Width." Focus moves to the field that
	 * failed.
	 */
	private int parseDimension(JTextComponent dim, String failMsgSuffix) throws VerificationException {
		int d;
		try {
			d = Integer.parseInt(dim.getText());
		}catch(NumberFormatException e) {
			requestFocusIfNotValidating(dim);
			throw new VerificationException("Please enter a valid "+failMsgSuffix+".");
		}
		if( d < 1 ) {
			requestFocusIfNotValidating(dim);
			throw new VerificationException("Please enter a positive "+failMsgSuffix+".");
		}
		return d;
	}
	Dimension resolve() throws VerificationException {
		// Width is checked before height, so when both are bad the width error is the one
		// reported.
		int w = parseDimension(_fieldWidth, "Width");
		int h = parseDimension(_fieldHeight, "Height");
		return new Dimension( w, h );
	}
	public void verify() throws VerificationException {
		resolve();
	}

	@Override
	boolean requiresImage() {
		return false;
	}
}
