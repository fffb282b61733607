/*
 * Lets the DM pick a fixed sequence of image edits (make square, rotate, offset, resize, crop,
 * rescale) and a file or directory path, then rewrites each matching image file in place.
 * recognizePressedOK validates the options and path on OK and starts ImageLogic, a BlockerControl
 * that confirms the plan, hands the path to processSingleFile or processDirectory, and then
 * re-enables OK or closes the dialog. Both of those call processImage, which runs the selected
 * steps in order, each step's output feeding the next, and writes the result back to the same file
 * in its detected format. The static Memory class carries the last used settings between dialog
 * instances.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.document.NumericDocument;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class BulkImageWRP extends D20OKReadyPanel {
	/**
	 * Sentinel returned by readRescale when the rescale text does not parse; recognizePressedOK
	 * compares against it with ==, so a typed factor of exactly -1 is rejected the same way.
	 */
	private static final float INVALID_FACTOR = -1f;
	private final DM dm;
	/**
	 * Wraps the options panel; it is the parent for every error and confirmation dialog, shows the
	 * per-file progress message, and is the view ImageLogic blocks while it runs.
	 */
	private final BlockerView blocker;
	/**
	 * One box per step plus expert mode; the is... getters read these live, both during validation
	 * and again on the ImageLogic worker, so nothing is cached between the two.
	 */
	private JCheckBox 
		makeSquareBox, 
		rotationBox, 
		offsetBox, 
		resizeBox, 
		cropBox, 
		expertBox,
		rescaleBox;
	/**
	 * Values are parsed from the text each time a read... method is called rather than stored; a
	 * parse failure becomes -1, null or INVALID_FACTOR depending on the reader.
	 */
	private JTextField 
		rotationField, 
		offsetXField, 
		offsetYField, 
		resizeWidthField, 
		resizeHeightField, 
		cropWidthField,
		cropHeightField, 
		pathField,
		rescaleField;

	public BulkImageWRP(DM dm) {
		this.dm = dm;
		setLayout(new BorderLayout());
		
		blocker = D20LF.Spcl.blocker(buildOptionsPanel());
		add(blocker,BorderLayout.CENTER);
		
		setModal(true);
		setResizable(false);
	}
	
	private JComponent buildOptionsPanel() {
		makeSquareBox = LAF.Check.dialog("1. Make Square");
		makeSquareBox.setToolTipText("The image will be made a perfect square, adding width or height as needed and keeping centered");
		// Every control starts from the matching Memory value, so reopening the dialog shows the
		// settings from the last processed image; the path field is the exception and always
		// starts empty.
		makeSquareBox.setSelected(Memory.makeSquare);
		
		rotationBox = LAF.Check.dialog("2. Set Rotation");
		rotationBox.setToolTipText("The image will be assigned the given rotation angle in degrees");
		rotationBox.setSelected(Memory.rotate);
		
		rotationField = D20LF.T.fieldNonNegInt(Integer.toString(Memory.rotation), 14);
		// Focusing the rotation field ticks the rotation box, so typing a value enables the step
		// without a separate click.
		rotationField.addFocusListener(new TripCheckboxAdapter(rotationBox));
		
		JComponent rotationPanel = PanelFactory.newClearPanel();
		rotationPanel.add(rotationBox, BorderLayout.CENTER);
		rotationPanel.add(PanelFactory.newFloatingPanelV(rotationField),BorderLayout.EAST);
		
		offsetBox = LAF.Check.dialog("3. Offset");
		offsetBox.setToolTipText("The image will be offset by the given number of pixels");
		offsetBox.setSelected(Memory.offset);
		
		offsetXField = D20LF.T.fieldAnyInt(Integer.toString(Memory.offsetX), 14);
		
		offsetYField = D20LF.T.fieldAnyInt(Integer.toString(Memory.offsetY), 14);
		
		resizeBox = LAF.Check.dialog("4. Resize");
		resizeBox.setToolTipText("The image will be resized to the given number of pixels");
		resizeBox.setSelected(Memory.resize);
		
		resizeWidthField = D20LF.T.fieldNonNegInt(Integer.toString(Memory.resizeWidth), 14);
		
		resizeHeightField = D20LF.T.fieldNonNegInt(Integer.toString(Memory.resizeHeight), 14);
		
		cropBox = LAF.Check.dialog("5. Crop");
		cropBox.setToolTipText("The image will be cropped to the given number of pixels");
		cropBox.setSelected(Memory.crop);
		
		cropWidthField = D20LF.T.fieldNonNegInt(Integer.toString(Memory.cropWidth), 14);
		cropHeightField = D20LF.T.fieldNonNegInt(Integer.toString(Memory.cropHeight), 14);
		
		rescaleBox = LAF.Check.dialog("6. Rescale");
		rescaleBox.setToolTipText("Rescale the image by the given factor.");
		rescaleBox.setSelected(Memory.rescale);
		
		NumericDocument rescaleDocument = new NumericDocument(true);
		rescaleField = D20LF.T.field(Float.toString(Memory.rescaleFactor), rescaleDocument, 14, 3);
		
		expertBox = LAF.Check.dialog("7. Expert Mode");
		expertBox.setToolTipText("Expert mode will not show a confirmation prompt and will leave this dialog open after the operation is complete.");
		expertBox.setSelected(Memory.expert);
		
		pathField = D20LF.T.field("", 11, 30);
		{
			HTMLTooltip tooltip = new HTMLTooltip();
			tooltip.append("The path to the file or directory to process.");
			tooltip.br().append("The Choose button currently only supports single files;");
			tooltip.br().append("however; after selecting a single file the end of the path");
			tooltip.br().append("may be removed to target the directory.");
			
			pathField.setToolTipText(tooltip.toString());
		}
		
		JComponent pathPanel = PanelFactory.newClearPanel(new BorderLayout(2,0));
		pathPanel.add(pathField,BorderLayout.CENTER);
		pathPanel.add(LAF.Button.common(new ChooseFileAction()),BorderLayout.EAST);

		//Need multiple fields in single row of grid
		
		JComponent rescalePanel = LAF.Area.clear();
		rescalePanel.add(rescaleBox, BorderLayout.WEST);
		rescalePanel.add(rescaleField, BorderLayout.EAST);
		
		// Zero rows with two columns lets GridLayout add rows as needed: the seven cells added
		// below make four rows, with the cell after the expert box left empty.
		JComponent gridPanel = PanelFactory.newClearPanel(new GridLayout(0,2,4,2));
		gridPanel.add(PanelFactory.newHuggingPanelW(makeSquareBox));
		gridPanel.add(rotationPanel);
		gridPanel.add(pairRow(offsetBox,offsetXField,offsetYField));
		gridPanel.add(pairRow(resizeBox,resizeWidthField,resizeHeightField));
		gridPanel.add(pairRow(cropBox,cropWidthField,cropHeightField));
		gridPanel.add(rescalePanel);
		gridPanel.add(expertBox);
		
		JComponent root = PanelFactory.newClearPanel(new BorderLayout(0,4));
		root.add(gridPanel,BorderLayout.NORTH);
		root.add(pathPanel,BorderLayout.SOUTH);
		root.setBorder(D20LF.Brdr.padded(4));
		
		return root;
	}
	
	/**
	 * Fills the path field from a file-open dialog; a cancelled dialog throws
	 * UserCancelledException, which leaves the existing path untouched.
	 */
	private class ChooseFileAction extends AbstractAction {
		private ChooseFileAction() {
			super("Choose");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				File file = D20LF.Dlg.showFileOpen(BulkImageWRP.this.dm, BulkImageWRP.this.blocker, ChooseFileAction.class.getName(), null, "Choose");
				pathField.setText(file.getAbsolutePath());
			} catch (UserCancelledException uce) {
				//Do nothing
			}
		}
	}
	
	@Override
	protected void recognizeWindowOpened(WindowEvent arg0) {
		dm.triggerHint("bulk_image", this);
	}
	
	/**
	 * One shared adapter is attached to both fields, so focusing either field ticks the row's
	 * checkbox; the box sits in the centre and the two fields, separated by an x label, on the
	 * east.
	 */
	private static JComponent pairRow(JCheckBox box, JTextField fieldX, JTextField fieldY) {
		TripCheckboxAdapter adapter = new TripCheckboxAdapter(box);
		fieldX.addFocusListener(adapter);
		fieldY.addFocusListener(adapter);
		
		JComponent fields = Box.createHorizontalBox();
		fields.add(PanelFactory.newFloatingPanelV(fieldX));
		fields.add(LAF.Label.dialog(" x "));
		fields.add(PanelFactory.newFloatingPanelV(fieldY));
		
		JComponent row = PanelFactory.newClearPanel();
		row.add(box,BorderLayout.CENTER);
		row.add(fields,BorderLayout.EAST);
		
		return row;
	}
	
	@Override
	public String getTitle() {
		return "Bulk Image Processor";
	}
	
	private boolean isMakeSquare() {
		return makeSquareBox.isSelected();
	}
	
	private boolean isRotate() {
		return rotationBox.isSelected();
	}
	
	/**
	 * Returns -1 for text that is not an int, for example an empty field, which lies outside
	 * 0..360 and so fails the range check in recognizePressedOK.
	 */
	private int readRotation() {
		try {
			return Integer.parseInt(rotationField.getText());
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	private boolean isOffset() {
		return offsetBox.isSelected();
	}
	
	/**
	 * Null when either field fails to parse; offsets may be negative since these fields come from
	 * fieldAnyInt, for example (-10, 5).
	 */
	private Point readOffset() {
		try {
			int offsetX = Integer.parseInt(offsetXField.getText());
			int offsetY = Integer.parseInt(offsetYField.getText());
			return new Point(offsetX, offsetY);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	private boolean isResize() {
		return resizeBox.isSelected();
	}
	
	/**
	 * Null when either field fails to parse; only parsing is checked here, so any int pair the
	 * fields accept passes.
	 */
	private Dimension readResize() {
		try {
			int width = Integer.parseInt(resizeWidthField.getText());
			int height = Integer.parseInt(resizeHeightField.getText());
			return new Dimension(width,height);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	
	private boolean isRescale() {
		return rescaleBox.isSelected();
	}
	
	private float readRescale() {
		try {
			return Float.parseFloat(rescaleField.getText());
		} catch (NumberFormatException nfe) {
			return INVALID_FACTOR;
		}
	}
	
	private boolean isCrop() {
		return cropBox.isSelected();
	}
	
	/**
	 * Same contract as readResize: null only when either field fails to parse.
	 */
	private Dimension readCrop() {
		try {
			int width = Integer.parseInt(cropWidthField.getText());
			int height = Integer.parseInt(cropHeightField.getText());
			return new Dimension(width,height);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	private boolean isExpert() {
		return expertBox.isSelected();
	}

	/**
	 * Validates in checkbox order and stops at the first bad value by focusing its field and
	 * throwing a UserVisibleException. doSomething becomes true for make square, which needs no
	 * value, or for any selected step whose value parses; for example rotation 360 passes and 361
	 * fails. ImageLogic starts only after all checks pass and the path is non-blank.
	 */
	@Override
	protected void recognizePressedOK() throws Exception {
		boolean doSomething = false;
		
		doSomething |= isMakeSquare();
		
		if(isRotate()) {
			int rotation = readRotation();
			if(rotation < 0 || rotation > 360) {
				rotationField.requestFocus();
				throw new UserVisibleException("Please choose a rotation >= 0 and <= 360.");
			} else doSomething = true;
		}
		
		if(isOffset()) {
			if(null == readOffset()) {
				offsetXField.requestFocus();
				throw new UserVisibleException("Please choose a valid offset vector.");
			} else doSomething = true;
		}
		
		if(isResize()) {
			if(null == readResize()) {
				resizeWidthField.requestFocus();
				throw new UserVisibleException("Please choose a valid resize dimension.");
			} else doSomething = true;
		}
		
		if(isCrop()) {
			if(null == readCrop()) {
				cropWidthField.requestFocus();
				throw new UserVisibleException("Please choose a valid crop dimension.");
			} else doSomething = true;
		}
		
		if( isRescale() ) {
			if( readRescale() == INVALID_FACTOR ) {
				rescaleField.requestFocus();
				throw new UserVisibleException( "Please choose a valid rescale factor" );
			}else doSomething = true;
		}
		
		// Reached with doSomething false when no step box is ticked, for example with only expert
		// mode selected.
		if(!doSomething) throw new UserVisibleException("Please choose at least one option.");
		
		//Path specified?
		String path = pathField.getText().trim();
		if(path.isEmpty()) {
			pathField.requestFocus();
			throw new UserVisibleException("Please choose a file or directory.");
		}
		
		// OK is disabled so a second press cannot start another ImageLogic alongside this one;
		// ImageLogic re-enables it on failure or in expert mode.
		setEnabled_OK(false);
		new ImageLogic();
		haltOKRecognition();
	}
	
	/**
	 * Worker for one run, built and started from recognizePressedOK; it reads the dialog controls
	 * again instead of receiving values, saves the expert choice to Memory whether or not the run
	 * succeeded, and ends by restoring OK or disposing the window.
	 */
	private class ImageLogic extends BlockerControl {
		private ImageLogic() {
			super(ImageLogic.class.getName(), "...", blocker, false);
			startThread();
		}

		protected void work() {
			boolean success = false;
			
			String path = pathField.getText();
			
			File choice = new File(path);
			// A missing path shows an error and leaves success false, which re-enables OK at the
			// end.
			if(choice.exists()) {
				//Confirm our selection
				StringBuilder msg = new StringBuilder("This process will:\n");
				
				// The summary is rebuilt from the same readers recognizePressedOK already checked,
				// so each selected step has a parsed value to print.
				if(isMakeSquare()) 
					msg.append("* Make the image a perfect square\n");
				
				if(isRotate()) 
					msg.append("* Rotate the image to ").append(readRotation()).append(" degrees\n");
				
				if(isOffset()) {
					Point offset = readOffset();
					msg.append("* Offset the image by (").append(offset.x).append(',').append(offset.y).append(") pixels\n");
				}
				
				if(isResize()) {
					Dimension resize = readResize();
					msg.append("* Resize the image to ").append(resize.width).append('x').append(resize.height).append(" pixels\n");
				}
				
				if(isCrop()) {
					Dimension crop = readCrop();
					msg.append("* Crop the image to ").append(crop.width).append('x').append(crop.height).append(" pixels\n");
				}
				
				if( isRescale() ) {
					float rescale = readRescale();
					msg.append("* Rescale the image by a factor of ").append(rescale).append('\n');
				}
				
				if(choice.isFile()) {
					msg.append("for file: ").append(choice.getAbsolutePath());
					
					// Expert mode skips the confirmation; declining it leaves success false.
					if(isExpert() || D20LF.Dlg.showConfirmation(blocker, msg.toString())) 
						success = processSingleFile(choice);
				} else if(choice.isDirectory()) {
					msg.append("for all files in directory (including all its subdirectories): ").append(choice.getAbsolutePath());
					
					if(isExpert() || D20LF.Dlg.showConfirmation(blocker, msg.toString()))
						try {
							// processDirectory throws UserCancelledException only when the user
							// stops after a failed file; files processed before that point stay
							// rewritten, and success stays false.
							processDirectory(choice);
							success = true;
						} catch (UserCancelledException uce) {
							//Do nothing...
						}
				} else LoggingManager.severe(ImageLogic.class, "Unexpected file type: "+choice);
			} else {
				D20LF.Dlg.showError(blocker, choice.getAbsolutePath()+" is not a valid file or directory.");
			}
			
			//Update expert memory
			Memory.expert = isExpert();
			
			if(success) {
				// The hint goes to the dialog's blocker while it is still showing, otherwise to
				// the DM's app-wide blocker view.
				BlockerView nextBlocker = blocker.isShowing() ? blocker : dm.accessAppBlockerView();
				dm.triggerHint("bulk_image_disclaimer", nextBlocker);
				
				// Expert mode keeps the dialog open for another run: OK is re-enabled, the path
				// cleared and focus handed to the path field; otherwise the dialog closes.
				if(isExpert()) {
					//Prep again
					setEnabled_OK(true);
					pathField.setText("");
					blocker.setComponentRequestingFocus(pathField);
				} else {
					disposeWindow();
				}
			} else {
				//Reenable Okay to try again
				setEnabled_OK(true);
			}
		}
	}
	
	/**
	 * Reports whether the file was processed; a UserVisibleException from processImage is shown as
	 * an error and yields false, and pause.conclude is reached only on success.
	 */
	private boolean processSingleFile(File file) {
		boolean success = false;
		
		MinPause pause = new MinPause(1000);
		
		try {
			blocker.updateMessage("Processing "+file.getName()+"...");
			processImage(file);
			pause.conclude();
			success = true;
		} catch (UserVisibleException e) {
			D20LF.Dlg.showError(blocker, "Failed to process: "+file.getAbsolutePath(), e);
		}
		
		return success;
	}
	
	/**
	 * Processes every file returned by FileLibrary.getDirectoryContent; a failed file asks whether
	 * to continue, and No aborts with UserCancelledException. Files with unsupported extensions
	 * return quietly from processImage, so they never trigger that prompt.
	 */
	private void processDirectory(File directory) throws UserCancelledException {
		List<File> files = FileLibrary.getDirectoryContent(directory, true, null);
		
		MinPause pause = new MinPause(1000);
		
		for(File file : files) {
			try {
				blocker.updateMessage("Processing "+file.getName()+"...");
				processImage(file);
			} catch (UserVisibleException uve) {
				if(!D20LF.Dlg.showConfirmation(blocker, "Failed to process: "+file.getAbsolutePath()+".\nDo you wish to continue?"))
					throw new UserCancelledException("cancel");
			}
		}
		
		pause.conclude();
	}
	
	/**
	 * Picks the first Format whose matches accepts the extension and skips, with only an info log,
	 * files that match none. ImageIO.read returns null when no installed reader can decode the
	 * file, so both a null result and an IOException are reported as unreadable. The result
	 * overwrites the original file in the same format.
	 */
	private void processImage(final File file) throws UserVisibleException {
		String extension = FileLibrary.getExtension(file);
		
		//Find format
		D20ImageUtil.Format format = null;
		for(D20ImageUtil.Format nextFormat : D20ImageUtil.Format.values()) {
			if(nextFormat.matches(extension)) {
				format = nextFormat;
				break;
			}
		}
		
		if(null == format) {
			LoggingManager.info(BulkImageWRP.class, "Ignoring file with unsupported extension: "+file.getAbsolutePath());
			return;
		}
		
		BufferedImage image;
		try {
			image = ImageIO.read(file);
		} catch (IOException e) {
			throw new UserVisibleException("Failed to read image file: "+file.getAbsolutePath(), e);
		}
		if(null == image)
			throw new UserVisibleException("Failed to read image file: "+file.getAbsolutePath());
		
		try {
			// Each Memory flag is saved as its step runs, so settings are remembered only once an
			// image has been read. Crop runs after resize, so a 200x200 resize followed by a
			// 100x100 crop keeps the centre of the resized image.
			Memory.makeSquare = isMakeSquare();
			if(Memory.makeSquare)
				image = D20ImageUtil.makeSquare(image, BulkImageWRP.this);
	
			Memory.rotate = isRotate();
			if(Memory.rotate)
				image = applyRotation(image);
			
			Memory.offset = isOffset();
			if(Memory.offset)
				image = applyOffset(image);
			
			Memory.resize = isResize();
			if(Memory.resize)
				image = applyResize(image);
			
			Memory.crop = isCrop();
			if(Memory.crop)
				image = applyCrop(image);
			
			Memory.rescale = isRescale();
			float factor = readRescale();
			// Rejects a factor that would truncate a side to zero pixels before any drawing; for
			// example a 10x10 image at 0.05 gives (int)0.5 = 0 and fails.
			if( Memory.rescale && ((int)(image.getWidth() * factor) <= 0 || (int)(image.getHeight() * factor) <= 0) )
				throw new UserVisibleException("The rescale factor is too small for image: "+file.getAbsolutePath());
			if( Memory.rescale )
				image = applyRescale( image );	
			D20ImageUtil.writeToFile(file, image, this, format);
		} catch (OutOfMemoryError oom) {
			// An out-of-memory failure from any step or the write is rethrown as D20LF.OOM with
			// advice on shrinking the source image.
			throw new D20LF.OOM("If that doesn't work try reducing the size of the source image outside of d20pro and try again.", oom);
		}
	}
	
	private BufferedImage applyRotation(Image image) {
		return applyRotation(image, readRotation());
	}
	
	/**
	 * Copies the source into a same-size ARGB buffer and passes it with its full bounds to
	 * AbstractCreatureInPlay.rotateImage; the angle is saved to Memory first.
	 */
	private BufferedImage applyRotation(Image image, int rotation) {
		Memory.rotation = rotation;
		
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		BufferedImage initial = JAdvImageFactory.newImageARGB(width, height);
		
		Graphics graphics = initial.getGraphics();
		graphics.drawImage(image, 0, 0, width, height, 0, 0, width, height, this);
		
		return AbstractCreatureInPlay.rotateImage(initial, new Rectangle(width,height), rotation);
	}
	
	private BufferedImage applyOffset(Image image) {
		return applyOffset(image, readOffset());
	}
	
	/**
	 * Draws the source with its top-left corner at the offset on a canvas of the same size, so
	 * shifted-out pixels are lost; for a 100x100 image and offset (10, -5), the rightmost 10
	 * columns and top 5 rows fall outside.
	 */
	private BufferedImage applyOffset(Image image, Point offset) {
		Memory.offsetX = offset.x;
		Memory.offsetY = offset.y;
		
		BufferedImage initial = JAdvImageFactory.newImageARGB(image.getWidth(this), image.getHeight(this));
		
		initial.getGraphics().drawImage(image, offset.x, offset.y, this);
		
		return initial;
	}
	
	private BufferedImage applyResize(Image image) {
		return applyResize(image, readResize());
	}
	
	/**
	 * Stretches the whole source into the target size without keeping the aspect ratio; a 200x100
	 * image resized to 100x100 is halved in width only.
	 */
	private BufferedImage applyResize(Image image, Dimension dimension) {
		Memory.resizeWidth = dimension.width;
		Memory.resizeHeight = dimension.height;
		
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		BufferedImage initial = JAdvImageFactory.newImageARGB(dimension.width, dimension.height);
		
		Graphics graphics = initial.getGraphics();
		graphics.drawImage(image, 0, 0, dimension.width, dimension.height, 0, 0, width, height, this);
		
		return initial;
	}
	
	private BufferedImage applyCrop(Image image) {
		return applyCrop(image, readCrop());
	}
	
	/**
	 * Handles each axis on its own: a target smaller than the image cuts a centred window, and a
	 * larger or equal one centres the whole image on a bigger canvas. For width 300 and target 100
	 * it copies columns 100..200 into 0..100; for width 100 and target 301, integer division
	 * places the image at 100..200, leaving 100 border columns on the left and 101 on the right.
	 */
	private BufferedImage applyCrop(Image image, Dimension dimension) {
		Memory.cropWidth = dimension.width;
		Memory.cropHeight = dimension.height;
		
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		BufferedImage initial = JAdvImageFactory.newImageARGB(dimension.width, dimension.height);

		int imageStartX;
		int imageEndX;
		int initialStartX;
		int initialEndX;
		if(dimension.width < width) {
			//Crop
			initialStartX = 0;
			initialEndX = dimension.width;
			imageStartX = (width - dimension.width) / 2;
			imageEndX = imageStartX + dimension.width;
		} else {
			//Insert Border
			initialStartX = (dimension.width - width) / 2;
			initialEndX = initialStartX + width;
			imageStartX = 0;
			imageEndX = width;
		}
		
		int imageStartY;
		int imageEndY;
		int initialStartY;
		int initialEndY;
		if(dimension.height < height) {
			//Crop
			initialStartY = 0;
			initialEndY = dimension.height;
			imageStartY = (height - dimension.height) / 2;
			imageEndY = imageStartY + dimension.height;
		} else {
			//Insert Border
			initialStartY = (dimension.height - height) / 2;
			initialEndY = initialStartY + height;
			imageStartY = 0;
			imageEndY = height;
		}
		
		initial.getGraphics().drawImage(image, initialStartX, initialStartY, initialEndX, initialEndY, imageStartX, imageStartY, imageEndX, imageEndY, this);
		
		return initial;
	}
	
	/**
	 * Saves the factor to Memory and delegates to rescale with the dialog as image observer.
	 */
	private BufferedImage applyRescale( Image image ) {
		
		Memory.rescaleFactor = readRescale();
		return rescale( image, Memory.rescaleFactor, this );
		
	}
	/**
	 * Each side is multiplied by the factor and truncated toward zero; a 101x51 image at 0.5
	 * becomes 50x25.
	 */
	public static BufferedImage rescale(Image image, float factor,ImageObserver observer){
		int oldWidth = image.getWidth(observer);
		int oldHeight = image.getHeight(observer);
		
		return getTransparentScaledImage(image, oldWidth, oldHeight, (int)(oldWidth * factor), (int)(oldHeight * factor) );
	}
	
	/** 
	 * resizes a transparent image until it fits in the destination Dimension<br>
	 * Does this by creating a colored image until it is fits in the new dimension,<br>
	 * it then uses white as the transparent color<br>
	 * this filters out the white and creates a new image and renders the transparent image
	 */
	public static BufferedImage getTransparentScaledImage(
		Image image,
        int sourceWidth,
        int sourceHeight,
        int destWidth,
        int destHeight)
	{
        // Fits the source inside the destination while keeping its aspect ratio, then centres it.
        // For a 200x100 source into 100x100, sourceRatio 2.0 exceeds destRatio 1.0, so the scaled
        // size is 100x50 with dx 0 and dy 25.
        double sourceRatio = (double) sourceWidth / sourceHeight;
        double destRatio = (double) destWidth / destHeight;
        int scaledWidth = sourceWidth;
        int scaledHeight = sourceHeight;
        if (sourceRatio > destRatio)
        {
            // cell is wider. Scale down to width
            scaledWidth = destWidth;
            scaledHeight = (int) Math.round(scaledWidth / sourceRatio);
        }
        else
        {
            // cell is taller. Scale down to height
            scaledHeight = destHeight;
            scaledWidth = (int) Math.round(sourceRatio * scaledHeight);
        }
        int dx = (destWidth - scaledWidth) / 2;
        int dy = (destHeight - scaledHeight) / 2;
        // First I create a buffered image without transparency
        BufferedImage resizedImage = new BufferedImage(
            destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel, so transparent source pixels composite onto the white
        // fill and become white; as a result, pure white pixels already in the source also turn
        // transparent after the filter below.
        Graphics2D draw = resizedImage.createGraphics();
        draw.setComposite(AlphaComposite.SrcOver);
        draw.setColor(Color.WHITE);
        draw.fillRect(0, 0, destWidth, destHeight);
        draw.drawImage(image, dx, dy, dx + scaledWidth, dy + scaledHeight,
            0, 0, sourceWidth, sourceHeight, Color.WHITE, null);
        draw.dispose();
        // Now I make white color transparent
        Image img = makeColorTransparent(resizedImage, Color.WHITE); 
        // Finally I create buffered image WITH transparency
        resizedImage = new BufferedImage(
            destWidth, destHeight, BufferedImage.TYPE_INT_ARGB);
        // Create graphics and put overlay ARGB image
        draw = resizedImage.createGraphics();
        draw.setComposite(AlphaComposite.SrcOver);
        draw.setColor(new Color(0, 0, 0, 0)); // fully transparent
        draw.fillRect(0, 0, destWidth, destHeight);
        // The filtered image is drawn into a fresh ARGB buffer so the alpha set by
        // makeColorTransparent survives in the returned BufferedImage.
        draw.drawImage(img, 0, 0, destWidth, destHeight,
            new Color(0, 0, 0, 0), null);
        draw.dispose();
        return resizedImage;
    }
	
	  /**
     * Transforms all colored pixels to mark the target
     * color as transparent (alpha=0).
     *
     * @param im Image which pixels need to be transformed
     * @param mark_color Color to mark as transparent
     *
     * @return Image with transformed pixels.
     */
    public static Image makeColorTransparent(Image im, final Color mark_color)
    {
        // The comparison forces both values to full alpha, so only the RGB bits decide a match; a
        // matching pixel keeps its colour bits and gets alpha 0, so opaque white 0xFFFFFFFF
        // becomes 0x00FFFFFF.
        ImageFilter filter = new RGBImageFilter()
                {
                    // the rgb value we are looking for
                    // (the color you want to make transparent)
                    public int markerRGB = mark_color.getRGB() | 0xFF000000;

                    public final int filterRGB(int x, int y, int rgb)
                    {
                        if ((rgb | 0xFF000000) == markerRGB)
                        {
                            // Mark the alpha bits as zero -
                            // transparent
                            return 0x00000000 | (rgb & 0xFFFFFF);
                        }
                        else
                        {
                            // nothing to do
                            return rgb;
                        }
                    }
                };

        // The filter runs through a FilteredImageSource producer, and the Toolkit image built from
        // it is returned rather than a BufferedImage.
        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
        return Toolkit.getDefaultToolkit().createImage(ip);
    }
	
	/**
	 * Static settings shared by every instance of the dialog while the class stays loaded. Step
	 * flags and values are written as processImage and the apply methods run, and expert is
	 * written when ImageLogic finishes.
	 */
	private static class Memory {
		private static boolean 
			makeSquare = false,
			rotate = false;
		private static int rotation = 180;
		private static boolean offset = false;
		private static int offsetX = 0;
		private static int offsetY = 0;
		private static boolean resize = false;
		private static int resizeWidth = 100;
		private static int resizeHeight = 100;
		private static boolean crop = false;
		private static int cropWidth = 100;
		private static int cropHeight = 100;
		private static boolean expert = false;
		private static boolean rescale = false;
		private static float rescaleFactor = 0.5f;
	}
	
	
	
	/**
	 * Ticks its checkbox when an attached field gains focus; it never clears it, so leaving the
	 * field keeps the step selected.
	 */
	private static class TripCheckboxAdapter extends FocusAdapter {
		private final JCheckBox box;

		private TripCheckboxAdapter(JCheckBox box) {
			this.box = box;
		}
		
		public void focusGained(FocusEvent e) {
			box.setSelected(true);
		}
	}
}
