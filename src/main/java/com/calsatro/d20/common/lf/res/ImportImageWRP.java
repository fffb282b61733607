/*
 * Runs a resizable dialog that gets one image from a file chooser, the clipboard, a dropped file
 * or a file given at construction, lets the user crop it with a draggable rectangle, and imports
 * it under a named module in a chosen format. Every load path ends in setSourceImage, which stores
 * the image, keeps an ARGB copy for undo and refreshes the size label, the format choices and the
 * canvas. Crop state lives in shared fields: cropSize, the two handle rectangles and the
 * listener's centre point, all in panel coordinates. Mouse handlers and buttons change them, and
 * performCrop maps them onto the image, which is drawn centred in the panel. Pressing OK saves the
 * preferences, then a CommitTask writes the file, records the new ID and closes the window only if
 * the import succeeded.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.ChooseDimensionWRP;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.D20PreferenceModel_ImportCreatureImage;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

public class ImportImageWRP extends D20OKCancelReadyPanel {
	private static final Logger LOG = Logger.getLogger(ImportImageWRP.class);
	private final DM dm;
	/**
	 * Covers the dialog content while image loading and the import task run, and is built in
	 * initUi before either can start.
	 */
	private BlockerView blockerView;
	private final String imageKind;
	private ImagePanel imagePanel;
	/**
	 * The image currently shown and saved, which is the cropped result after a crop. When it is
	 * null, the actions that need an image refuse to run and OK is disabled.
	 */
	private Image sourceImage;
	/**
	 * The file the current image came from. It stays null for clipboard images, and only when it
	 * is set can the untouched file be copied as is.
	 */
	private File sourceFile;
	private JComboBox formatCombo;
	private JLabel sizeLabel;
	private JTextField moduleField;
	private final CategoryEntityChooserView view;
	/**
	 * Tracks the crop rectangle's centre, which is a point in panel coordinates.
	 */
	private CropMouseListener cropListener = null;
	/**
	 * The crop rectangle's size in panel pixels. When it is non-null, a crop is active: the red
	 * rectangle and its handles are painted and the size label shows this size.
	 */
	private Dimension cropSize = null;
	/**
	 * An ARGB copy of the image as loaded, which cancelCrop restores. Later crops never replace
	 * it, so undo always returns to the loaded image, not to the previous crop.
	 */
	private Image argbCopy = null;
	/**
	 * True while sourceImage is the loaded image, so cancelCrop can tell whether there is anything
	 * to undo.
	 */
	private boolean atOriginal = true;
	/**
	 * The 10x10 pink handle, kept inside the crop's bottom-right corner. Its size is also the
	 * smallest width and height a drag can give the crop.
	 */
	private final Rectangle2D cornerHandle = new Rectangle2D.Double(0, 0, 10, 10);
	private boolean draggingCorner = false;
	/**
	 * The 10x10 orange handle, placed diagonally up and to the left of the corner handle.
	 */
	private final Rectangle2D centerHandle = new Rectangle2D.Double(0, 0, 10, 10);
	private boolean draggingCenter = false;
	
	/**
	 * Set by a crop and cleared when a new image is chosen or a crop is undone. While it is true,
	 * "Original File" is dropped from the format choices, since the saved pixels no longer match
	 * the file.
	 */
	private boolean modified;
	private Color borderColor;
	/**
	 * The ID returned by the import, valid only after a successful CommitTask.
	 */
	private short chosenID;
	/**
	 * A file to load when the window opens. It may be null.
	 */
	private final File initialFile;

	public ImportImageWRP(DM mod, CategoryEntityChooserView view, String kindSingular) {
		this(mod, view, kindSingular, null);
	}

	/**
	 * The crop listener must exist before initUi, because initUi attaches it to the image panel.
	 * The border colour starts from the saved preference.
	 */
	public ImportImageWRP(DM mod,CategoryEntityChooserView view, String kindSingular, File initialFile) {
		this.dm = mod;
		this.view = view;
		this.imageKind = kindSingular;
		this.initialFile = initialFile;
		this.sourceImage = null;
		this.cropListener = new CropMouseListener(this);
		this.borderColor = this.dm.accessPreferences().accessImportCreatureImage().getColorBorder();
		this.modified = false;
		initUi();
	}
	
	@Override
	protected void recognizeWindowOpened(WindowEvent e) {
		// Loading waits for the window-opened event rather than running in the constructor, so the
		// blocker view it uses is already on screen. Creating the logic object is what starts the
		// load; the reference is not kept.
		if(null != this.initialFile) {
			new ImportAcquireImageLogic(new AcquireImageFromFile(this.initialFile));
		}
	}
	
	private final class AcquireImageFromFile implements AcquireImageLogic.AcquireImageProvider {
		private final File file;
		
		AcquireImageFromFile(File file) {
			this.file = file;
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			// Resets the image's state for the File action, dropped files and the initial file,
			// once the file has loaded; a file that fails leaves the current image's state.
			Image image = D20ImageUtil.loadImage(this.file);
			ImportImageWRP.this.sourceFile = this.file;
			ImportImageWRP.this.cropSize = null;
			ImportImageWRP.this.modified = false;
			return image;
		}
	}
	
	/**
	 * Accepts dropped files on the main panel and loads each one through the same path as the
	 * initial file, reporting every file as handled.
	 */
	private class Dropper extends AcquireImageLogic.ImageDropper {

		@Override
		protected boolean handleFile(File file) {
			new ImportAcquireImageLogic(new AcquireImageFromFile(file));
			return true;
		}
	}

	/**
	 * Readable only when the dialog was not cancelled. CommitTask clears the cancelled state only
	 * after the import succeeds, so any other outcome throws here.
	 */
	public short accessChosenID() {
		if( isCancelled() ) throw new UnsupportedOperationException("canceled sorry");
		
		return this.chosenID;
	}

	private void initUi() {
		this.imagePanel = new ImagePanel();
		// One listener handles both presses and drags, because drags use the position and handle
		// captured on the press.
		this.imagePanel.addMouseMotionListener(this.cropListener); 
		this.imagePanel.addMouseListener(this.cropListener);
		this.imagePanel.setBackground(this.dm.accessPreferences().accessImportCreatureImage().getColorBackground());

		JComponent main = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		main.setBorder(D20LF.Brdr.padded(2));
		main.add(buildTopBar(), BorderLayout.NORTH);

		JComponent imageScroller = LAF.Area.sPane(this.imagePanel);
		main.add(imageScroller, BorderLayout.CENTER);

		main.add(buildBottomBar(), BorderLayout.SOUTH);

		// Dropping a file anywhere on the main panel, not just the canvas, loads it.
		main.setTransferHandler(new Dropper());

		this.blockerView = D20LF.Spcl.blocker(main);
		setLayout(new BorderLayout());
		add(blockerView, BorderLayout.CENTER);

		// The preferred size is three quarters of the main frame's content area; for example
		// 1000x700 becomes 750x525, with the compound assignment truncating the fractions.
		Dimension screen = this.dm.accessFrame().getContentPane().getSize();
		screen.width *= .75;
		screen.height *= .75;
		setPreferredSize(screen);
		setResizable(true);
	}

	private JComponent buildBottomBar() {
		// The module field starts from the saved preference, and OK requires it to be non-blank
		// after trimming.
		this.moduleField = D20LF.T.field(this.dm.accessPreferences().accessImportCreatureImage().getModule(), 16, 12);

		this.sizeLabel = D20LF.L.labelCommon("", SwingConstants.CENTER, 16);
		// The label must exist before this first update. The top bar is built before it, but its
		// format update does not touch the label.
		updateSizeLabel();

		JComponent bottom = PanelFactory.newClearPanel();
		bottom.add(D20LF.Pnl.labeled("Module ", this.moduleField), BorderLayout.WEST);
		bottom.add(this.sizeLabel, BorderLayout.CENTER);
		return bottom;
	}

	/**
	 * Draws one line of help text so that it sits roughly centred on y, with the baseline at y
	 * plus half the maximum ascent. The work is done on a copy of the Graphics so the font, colour
	 * and antialiasing do not carry over to later painting.
	 */
	private void drawLabel(Graphics g, int x, int y, String text, Font f, Color c) {
		FontMetrics fm = g.getFontMetrics(f);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(f);
		g2.setColor(c);
		g2.drawString(text, x, y + fm.getMaxAscent() / 2);
		g2.dispose();
	}

	@SuppressWarnings("unchecked")
	private JComponent buildTopBar() {
		this.formatCombo = D20LF.Spcl.combo();
		PanelFactory.fixWidth(this.formatCombo, 55);
		// Runs while no image or file exists yet, so the combo starts disabled and the preferred
		// format is selected.
		updateFormatChoices();

		Box top = Box.createHorizontalBox();

		top.add(LAF.Button.common(new FromFileAction()));
		top.add(Box.createHorizontalStrut(2));

		top.add(LAF.Button.common(new FromClipboardAction()));
		top.add(Box.createHorizontalStrut(2));

		top.add(D20LF.Pnl.labeled("Save As", this.formatCombo));

		top.add(Box.createHorizontalStrut(16));

		top.add(LAF.Button.common(new ConfigCropAction()));
		top.add(Box.createHorizontalStrut(2));
		top.add(LAF.Button.common(new ApplyCropAction()));
		top.add(Box.createHorizontalStrut(2));
		top.add(LAF.Button.common(new UnApplyCropAction()));

		JComponent outterPanel;
		outterPanel = PanelFactory.newClearPanel(new BorderLayout(2, 0));

		outterPanel.add(D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(top)), BorderLayout.CENTER);

		Box borderAndBackground = Box.createHorizontalBox();
		borderAndBackground.add(LAF.Button.common(new ChangeBorderAction()));
		borderAndBackground.add(Box.createHorizontalStrut(2));
		borderAndBackground.add(LAF.Button.common(new ChangeBackgroundAction()));
		outterPanel.add(borderAndBackground, BorderLayout.EAST);

		return outterPanel;
	}

	/**
	 * Makes the saved preferred format apply only to the first fill of the combo, which happens
	 * during construction. Later refills keep the user's choice instead.
	 */
	private boolean firstFormatUpdate = true;

	private void updateFormatChoices() {
		boolean hasImage = null != this.sourceImage;
		this.formatCombo.setEnabled(hasImage);

		final boolean hasFile = null != this.sourceFile;

		// "Original File" is offered only when the image came from a file and has not been
		// cropped. Otherwise the standard format list is used.
		boolean offerOriginal = !this.modified && hasFile;

		String[] choices;
		if (offerOriginal)
			choices = new String[] { ORIGINAL_FILE_OPTION, "PNG", "JPG" };
		else
			choices = D20ImageUtil.ImageFormat.CHOICES;

		// The choice is read before the model is replaced, because a new model resets the
		// selection. It is then selected again, if the new list allows it.
		Object selected = this.formatCombo.getSelectedItem();
		this.formatCombo.setModel(new DefaultComboBoxModel<String>(choices));

		if (this.firstFormatUpdate && !hasFile) {
			this.formatCombo.setSelectedItem(this.dm.accessPreferences().accessImportCreatureImage().getImageFormat());
		}
		else if (null != selected) {
			this.formatCombo.setSelectedItem(selected);
		}
		this.firstFormatUpdate = false;

		// OK follows image presence, so it also turns off again when a clipboard load fails and
		// clears the image.
		setEnabled_OK(hasImage);
	}

	/**
	 * Shows the crop size in crop mode and the image size otherwise; for example, a 640x480 image
	 * reads "Image size: 640x480". With no image it reads "No Image".
	 */
	private void updateSizeLabel() {
		StringBuilder builder = new StringBuilder();

		if (null != this.sourceImage) {
			Dimension dim;
			if (isInActiveCropMode()) {
				builder.append("Crop size: ");
				dim = this.cropSize;
			}
			else {
				builder.append("Image size: ");
				dim = new Dimension(this.sourceImage.getWidth(this), this.sourceImage.getHeight(this));
			}

			builder.append(dim.width).append('x').append(dim.height);
		}

		if (builder.length() < 1)
			builder.append("No Image");

		this.sizeLabel.setText(builder.toString());
	}

	/**
	 * The single refresh used after any change to the image, crop or file state. It keeps the
	 * label, the format list, the OK button and the canvas in step.
	 */
	private void refreshAll() {
		updateSizeLabel();
		updateFormatChoices();
		this.imagePanel.repaint();
	}

	private void setSourceImage(Image image) {
		// Must run on the event thread, because it touches Swing components through refreshAll.
		SwingSafe.throwIfNotEventThread();

		this.sourceImage = image;
		this.atOriginal = true;
		/* keep an ARGB copy of the original so a crop can be undone */
		int width = this.sourceImage.getWidth(null);
		int height = this.sourceImage.getHeight(null);
		this.argbCopy = JAdvImageFactory.newImageARGB(width, height);
		((Graphics2D)this.argbCopy.getGraphics()).drawImage(this.sourceImage, 0, 0, width, height, null );

		refreshAll();
	}

	/**
	 * Moves and resizes the crop rectangle. The position field is the crop's centre in panel
	 * coordinates, and cornerHandle and centerHandle are recomputed from it after each change.
	 * Dragging a handle resizes the crop; dragging anywhere else moves it.
	 */
	private final class CropMouseListener extends MouseInputAdapter {
		private final Point2D position = new Point2D.Double();
		/**
		 * The mouse point from the previous event; each drag moves things by the difference from
		 * it.
		 */
		private final Point2D lastMouse = new Point2D.Double();
		private final Point2D delta = new Point2D.Double();
		private ImportImageWRP owner = null;
		
		public CropMouseListener(ImportImageWRP owner){
			this.owner = owner;
		}
		
		@Override
		public void mouseDragged(MouseEvent event) {
			// With no active crop, drags do nothing, even though the handle rectangles keep their
			// last position.
			if (ImportImageWRP.this.cropSize == null)
				return;// active crop doesn't exist
			Point m = event.getPoint();
			this.delta.setLocation(m.getX() - this.lastMouse.getX(), m.getY() - this.lastMouse.getY());
			
			// scale the crop!
			if (ImportImageWRP.this.draggingCorner || ImportImageWRP.this.draggingCenter) {
				
				double nW = 0;
				double nH = 0;
				// The centre handle grows the crop on both sides and leaves the centre fixed. For
				// example, 100x100 dragged by (+20,+10) becomes 140x120.
				if(ImportImageWRP.this.draggingCenter) {
					nW = ImportImageWRP.this.cropSize.width + 2*this.delta.getX();
					if (event.isControlDown()) {
						nH = nW;
					} else {
						nH = ImportImageWRP.this.cropSize.getHeight() + 2*this.delta.getY();
					}	
				} else {
					// The corner handle grows only the right and bottom edges, so the centre moves
					// by half the change to keep the top-left corner still. For example, 100x100
					// centred at (300,200), dragged by (+20,+10), becomes 120x110 centred at
					// (310,205), with its corner still at (250,150).
					nW = ImportImageWRP.this.cropSize.width + this.delta.getX();
					if (event.isControlDown()) {
						nH = nW;
						// With Control held, the height copies the width, so the centre moves by
						// half the x change on both axes.
						this.position.setLocation(this.position.getX() + (this.delta.getX() / 2), this.position.getY() + (this.delta.getX() / 2));
					} else {
						nH = ImportImageWRP.this.cropSize.getHeight() + this.delta.getY();
						this.position.setLocation(this.position.getX() + (this.delta.getX() / 2), this.position.getY() + (this.delta.getY() / 2));
					}
				}
				
				// Clamps the crop to at least the handle size, which keeps both handles inside the
				// rectangle.
				if(nW < ImportImageWRP.this.cornerHandle.getWidth()){
					nW = ImportImageWRP.this.cornerHandle.getWidth();
				}
				if (nH < ImportImageWRP.this.cornerHandle.getHeight()) {
					nH = ImportImageWRP.this.cornerHandle.getHeight();
				}
				// The size is stored as whole pixels in the Dimension, and the label is updated at
				// once so the new size is shown during the drag.
				ImportImageWRP.this.cropSize.setSize(nW, nH);
				updateSizeLabel();
			}
			else {
				this.position.setLocation(this.position.getX() + this.delta.getX(), this.position.getY() + this.delta.getY());
			}
			
			// Places the corner handle flush inside the crop's bottom-right corner. For a 100x100
			// crop centred at (300,200), it sits at (340,240).
			double nW_n = (this.position.getX() + ImportImageWRP.this.cropSize.width/2) - ImportImageWRP.this.cornerHandle.getWidth();
			double nH_n = (this.position.getY() + ImportImageWRP.this.cropSize.getHeight()/2) - ImportImageWRP.this.cornerHandle.getHeight();
			ImportImageWRP.this.cornerHandle.setFrame(nW_n, nH_n, ImportImageWRP.this.cornerHandle.getWidth(), ImportImageWRP.this.cornerHandle.getHeight());
			
			// The centre handle sits one handle size further up and to the left, at (330,230) in
			// the same example.
			nW_n = nW_n - ImportImageWRP.this.centerHandle.getWidth();
			nH_n = nH_n - ImportImageWRP.this.centerHandle.getHeight();
			ImportImageWRP.this.centerHandle.setFrame(nW_n, nH_n, ImportImageWRP.this.centerHandle.getWidth(), ImportImageWRP.this.centerHandle.getHeight());
			
			// Saved after the update so the next drag event measures its change from this point.
			this.lastMouse.setLocation(event.getPoint());
			
			ImportImageWRP.this.imagePanel.repaint();
			super.mouseDragged(event);
		}
		

		@Override
		public void mouseReleased(MouseEvent event) {
			// Ends any handle drag, so a later plain drag moves the crop instead of resizing it.
			ImportImageWRP.this.draggingCorner = false;
			ImportImageWRP.this.draggingCenter = false;
			super.mouseReleased(event);
			
		}
		
		@Override
		public void mousePressed(MouseEvent event) {
			// The checks run in this order: right button undoes the crop, a press on a handle
			// starts a resize, Control with the left button applies the crop, and anything else
			// moves the crop centre to the press point.
			int b = event.getButton();
			
			// right click undoes the crop
			if( b == MouseEvent.BUTTON3 ){
				this.owner.cancelCrop();
				return;
			}
			
			// The corner handle is tested first, so it wins wherever the two handles meet.
			if (ImportImageWRP.this.cornerHandle.contains(event.getPoint())) {
				ImportImageWRP.this.draggingCorner = true;
				ImportImageWRP.this.draggingCenter = false;
				this.delta.setLocation(0d, 0d);
				this.lastMouse.setLocation(event.getPoint());
			}
			else if (ImportImageWRP.this.centerHandle.contains(event.getPoint())){
				ImportImageWRP.this.draggingCorner = false;
				ImportImageWRP.this.draggingCenter = true;
				this.delta.setLocation(0d, 0d);
				this.lastMouse.setLocation(event.getPoint());
				
			}
			else if (event.isControlDown() && b == MouseEvent.BUTTON1) {
				// Applies the crop at its current position, the same as the Apply Crop button.
				this.owner.performCrop();
			}
			else {
				ImportImageWRP.this.draggingCorner = false;
				ImportImageWRP.this.draggingCenter = false;
				// Jumps the crop centre to the pointer and resets the drag reference, so a drag
				// that follows moves the crop from here.
				this.position.setLocation(event.getPoint());
				this.lastMouse.setLocation(this.position);
				if (ImportImageWRP.this.cropSize != null){
					double nW_n = this.position.getX() + ImportImageWRP.this.cropSize.width/2 - ImportImageWRP.this.cornerHandle.getWidth();
					double nH_n = this.position.getY() + ImportImageWRP.this.cropSize.getHeight()/2 - ImportImageWRP.this.cornerHandle.getHeight();
					ImportImageWRP.this.cornerHandle.setFrame(nW_n, nH_n, ImportImageWRP.this.cornerHandle.getWidth(), ImportImageWRP.this.cornerHandle.getHeight());
					nW_n = nW_n - ImportImageWRP.this.centerHandle.getWidth();
					nH_n = nH_n - ImportImageWRP.this.centerHandle.getHeight();
					ImportImageWRP.this.centerHandle.setFrame(nW_n, nH_n, ImportImageWRP.this.centerHandle.getWidth(), ImportImageWRP.this.centerHandle.getHeight());
				}
			}
			
			ImportImageWRP.this.imagePanel.repaint();
			super.mousePressed(event);
		}
		
		/**
		 * Truncates the crop centre to whole pixels for painting and for crop arithmetic.
		 */
		public int getX() {
			return (int) this.position.getX();
		}

		public int getY() {
			return (int) this.position.getY();
		}
		
		public void setPosition(double x, double y){
			this.position.setLocation(x, y);
		}
	}
	

	public boolean isInActiveCropMode() {
		return null != this.cropSize;
	}

	/**
	 * Base for the buttons that need an image. With none loaded, it shows an error over the button
	 * instead of running the action.
	 */
	private abstract class MustHaveImageAction extends AbstractAction {
		protected MustHaveImageAction(String name) {
			super(name);
		}

		public final void actionPerformed(ActionEvent event) {
			if (null != ImportImageWRP.this.sourceImage) {
				actionPerformedLogic(event);
			}
			else {
				D20LF.Dlg.showError((Component) event.getSource(), "You must source an image first.  Press File or Clipboard to source an image.");
			}
		}

		protected abstract void actionPerformedLogic(ActionEvent event);
	}

	private class ConfigCropAction extends MustHaveImageAction {
		private ConfigCropAction() {
			super("Config Crop");
		}

		@Override
		protected void actionPerformedLogic(ActionEvent evt) {
			// initial crop is the largest square that fits the image
			int initialW = 0;
			if(ImportImageWRP.this.sourceImage != null){
				// The first suggested crop is the largest square that fits the image, so a 640x480
				// image suggests 480x480.
				initialW = Math.min(ImportImageWRP.this.sourceImage.getWidth(ImportImageWRP.this), ImportImageWRP.this.sourceImage.getHeight(ImportImageWRP.this));
			}
			int initialH = initialW;
			final Dimension initialDimension = new Dimension(initialW, initialH);
			
			ChooseDimensionWRP wrp = new ChooseDimensionWRP(new ChooseDimensionWRP.Control() {
				public String defineTitle() {
					return "Configure Crop";
				}
				public String defineWidthLabel() {
					return "Initial Crop Width";
				}
				public String defineHeightLabel() {
					return "Initial Crop Height";
				}
				public Dimension defineInitialSize() {
					return initialDimension;
				}
			});

			wrp.showDialog(ImportImageWRP.this);

			if (!wrp.isCancelled()) {
				// Setting cropSize is what turns on crop mode for painting, the mouse handlers and
				// the size label.
				ImportImageWRP.this.cropSize = wrp.resolveDimension();
				
				Dimension pSize = ImportImageWRP.this.imagePanel.getSize();
				
				// place the cropper at the center of the panel
				double targetX_d = pSize.getWidth()/2;
				// The crop starts at the panel centre, which is also where the image centre is
				// drawn.
				double targetY_d = pSize.getHeight()/2;
				ImportImageWRP.this.cropListener.setPosition(targetX_d, targetY_d);
				
				//place the handle
				double nW_h = targetX_d + ImportImageWRP.this.cropSize.width/2 - ImportImageWRP.this.cornerHandle.getWidth();
				// Puts the handles in the same places the mouse handlers use, so a resize can
				// start from them at once.
				double nH_h = targetY_d + ImportImageWRP.this.cropSize.getHeight()/2 - ImportImageWRP.this.cornerHandle.getHeight();
				ImportImageWRP.this.cornerHandle.setFrame(nW_h, nH_h, ImportImageWRP.this.cornerHandle.getWidth(), ImportImageWRP.this.cornerHandle.getHeight());
				
				nW_h = nW_h - ImportImageWRP.this.centerHandle.getWidth();
				nH_h = nH_h - ImportImageWRP.this.centerHandle.getHeight();
				ImportImageWRP.this.centerHandle.setFrame(nW_h, nH_h, ImportImageWRP.this.centerHandle.getWidth(), ImportImageWRP.this.centerHandle.getHeight());
				
				refreshAll();
			}
		}
	}

	private class ApplyCropAction extends MustHaveImageAction {
		private ApplyCropAction() {
			super("Apply Crop");
		}

		@Override
		protected void actionPerformedLogic(ActionEvent evt) {
			performCrop();
		}
	}
	
	/**
	 * Turns the crop, held in panel coordinates, into a region of the image and makes that region
	 * the new image. Without an active crop, it only refreshes.
	 */
	public void performCrop(){
		if(this.cropSize != null){
			//grab the dimensions of the crop
			int width = this.cropSize.width;
			int height = (int) this.cropSize.getHeight();
			
			//get the panel size and the image center
			Dimension pSize = this.imagePanel.getSize();
			// The image is drawn centred in the panel, so the image centre lines up with the panel
			// centre.
			int centerX = this.sourceImage.getWidth(this)/2;
			int centerY = this.sourceImage.getHeight(this)/2;
			
			// get the center of the crop in image coordinates
			int centerX_d  = centerX + this.cropListener.getX() - (int) (pSize.getWidth()/2);
			int centerY_d  = centerY + this.cropListener.getY() - (int) (pSize.getHeight()/2);
			
			//move to corner
			centerX_d -= width/2;
			// Moves to the crop's top-left corner; for a 100x100 crop in that example this gives
			// the source rectangle (200,100)-(300,200), copied into a 100x100 ARGB image.
			centerY_d -= height/2;
			
			//apply the cropping
			BufferedImage cImage = JAdvImageFactory.newImageARGB(width, height);
			((Graphics2D)cImage.getGraphics()).drawImage(this.sourceImage, 0, 0, width, height, centerX_d, centerY_d, centerX_d+width, centerY_d+height, null);
			// Replaces the shown image but leaves argbCopy alone, so undo still goes back to the
			// loaded image.
			this.sourceImage = createImage(cImage.getSource());
			this.atOriginal = false;
			// Marks the image as modified, which drops "Original File" from the format choices at
			// the next refresh.
			this.modified = true;
		}
		// Any crop ends crop mode, even when none was active.
		this.cropSize = null;
		refreshAll();
	}
	
	private class UnApplyCropAction extends MustHaveImageAction {
		private UnApplyCropAction() {
			super("Undo Crop");
			
		}

		@Override
		protected void actionPerformedLogic(ActionEvent event) {
			cancelCrop();
		}
	}
	 /**
	  * Restores the loaded image if a crop was applied, and otherwise only tells the user there is
	  * nothing to undo. It does not end an active crop rectangle.
	  */
	 public void cancelCrop() {
		 if(!this.atOriginal) {
			 // recreate the old source Image from the "copy"
			 this.sourceImage = createImage(this.argbCopy.getSource());
			 this.atOriginal = true;
			 this.modified = false;
		 }else{
			 D20LF.Dlg.showInfo(this, "There is no crop to undo");
		 }
		 refreshAll();
	 }
	
	private String getModuleName() {
		return this.moduleField.getText().trim();
	}

	private static final String ORIGINAL_FILE_OPTION = "Original File";

	/**
	 * Checks the inputs, saves the dialog's settings as preferences and starts the import. It
	 * throws to keep the dialog open when the module is blank or the user declines to apply an
	 * active crop.
	 */
	@Override
	protected void recognizePressedOK() throws UserVisibleException, UserCancelledException {
		// This check comes first, so nothing is saved while the module name is blank.
		if (getModuleName().isEmpty()) {
			this.moduleField.requestFocus();
			throw new UserVisibleException("You must enter a folder name before saving.");
		}
		else if (isInActiveCropMode()) {
			// Answering no leaves the crop active and saves no preferences.
			if (!D20LF.Dlg.showConfirmation(this, "Apply active crop?"))
				throw new UserCancelledException("don't apply crop");

			performCrop();
		}

		// OK stays disabled while the import runs; CommitTask turns it back on only if the import
		// fails.
		setEnabled_OK(false);

		D20PreferenceModel_ImportCreatureImage pref = this.dm.accessPreferences().accessImportCreatureImage();
		pref.setModule(getModuleName());
		pref.setColorBorder(this.borderColor);
		pref.setColorBackground(this.imagePanel.getBackground());

		String format = (String) this.formatCombo.getSelectedItem();
		// "Original File" is never stored as the preferred format.
		if (!ORIGINAL_FILE_OPTION.equals(format))
			pref.setImageFormat(format);

		this.dm.savePreferences();

		// Creating the task starts it, because its constructor calls startThread.
		new CommitTask();
		haltOKRecognition();// because we already handle the disposal
	}

	private String getSelectedFormat() {
		return (String) this.formatCombo.getSelectedItem();
	}

	/**
	 * Imports the image behind the blocker view. The work step writes the file and records the ID,
	 * then the commit step refreshes the chooser view and either closes the dialog or lets the
	 * user try again.
	 */
	private class CommitTask extends BlockerControl {
		private boolean succeeded = false;

		private CommitTask() {
			super(CommitTask.class.getName(), "Importing...", ImportImageWRP.this.blockerView, false);
			startThread();
		}

		/**
		 * Builds the file extension for the output. "Original File" keeps the source file's
		 * extension with a dot added, and the other two choices map to their format's extension.
		 */
		private String saveExtension() {
			String format = getSelectedFormat();
			if (ORIGINAL_FILE_OPTION.equals(format))
				return '.' + FileLibrary.getExtension(ImportImageWRP.this.sourceFile);
			else if ("PNG".equals(format))
				return D20ImageUtil.Format.PNG.asExtensionWithDot();
			else if ("JPG".equals(format))
				return D20ImageUtil.Format.JPG.asExtensionWithDot();
			else
				throw new UnsupportedOperationException("unknown save as: " + format);
		}

		@Override
		protected void work() {
			// Read again here so the task uses the same trimmed name that was saved as the
			// preference.
			String module = getModuleName();

			ImageImportUtil builder = new ImageImportUtil(ImportImageWRP.this.dm, ImportImageWRP.this.imageKind, "user", module, saveExtension());
			try {
				ImageIO.getReaderFormatNames(); // load if not loaded
				// Prepares the import target before anything is written.
				builder.resolve();

				String format = getSelectedFormat();
				if (ORIGINAL_FILE_OPTION.equals(format))
					builder.copy(ImportImageWRP.this.sourceFile);
				else if ("PNG".equals(format))
					builder.writeToFile(ImportImageWRP.this.sourceImage, ImportImageWRP.this.imagePanel, D20ImageUtil.Format.PNG);
				else if ("JPG".equals(format))
					builder.writeToFile(ImportImageWRP.this.sourceImage, ImportImageWRP.this.imagePanel, D20ImageUtil.Format.JPG);
				else
					throw new UserVisibleException("Unknown saveAs: " + format);

				// Registers the written image and keeps the returned ID for accessChosenID. The
				// task counts as successful only after this returns.
				ImportImageWRP.this.chosenID = builder.importCategoryImage();

				this.succeeded = true;
			}
			catch (UserVisibleException uve) {
				// On failure the error is shown and succeeded stays false, so the dialog stays
				// open.
				D20LF.Dlg.showError(ImportImageWRP.this.imagePanel, uve);
			}
		}

		@Override
		protected void commit() {
			// The view is refreshed whether or not the import succeeded.
			ImportImageWRP.this.view.refresh();

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Closes the dialog as not cancelled only after success, so callers can then
					// read the chosen ID. After a failure, OK is turned back on.
					if (CommitTask.this.succeeded) {
						ImportImageWRP.this.setCancelled(false);
						ImportImageWRP.this.disposeWindow();
					}
					else {
						ImportImageWRP.this.setEnabled_OK(true);
					}
				}
			});
		}
	}

	@Override
	public String getTitle() {
		return "Import " + this.imageKind + " Image";
	}

	/**
	 * Opens a file chooser and loads the chosen file. It acts as its own provider, so the file is
	 * read and the state reset only when the blocker logic asks for the image.
	 */
	private class FromFileAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {
		private File chosenFile;

		private FromFileAction() {
			super("File");
			putValue(SHORT_DESCRIPTION, "Choose a file as the image source");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				String purpose = FromFileAction.class.getName() + ImportImageWRP.this.imageKind;
				// The purpose string includes the image kind, so each kind gets its own key for
				// the chooser.
				this.chosenFile = D20LF.Dlg.showFileOpen(ImportImageWRP.this.dm, ImportImageWRP.this, purpose, "Open", null);
				// If the file dialog is cancelled, the exception skips all of this and nothing
				// changes.
				if (this.chosenFile.exists())
					new ImportAcquireImageLogic(this);
				else {
					// A chosen path that does not exist clears the file and crop state but keeps
					// the current image.
					ImportImageWRP.this.sourceFile = null;
					ImportImageWRP.this.cropSize = null;
					ImportImageWRP.this.modified = false;
					refreshAll();
				}
			}
			catch (UserCancelledException uce) {}
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			return new AcquireImageFromFile(this.chosenFile).provideImage();
		}
	}

	private class FromClipboardAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {

		private FromClipboardAction() {
			super("Clipboard");
			putValue(SHORT_DESCRIPTION, "Choose the clipboard as the image source");
		}

		/**
		 * Unlike the file path, the clipboard path clears the file and crop state before loading,
		 * so a failed paste still loses them.
		 */
		public void actionPerformed(ActionEvent e) {
			ImportImageWRP.this.sourceFile = null;
			ImportImageWRP.this.cropSize = null;
			ImportImageWRP.this.modified = false;
			new ImportAcquireImageLogic(this);
		}

		public Image provideImage() throws UserVisibleException, UserCancelledException {
			try {
				return D20LF.Dlg.chooseImageOnClipboard();
			}
			catch (UserVisibleException uve) {
				// A failed paste also clears the current image, leaving the dialog empty and OK
				// disabled, before the error is passed on.
				ImportImageWRP.this.sourceImage = null;
				refreshAll();
				throw uve;
			}
		}
	}

	/**
	 * Binds image loading to this dialog's blocker view and sends each loaded image to
	 * setSourceImage.
	 */
	private class ImportAcquireImageLogic extends AcquireImageLogic {

		ImportAcquireImageLogic(AcquireImageLogic.AcquireImageProvider provider) {
			super(ImportImageWRP.this.blockerView, provider);
		}

		@Override
		protected void applyImage(Image image) {
			// setSourceImage throws if it is not called on the event thread.
			setSourceImage(image);
		}
	}

	/**
	 * The chosen background colour is saved as a preference only when OK is pressed; cancelling
	 * the colour chooser changes nothing.
	 */
	private class ChangeBackgroundAction extends AbstractAction {
		private ChangeBackgroundAction() {
			super("Background");
			putValue(SHORT_DESCRIPTION, "Change the background color");
		}

		public void actionPerformed(ActionEvent e) {
			Color chosen = JColorChooser.showDialog((Component) e.getSource(), "Choose Background Color", ImportImageWRP.this.imagePanel.getBackground());
			if (null == chosen)
				return;
			ImportImageWRP.this.imagePanel.setBackground(chosen);
			ImportImageWRP.this.imagePanel.repaint();
		}
	}

	/**
	 * Changes only the colour of the frame painted around the image; it is saved as a preference
	 * on OK.
	 */
	private class ChangeBorderAction extends AbstractAction {
		private ChangeBorderAction() {
			super("Border");
			putValue(SHORT_DESCRIPTION, "Change the border color");
		}

		public void actionPerformed(ActionEvent e) {
			Color chosen = JColorChooser.showDialog((Component) e.getSource(), "Choose Border Color", ImportImageWRP.this.borderColor);
			if (null == chosen)
				return;
			ImportImageWRP.this.borderColor = chosen;
			ImportImageWRP.this.imagePanel.repaint();
		}
	}

	/**
	 * The canvas. It draws the image centred, the active crop rectangle and its handles, and the
	 * border, or usage instructions when there is no image.
	 */
	private class ImagePanel extends JPanel {
		private ImagePanel() {
			// This default is replaced in initUi by the saved background preference.
			setBackground(Color.BLACK);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Dimension panelSize = getSize();

			if (null != ImportImageWRP.this.sourceImage) {
				Dimension imageSize = new Dimension(ImportImageWRP.this.sourceImage.getWidth(this), ImportImageWRP.this.sourceImage.getHeight(this));

				// Centres the image; for example, an 800x600 panel and a 400x300 image give a
				// corner at (200,100). performCrop assumes this same placement.
				int cornerX = panelSize.width / 2 - imageSize.width / 2;
				int cornerY = panelSize.height / 2 - imageSize.height / 2;
				g.drawImage(ImportImageWRP.this.sourceImage, cornerX, cornerY, this);
				if(ImportImageWRP.this.cropSize != null){
					g.setColor(Color.RED);
					// The rectangle is drawn around the listener's centre point, at the same panel
					// coordinates performCrop later maps onto the image.
					g.drawRect(
							ImportImageWRP.this.cropListener.getX() - ImportImageWRP.this.cropSize.width/2,
							(int) (ImportImageWRP.this.cropListener.getY() - ImportImageWRP.this.cropSize.getHeight()/2), 
							Math.round(ImportImageWRP.this.cropSize.width), 
							(int) Math.round(ImportImageWRP.this.cropSize.getHeight()));
					g.setColor(Color.PINK);
					// The handles are painted from their stored rectangles, so they must have been
					// moved along with every change to the crop.
					g.fillRect((int)ImportImageWRP.this.cornerHandle.getMinX(), (int)ImportImageWRP.this.cornerHandle.getMinY(), (int)ImportImageWRP.this.cornerHandle.getWidth(), (int)ImportImageWRP.this.cornerHandle.getHeight());
					g.setColor(Color.ORANGE);
					g.fillRect((int)ImportImageWRP.this.centerHandle.getMinX(), (int)ImportImageWRP.this.centerHandle.getMinY(), (int)ImportImageWRP.this.centerHandle.getWidth(), (int)ImportImageWRP.this.centerHandle.getHeight());
				}
				
				g.setColor(ImportImageWRP.this.borderColor);
				// The border sits one pixel outside the image on every side.
				g.drawRect(cornerX - 1, cornerY - 1, imageSize.width + 1, imageSize.height + 1);
			}
			else {
				g.setColor(Color.BLACK);
				// With no image, it paints a black box inset 10 pixels from the edges, then help
				// lines drawn top to bottom by advancing y.
				g.fillRect(10, 10, panelSize.width - 20, panelSize.height - 20);
				int x = 10;
				int y = 10;
				int w = 90;
				int h = 20;
				//Instructions
				drawLabel(g, x + w / 2, y + h / 2, "Choose Source using File or Clipboard.", D20LF.F.decisionSmall(), Color.GREEN);
				y += 30;
				drawLabel(g, x + w / 2, y + h / 2, "Cropping usage:", D20LF.F.decisionSmall(), Color.ORANGE);
				y += 15;
				x += 10;
				drawLabel(g, x + w / 2, y + h / 2, "Click [Config Crop] button and enter width and height.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "Drag to place cropping rectangle.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "Control-click to crop.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "-- OR --", D20LF.F.decisionSmall(), Color.YELLOW);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "Use buttons.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 25;
				drawLabel(g, x + w / 2, y + h / 2, "-- ALSO --", D20LF.F.decisionSmall(), Color.YELLOW);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "Scaling the crop rectangle:", D20LF.F.decisionSmall(), Color.BLUE);
				y += 25;
				x += 50;
				g.setColor(Color.RED);
				g.drawRect(x, y, 50, 50);
				g.setColor(Color.PINK);
				// Draws a 50x50 sample crop with both handles placed the same way the mouse
				// handlers place them.
				g.fillRect(x + 50 - (int) ImportImageWRP.this.cornerHandle.getWidth(), y + 50 - (int) ImportImageWRP.this.cornerHandle.getHeight(), (int) ImportImageWRP.this.cornerHandle.getWidth(), (int) ImportImageWRP.this.cornerHandle.getHeight());
				g.setColor(Color.ORANGE);
				g.fillRect(x + 50 - (int) ImportImageWRP.this.centerHandle.getWidth() - (int) ImportImageWRP.this.cornerHandle.getWidth(), y + 50 - (int) ImportImageWRP.this.centerHandle.getHeight() - (int) ImportImageWRP.this.cornerHandle.getWidth(), (int) ImportImageWRP.this.centerHandle.getWidth(), (int) ImportImageWRP.this.centerHandle.getHeight());
				y += 20;
				x += 15;
				drawLabel(g, x + w / 2, y + h / 2, "The Orange square scales from the Center.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 15;
				drawLabel(g, x + w / 2, y + h / 2, "The Pink square scales from the Corner.", D20LF.F.decisionSmall(), Color.WHITE);
				y += 25;
				x -= 65;
				drawLabel(g, x + w / 2, y + h / 2, "To scale uniformly, hold Control-Key while dragging.", D20LF.F.decisionSmall(), Color.WHITE);

			}

		}
	}
}
