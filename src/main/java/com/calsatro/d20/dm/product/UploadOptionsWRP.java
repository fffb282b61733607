/*
 * Upload dialog with two check boxes, one for information and images and one for product data.
 * Static fields remember the last accepted choices for every later instance in the same JVM. OK
 * refuses to close when both boxes are clear, and callers read the choices through doFTP and
 * doProduct.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;

import javax.swing.JCheckBox;

final class UploadOptionsWRP extends D20OKCancelReadyPanel {

	/**
	 * These are static, so the defaults apply only until the first accepted OK, and every later
	 * dialog starts from those choices.
	 */
	private static boolean infoSelected = true;
	private static boolean productSelected = true;

	private final JCheckBox infoBox;
	private final JCheckBox productBox;

	UploadOptionsWRP() {
		setLayout(new GridLayout(2, 1, 0, 2));

		infoBox = LAF.Check.common("Upload Information & Images");
		infoBox.setSelected(infoSelected);
		add(infoBox);

		productBox = LAF.Check.common("Upload Product Data");
		productBox.setSelected(productSelected);
		add(productBox);
	}

	@Override
	public String getTitle() {
		return "Upload Product";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// Validation comes before saving, so a rejected OK leaves the remembered choices
		// unchanged.
		boolean atLeastOneIsChecked = doFTP() || doProduct();
		if (!atLeastOneIsChecked) {
			throw new UserVisibleException("Please select at least one check box.");
		}

		infoSelected = infoBox.isSelected();
		productSelected = productBox.isSelected();
	}

	/**
	 * Reports the information-and-images box.
	 */
	boolean doFTP() {
		return infoBox.isSelected();
	}

	boolean doProduct() {
		return productBox.isSelected();
	}
}
