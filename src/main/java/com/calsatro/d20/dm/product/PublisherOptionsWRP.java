/*
 * Dialog panel for publisher options with a single field, a watermark file chooser pre-filled from
 * the publisher model. OK validates the chosen path, and the caller then uses apply to copy it
 * back into a ProductPublisherModel.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.io.File;

final class PublisherOptionsWRP extends D20OKCancelReadyPanel {

	private final FileChooserVC fileChooser;

	PublisherOptionsWRP(ProductPublisherWRP core) {
		fileChooser = new FileChooserVC(core.peekDM(), PublisherOptionsWRP.class.getName());
		// Seeds the chooser with the path already stored in the model, so reopening the dialog
		// shows the current setting.
		fileChooser.pokeFilename(core.peekModel().getWatermarkPath());

		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(4));

		add(LAF.Area.withHelp(D20LF.Pnl.labeled("Watermark ", fileChooser.buildView()), "The file to use as the Watermark or blank to use the built in d20Pro watermark."));

		PanelFactory.fixWidth(this, 500);

		setInitialFocusComponent(fileChooser.peekTextField());
	}

	@Override
	public String getTitle() {
		return "Publisher Options";
	}

	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		String filename = fileChooser.peekFilename();
		// A blank filename is accepted and stands for the built-in watermark; a non-blank one must
		// name an existing regular file, not a directory.
		if (!filename.isEmpty() && !new File(filename).isFile()) {
			fileChooser.peekTextField().requestFocus();
			throw new UserVisibleException("Please specify a valid Watermark file or leave it blank to use the default.");
		}
	}

	/**
	 * Stores the raw chooser text, so a blank entry writes an empty path back to the model.
	 */
	void apply(ProductPublisherModel model) {
		model.setWatermarkPath(fileChooser.peekFilename());
	}

}
