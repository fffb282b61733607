/*
 * Offers the ways to start a map: an empty map, an image from a file, an image from the clipboard,
 * or an image file dropped on the panel. The empty choice adds a WizardPage_FinishMap page
 * directly. The image routes all go through MapAcquireImageLogic, built with the wizard's blocker
 * and a provider, which adds a WizardPage_EditImage page for the acquired image. Loading a file
 * also stores its snipped name in the map definition. Next stays disabled, so the wizard only
 * moves on through these actions.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

final class WizardPage_MapType extends MapWizardPage {
	private static final Logger _log = Logger.getLogger(WizardPage_MapType.class);

	WizardPage_MapType(MapWizardWRP wrp) {
		super(wrp);
	}

	@Override
	protected JComponent buildContent() {
		// The order of this array sets the button order from top to bottom.
		Action[] actions = new Action[] { new EmptyMapAction(), new FileMapAction(), new ClipboardMapAction() };

		// One column, with 8 pixels between the rows.
		JComponent container = LAF.Area.clear(new GridLayout(0, 1, 0, 8));

		container.add(LAF.Label.common("Choose Map Type:"));
		for (Action action : actions)
			container.add(LAF.Button.commonHuge(action));
		container.add(LAF.Label.common("or drag an Image here."));

		JPanel lil = LAF.Area.Floating.both(container);
		// The drop handler sits on the outer floating panel, so a drop anywhere on it is accepted.
		lil.setTransferHandler(new Dropper());

		return lil;
	}

	private class Dropper extends AcquireImageLogic.ImageDropper {
		@Override
		protected boolean handleFile(File file) {
			// Building the logic object starts the acquisition; the object is not kept.
			new MapAcquireImageLogic(new AcquireImageFromFile(file));

			// Reports the drop as handled as soon as loading has started, whether or not the image
			// later decodes.
			return true;
		}
	}

	/**
	 * Starts at WizardPage_FinishMap without an image.
	 */
	private class EmptyMapAction extends AbstractAction {

		EmptyMapAction() {
			super("Empty Map");
		}

		public void actionPerformed(ActionEvent e) {
			// Skips the image-editing page entirely.
			WizardPage page = new WizardPage_FinishMap(_wrp);
			_wrp.addPage(page);
		}

	}

	private abstract class ImageMapAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {

		ImageMapAction(String text) {
			super(text);
		}

		/**
		 * Final, so subclasses only supply provideImage, and every button runs the same
		 * acquisition flow.
		 */
		public final void actionPerformed(ActionEvent e) {
			new MapAcquireImageLogic(this);
		}

	}

	private class MapAcquireImageLogic extends AcquireImageLogic {

		MapAcquireImageLogic(AcquireImageProvider provider) {
			super(_wrp.blocker(), provider);
		}

		@Override
		protected void applyImage(Image image) {
			// Each acquired image goes to the edit page, which is added to the wizard.
			WizardPage page = new WizardPage_EditImage(_wrp, image);
			_wrp.addPage(page);
		}
	}

	private class FileMapAction extends ImageMapAction {

		FileMapAction() {
			super("Image from File...");
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			File file = D20LF.Dlg.showFileOpen(_wrp._dm, _wrp.blocker(), getClass().getName(), "Import", null);
			return loadImageFile(file);
		}

	}

	private class AcquireImageFromFile implements AcquireImageLogic.AcquireImageProvider {

		private final File _file;

		AcquireImageFromFile(File file) {
			_file = file;
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			return loadImageFile(_file);
		}
	}

	private Image loadImageFile(File file) throws UserVisibleException {
		// Checked before decoding, so a missing file gets its own message rather than a decode
		// failure.
		if (!file.isFile()) {
			throw new UserVisibleException("File not found: " + file.getAbsolutePath());
		}

		try {
			BufferedImage img = D20ImageUtil.loadImage(file);

			// The same snipped name is used for both the map name and the image filename.
			String name = FileLibrary.snipExtension(file.getName());
			_wrp._def.setName(name);
			_wrp._def.setImageFilename(name);

			return img;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to decode image: " + file.getAbsolutePath(), e);
		}
	}

	private class ClipboardMapAction extends ImageMapAction {

		ClipboardMapAction() {
			super("Image from Clipboard");
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			Image img = D20LF.Dlg.chooseImageOnClipboard();

			// Only the image filename is set; the map name keeps its current value.
			_wrp._def.setImageFilename("Clipboard");

			return img;
		}
	}

	public boolean processCancel() {
		return false;
	}
	
	@Override
	protected void activate() {
		// Next stays off because this page moves forward only through its actions.
		_wrp.setEnabledNext(false);
	}

	public void initialize(WizardWRP wizardWRP) {
		_wrp.setEnabled(false);
	}

	public WizardPage processNext() {
		return null;
	}

	public boolean isFinisher() {
		return false;
	}
}
