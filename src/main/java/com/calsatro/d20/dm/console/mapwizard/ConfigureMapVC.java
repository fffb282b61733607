/*
 * Assembles the map wizard's configure page from six steps (name and module, dimensions, grid,
 * canvas color, fog of war and image file) that share the wizard's map definition. It registers
 * itself with each step as the validation listener and subscribes its change listener to every
 * step that either needs no image or has one to use. verify checks the same set in array order and
 * stops at the first failure. When a source image is given, the page also shows the image file
 * step and can copy the image into a new ARGB buffer.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class ConfigureMapVC extends D20AbstractMVC implements ValidationListener {
	private static final Logger LOG = Logger.getLogger(ConfigureMapVC.class);

	private final MapWizardWRP wrp;
	private final Image originalImage;

	final DimensionVC _vcDim;
	private final GridVC gridVC;
	private final CanvasVC canvasVC;
	private final FogOfWarVC fogOfWarVC;
	private ImageFilenameAndPathVC imageFilenameVC;
	private NameAndModuleVC nameAndModuleVC;

	private final ConfigureVC[] vcs;
	/**
	 * True only while isValidToCreateMap runs, so failing steps don't pull focus during a silent
	 * check.
	 */
	private boolean validating = false;

	private final Image image;

	private static final int MIN_PPS = 1;

	ConfigureMapVC(MapWizardWRP wrp, Image image) {
		this.wrp = wrp;
		this.originalImage = image;
		this.image = image;
		if (hasImage()) {
			LOG.info("Image is " + imgW() + 'x' + imgH() + " pixels");
		}

		// The assignments inside the initializer fill the step fields. The array order is the
		// order in which steps are verified, so name and module errors are reported first.
		this.vcs = new ConfigureVC[]{
				this.nameAndModuleVC = new NameAndModuleVC(),
				this._vcDim = new DimensionVC(this.wrp._def),
				this.gridVC = new GridVC(this.wrp._def),
				this.canvasVC = new CanvasVC(this.wrp._def),
				this.fogOfWarVC = new FogOfWarVC(),
				this.imageFilenameVC = new ImageFilenameAndPathVC(this.wrp._def, this.wrp.useNextButtonAsActionListener())};

		ChangeListener listener = useAsChangeListener();
		for (ConfigureVC vc : this.vcs) {
			vc.pokeValiditor(this);
			// Steps that need an image get no change listener when there is none.
			if (hasImage() || !vc.requiresImage()) {
				vc.addChangeListener(listener);
			}
		}

	}

	protected JComponent buildContent_Initial() {
		JComponent boxConfigure = Box.createHorizontalBox();
		boxConfigure.add(this.gridVC.buildView());
		boxConfigure.add(Box.createHorizontalStrut(2));
		boxConfigure.add(this.canvasVC.buildView());
		boxConfigure.add(Box.createHorizontalStrut(2));
		boxConfigure.add(this.fogOfWarVC.buildView());

		// The dimensions sit above a row holding the grid, canvas and fog-of-war buttons.
		JComponent areaDimAndConfigure = LAF.Area.clear(new GridLayout(2, 1, 0, 2));
		areaDimAndConfigure.add(this._vcDim.buildView());
		areaDimAndConfigure.add(boxConfigure);

		JComponent boxFields = Box.createHorizontalBox();
		boxFields.setBorder(D20LF.Brdr.padded(2));
		boxFields.add(this.nameAndModuleVC.buildView());
		boxFields.add(Box.createHorizontalStrut(4));
		boxFields.add(areaDimAndConfigure);

		// The image file step is shown only when an image was supplied.
		if (hasImage()) {
			boxFields.add(Box.createHorizontalStrut(4));
			JComponent vcImageNameAndPath = this.imageFilenameVC.buildView();
			boxFields.add(vcImageNameAndPath);
		}

		JComponent area = LAF.Area.clear();
		area.add(HorizontalLineArea.build(1), BorderLayout.NORTH);
		JComponent boxFieldsAdjustable = D20LF.Pnl.adjustable(boxFields);
		area.add(boxFieldsAdjustable);

		return area;
	}

	boolean isValidToCreateMap() {
		// Returns false rather than throwing when verify fails with a UserVisibleException. The
		// flag is cleared in finally, even on failure.
		this.validating = true;
		try {
			verify();
		} catch (UserVisibleException e) {
			return false;
		} finally {
			this.validating = false;
		}
		return true;
	}

	public void verify() throws VerificationException {
		boolean hasImage = hasImage();
		for (ConfigureVC vc : this.vcs) {
			if (hasImage || !vc.requiresImage()) {
				vc.verify();
			}
		}
	}

	BufferedImage manufactureImageOrNull(ImageObserver observer) {
		if (null == this.image)
			return null;
		// Copies the image into a new ARGB image of the same size; the observer gets updates if
		// the source is not yet fully loaded.
		BufferedImage bufferedImage = JAdvImageFactory.newImageARGB(imgW(), imgH());
		Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
		try {
			g2D.drawImage(this.image, 0, 0, observer);
		} finally {
			g2D.dispose();
		}
		return bufferedImage;
	}

	class NameAndModuleVC extends ConfigureVC {
		private final JTextField nameField;
		private final JTextField moduleField;

		NameAndModuleVC() {
			// Both fields start with the definition's current name and module.
			this.nameField = D20LF.T.field(ConfigureMapVC.this.wrp._def.getName(), 18, 12);
			this.moduleField = D20LF.T.field(ConfigureMapVC.this.wrp._def.getModule(), 18, 12);
		}

		protected JComponent buildContent_Initial() {
			// Pressing Enter in either field acts like the wizard's Next button.
			ActionListener listener = ConfigureMapVC.this.wrp.useNextButtonAsActionListener();
			this.nameField.addActionListener(listener);
			this.moduleField.addActionListener(listener);

			// When run by a monitor, copies the trimmed texts into the definition and notifies
			// this step's listeners.
			Runnable toUpdateDef = new Runnable() {
				public void run() {
					ConfigureMapVC.this.wrp._def.setName(NameAndModuleVC.this.peekName());
					ConfigureMapVC.this.wrp._def.setModule(NameAndModuleVC.this.peekModule());
					NameAndModuleVC.this.notifyChangeListeners();
				}
			};
			String[] labels = {"Name", "Module"};
			JComponent[] fields = {LabelOverlayArea.EmptyTextMonitor.build(this.nameField, "Provide a Name", toUpdateDef), LabelOverlayArea.EmptyTextMonitor.build(this.moduleField, "Provide a Module", toUpdateDef)};
			return D20LF.Pnl.labeled(labels, fields, 2);
		}

		String peekName() {
			return this.nameField.getText().trim();
		}

		String peekModule() {
			return this.moduleField.getText().trim();
		}

		/**
		 * Fails when the trimmed name is empty, and moves focus to the name field unless a silent
		 * check is in progress.
		 */
		private void verifyName() throws VerificationException {
			String name = peekName();
			if (!(name.isEmpty() || "".equals(name))) {
				return;
			}
			requestFocusIfNotValidating(this.nameField);
			throw new VerificationException("Please provide a descriptive Name");
		}

		public void verify() throws VerificationException {
			verifyName();

			String module = peekModule();
			if (module.isEmpty()) {
				requestFocusIfNotValidating(this.moduleField);
				throw new VerificationException("Please provide a Module to organize this Map");
			}
		}

		boolean requiresImage() {
			return false;
		}
	}


	private class FogOfWarVC extends AbstractColorAwareVC {
		private JCheckBox easyFoWCheck;
		private JCheckBox hideMapCheck;

		protected String defineActionText() {
			return "FoW";
		}

		protected Color readColor() {
			return ConfigureMapVC.this.wrp._def.getColorFoW();
		}

		protected void writeColor(Color color) {
			ConfigureMapVC.this.wrp._def.setColorFoW(color);
		}

		/**
		 * Called each time the dialog opens, so the checkboxes start from the definition. Ticks
		 * are lost on cancel, since only commit writes them back.
		 */
		protected JComponent buildCustomPreviewComponent() {
			this.easyFoWCheck = LAF.Check.common("Create Easy Fog of War");
			this.easyFoWCheck.setSelected(ConfigureMapVC.this.wrp._def.isEasyFoW());
			this.hideMapCheck = LAF.Check.common("Hide Map Initially");
			this.hideMapCheck.setSelected(ConfigureMapVC.this.wrp._def.isApplyEasy());
			// Hide Map is enabled only while Easy Fog of War is ticked.
			updateHideMapEnabled();
			this.easyFoWCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FogOfWarVC.this.updateHideMapEnabled();
				}
			});
			JComponent area = LAF.Area.clear(new GridLayout(2, 1, 2, 0));
			area.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			area.add(this.easyFoWCheck);
			area.add(this.hideMapCheck);

			return LAF.Area.Floating.vertical(area);
		}

		private void updateHideMapEnabled() {
			this.hideMapCheck.setEnabled(this.easyFoWCheck.isSelected());
		}

		/**
		 * After OK, the rebuilt button takes the alternate style if easy fog of war was committed.
		 */
		protected boolean useAlternateButton() {
			return ConfigureMapVC.this.wrp._def.isEasyFoW();
		}

		protected void commit() {
			ConfigureMapVC.this.wrp._def.setEasyFoW(this.easyFoWCheck.isSelected());
			ConfigureMapVC.this.wrp._def.setApplyEasy(this.hideMapCheck.isSelected());
		}
	}

	void requestInitialFocus() {
		this.nameAndModuleVC.nameField.requestFocus();
	}

	/**
	 * Trims and parses the text and rejects anything under 1. For example, " 32 " gives 32, while
	 * "0" or "abc" raise UserVisibleException with "Please enter a valid value."; the internal
	 * NumberFormatException routes the too-small case into the same message.
	 */
	static int acquirePPS(JTextComponent txtPixelsPerSquare) throws UserVisibleException {

		String pps = txtPixelsPerSquare.getText().trim();
		try {
			int ppsInt = Integer.parseInt(pps);
			if (ppsInt < MIN_PPS) {
				throw new NumberFormatException("PPS must be > 0");
			}
			return ppsInt;
		} catch (NumberFormatException e) {
			throw new UserVisibleException("Please enter a valid value.");
		}
	}

	public boolean isValidating() {
		return this.validating;
	}

	boolean hasImage() {
		return null != this.image;
	}

	Image peekImg() {
		return this.image;
	}

	Image peekImgOriginal() {
		return this.originalImage;
	}

	/**
	 * Returns -1 without an image, and getWidth also gives -1 while the width is not yet known,
	 * with the wizard as observer.
	 */
	int imgW() {
		return hasImage() ? this.image.getWidth(this.wrp) : -1;
	}

	int imgH() {
		return hasImage() ? this.image.getHeight(this.wrp) : -1;
	}

}
