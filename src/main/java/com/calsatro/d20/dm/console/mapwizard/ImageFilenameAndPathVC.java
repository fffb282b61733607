/*
 * Lets the user optionally override where an imported map image is stored, with one
 * checkbox-and-field pair for the filename and one for the path. An unchecked pair is disabled,
 * and its tooltip says a default is in use. The checkboxes write the override flags to the
 * definition. Text in either field is copied to the definition through syncToDefinition, which
 * then notifies change listeners. Verification requires text only in the fields whose override is
 * on.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class ImageFilenameAndPathVC extends ConfigureVC {

	private final JTextField filenameField;
	private final JTextField pathField;

	private JCheckBox filenameCheck;
	private JCheckBox pathCheck;

	private final MapWizardDefinition definition;

	/*
	 * #### ACCESSOR SUPPORT ####
	 */

	String peekFilename() {
        // Trimmed, so a field holding only spaces counts as empty in verifyNotEmpty.
        return filenameField.getText().trim();
	}

	String peekImagePath() {
        return pathField.getText().trim();
	}

	/*
	 * #### CONSTRUCTION ####
	 */

	ImageFilenameAndPathVC(MapWizardDefinition definition,
                           ActionListener actionListener) {

		this.definition = definition;

		this.filenameField = D20LF.T.field(this.definition.getImageFilename(), 18, 12);
		this.pathField = D20LF.T.field(this.definition.getImagePath(), 18, 12);

		// The caller's listener fires when Enter is pressed in either field.
		this.filenameField.addActionListener(actionListener);
		this.pathField.addActionListener(actionListener);
	}

	/*
	 * #### VERIFICATION ####
	 */

	public void verify() throws VerificationException {
		// A field whose override is off is not checked, so it may be left empty.
		if (isOverridingFilename())
			verifyNotEmpty(peekFilename(), "filename", this.filenameField);

		if (isOverridingPath())
			verifyNotEmpty(peekImagePath(), "path", this.pathField);
	}

	private void verifyNotEmpty(String validatee, String name,
			JComponent sensor) throws VerificationException {

		if (validatee.isEmpty()) {
			requestFocusIfNotValidating(sensor);
			throw new VerificationException(
					"Please provide a " + name + " for the image to be stored");
		}
	}

	private void verifyNoIllegalCharacters(String validatee, String name,
			JComponent sensor) throws VerificationException {

		char illegal = FileLibrary.hasIllegalFileCharacter(validatee);
		// A returned '\0' is treated as meaning that no illegal character was found.
		if ('\0' != illegal) {
			requestFocusIfNotValidating(sensor);
			throw new VerificationException("The " + name
					+ " may not contain: " + illegal);
		}
	}

	/*
	 * #### ACCESSORS ####
	 */

	private boolean isOverridingFilename() {
		return this.definition.isOverrideFilename();
	}

	private boolean isOverridingPath() {
		return this.definition.isOverridePath();
	}

	/*
	 * #### ACTIVATION ####
	 */

	@Override
	protected JComponent buildContent_Initial() {

		// Copies both fields on every call, whatever the override flags are; EmptyTextMonitor runs
		// it for the fields built below.
		Runnable syncToDefinition = new Runnable() {

			public void run() {
				ImageFilenameAndPathVC.this.definition
						.setImageFilename(peekFilename());

				ImageFilenameAndPathVC.this.definition
						.setImagePath(peekImagePath());
				notifyChangeListeners();
			}
		};

		this.filenameCheck = LAF.Check.common("Filename");
		this.filenameCheck.setFont(D20LF.F.common(14f));
		this.filenameCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				boolean selected = ImageFilenameAndPathVC.this.filenameCheck
						.isSelected();

				// Enables the field and updates its tooltip before storing the flag, then moves
				// focus to the field only when it has just been enabled.
				updateFilenameState(selected);

				ImageFilenameAndPathVC.this.definition
						.setOverrideFilename(selected);

				if (selected)
					ImageFilenameAndPathVC.this.filenameField.requestFocus();
			}
		});

		boolean overrideFilename = isOverridingFilename();
		// setSelected raises no ActionEvent, so the listener above does not run here;
		// updateFilenameState is called directly to match the stored flag.
		this.filenameCheck.setSelected(overrideFilename);
		updateFilenameState(overrideFilename);

		this.pathCheck = LAF.Check.common("Path");
		this.pathCheck.setFont(D20LF.F.common(14f));
		this.pathCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				boolean selected = ImageFilenameAndPathVC.this.pathCheck
						.isSelected();

				updatePathState(selected);

				ImageFilenameAndPathVC.this.definition.setOverridePath(selected);

				if (selected)
					ImageFilenameAndPathVC.this.pathField.requestFocus();
			}
		});

		boolean overridePath = isOverridingPath();
		this.pathCheck.setSelected(overridePath);
		updatePathState(overridePath);

		JComponent filenameLabelPanel = LAF.Area.Hugging.right(this.filenameCheck);
		JComponent pathLabelPanel = LAF.Area.Hugging.right(this.pathCheck);

		JComponent filenameFieldPanel = LabelOverlayArea.EmptyTextMonitor.build(this.filenameField, "Provide an Image Filename", syncToDefinition);
		JComponent pathFieldPanel = LabelOverlayArea.EmptyTextMonitor.build(this.pathField, "Provide an Image Path", syncToDefinition);

		return D20LF.Pnl.labeled(new JComponent[]{filenameLabelPanel, pathLabelPanel}, new JComponent[]{
				filenameFieldPanel, pathFieldPanel}, 2);
	}

	/**
	 * Rebuilds the tooltip on every toggle and shares it between checkbox and field. When
	 * disabled, the field is made both disabled and non-editable.
	 */
	private void updateFilenameState(boolean enabled) {
		HTMLTooltip tip = new HTMLTooltip();
		tip.append("Define the filename where this image will be stored (in res/FLR)");

		if (!enabled) {
			tip.br();
			tip.append("Currently defaulting to Map Name. Select to override.");
		}

		String tipStr = tip.conclude();
		this.filenameCheck.setToolTipText(tipStr);
		this.filenameField.setToolTipText(tipStr);

		this.filenameField.setEnabled(enabled);
		this.filenameField.setEditable(enabled);
	}

	private void updatePathState(boolean enabled) {
		HTMLTooltip tip = new HTMLTooltip();
		tip.append("Defines where these images are stored (in res/FLR)");

		if (!enabled) {
			tip.br();
			tip.append("Currently defaulting to Module. Select to override.");
		}

		String tipStr = tip.conclude();
		this.pathCheck.setToolTipText(tipStr);
		this.pathField.setToolTipText(tipStr);

		this.pathField.setEnabled(enabled);
		this.pathField.setEditable(enabled);
	}

	/*
	 * #### ACCESSORS ####
	 */

	@Override
	boolean requiresImage() {
		return true;
	}
}
