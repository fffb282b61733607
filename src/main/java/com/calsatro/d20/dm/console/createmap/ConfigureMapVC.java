/*
 * Builds the panel for configuring a new map, with or without a source image. The panel is made of
 * sub-views for name and module, grid dimensions, grid, canvas and fog colours, the image filename
 * and path, and image tools. The constructor may first pad the image to a whole number of cells.
 * It then creates the sub-views in a fixed array, registers this object as each one's validator,
 * and attaches the host's change listener to those that apply. Every sub-view reads and writes the
 * definition held by the wrapper. Verification walks the same array and skips image-only sub-views
 * when there is no image. The working image can be replaced by padding, an offset or a reset,
 * while the original is kept for size comparison and for resetting.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Holds the working and original images and owns the sub-views. As their ValidationListener it
 * reports, through isValidating, whether the check now running is the silent one started by
 * isValidToCreateMap.
 */
final class ConfigureMapVC
		extends D20AbstractMVC
		implements ValidationListener
{
	private static final Logger LOG = Logger.getLogger(ConfigureMapVC.class);

	private final CreateMapReduxWRP wrp;
	/**
	 * Never reassigned. Padding always starts from this image, and the size label and the reset
	 * action compare against it or restore it.
	 */
	private final Image originalImage;

	final DimensionVC _vcDim;
	final GridVC _vcGrid;
	private final CanvasVC vcCanvas;
	private FogOfWarVC vcFogOfWar;

	private final AutoCorrectVC vcAutoCorrect;

	private ImageFilenameAndPathVC vcImageFilename;
	private NameAndModuleVC vcNameAndModule;

	private ImageToolsVC vcImageTools;

	/**
	 * The array order fixes the order of verification, so the first sub-view in this order that
	 * fails supplies the message.
	 */
	private final ConfigureVC[] vcs;
	/**
	 * True only while isValidToCreateMap is running verify. The finally block resets it.
	 */
	private boolean validating = false;

	/**
	 * The working image. It is null when the map has no image, and it is replaced by padding, by
	 * an offset or by a reset.
	 */
	private Image image;

	private static final int ONE = 1;

	static final String PPS = "Pixels / Square";


	ConfigureMapVC( final CreateMapReduxWRP wrp, final Image image, final Integer pixelsPerCell )
	{
		this.wrp = wrp;
		this.originalImage = image;
		this.image = image;

		// Runs before the sub-views are constructed, so DimensionVC receives the definition after
		// the padded unit counts have been written to it.
		if ( hasImage() )
		{
			if ( null != pixelsPerCell )
				applyPixelsPerCell( pixelsPerCell );

			LOG.info( "Image is " + imgW() + 'x' + imgH() + " pixels" );
		}


		// Each element is also assigned to its field inside the initializer, so the fields and the
		// array refer to the same instances.
		this.vcs = new ConfigureVC[] {

				vcNameAndModule = new NameAndModuleVC(),

				_vcDim = new DimensionVC( wrp._def ),

				_vcGrid = new GridVC(),

				vcCanvas = new CanvasVC(),

				vcFogOfWar = new FogOfWarVC(),

				vcAutoCorrect = new AutoCorrectVC(),

				vcImageFilename = new ImageFilenameAndPathVC(),

				vcImageTools = new ImageToolsVC(),

		};


		final ChangeListener listener = useAsChangeListener();
		for ( final ConfigureVC vc : this.vcs )
		{
			// Every sub-view gets this object as its validator, including image-only ones that are
			// never built when there is no image.
			vc.pokeValiditor( this );

			// Image-only sub-views get no change listener without an image, matching the way
			// verify and the layout skip them.
			if ( hasImage() || !vc.requiresImage() )
				vc.addChangeListener( listener );
		}

		// A second listener on the name view keeps the wrapper's title suffix equal to the trimmed
		// name as it is typed.
		vcNameAndModule.addChangeListener( new ChangeListener() {

			@Override
			public void stateChanged( final ChangeEvent event )
			{
				final String s = vcNameAndModule.peekName();
				wrp.pokeTitleSuffix( s );
			}

		} );
	}

	/**
	 * Rounds each cell count up, so that w and h become multiples of pixelsPerCell. pixelsPerCell
	 * must be at least 1, since zero throws ArithmeticException at the division. For example, a
	 * 1000x750 image at 70 px gives 14 remainder 20 and 10 remainder 50, so 15x11 cells and a
	 * 1050x770 image. When padding is needed it always starts from originalImage, which drops any
	 * earlier offset. When it is not needed, the working image is left as it is.
	 */
	private void applyPixelsPerCell( final int pixelsPerCell )
	{
		final int w = originalImage.getWidth( wrp );
		final int h = originalImage.getHeight( wrp );

		int cellsW = w / pixelsPerCell;
		int cellsH = h / pixelsPerCell;

		final int remW = w - ( cellsW * pixelsPerCell );
		final int remH = h - ( cellsH * pixelsPerCell );

		boolean resized = false;

		// Pad the image up to a whole number of cells
		if ( remW > 0 )
		{
			++cellsW;
			resized = true;
		}
		if ( remH > 0 )
		{
			++cellsH;
			resized = true;
		}

		if ( resized )
		{
			final int w1 = cellsW * pixelsPerCell;
			final int h1 = cellsH * pixelsPerCell;
			final BufferedImage dest = JAdvImageFactory.newImageARGB( w1, h1 );
			final Graphics g = dest.getGraphics();
			// Drawn at the origin, so all padding goes on the right and bottom edges. The new
			// image is ARGB, so the padding stays transparent.
			g.drawImage( this.originalImage, 0, 0, wrp._blocker );

			this.image = dest;
		}

		// The unit counts are written, and the hint is triggered, even when no padding was needed.
		wrp._def.setUnitsW( cellsW );
		wrp._def.setUnitsH( cellsH );
		wrp._dm.triggerHint( "image_padded_disclaimer", wrp );
	}

	/**
	 * Lays out a north row with the name and module, then the dimensions stacked over the grid,
	 * canvas and fog buttons, then the filename and tools views, which are added only when there
	 * is an image.
	 */
	@Override
	protected JComponent buildContent_Initial()
	{
		final JComponent areaGrid = Box.createHorizontalBox();
		areaGrid.add( this._vcGrid.buildView() );
		areaGrid.add( Box.createHorizontalStrut( ONE * 2 ) );
		areaGrid.add( this.vcCanvas.buildView() );
		areaGrid.add( Box.createHorizontalStrut( ONE * 2 ) );
		areaGrid.add( this.vcFogOfWar.buildView() );

		final JComponent areaDimensions = LAF.Area.clear( new GridLayout( ONE * 2, ONE, 0, 2 ) );
		areaDimensions.add( this._vcDim.buildView() );
		areaDimensions.add( areaGrid );


		final JComponent areaNorth = Box.createHorizontalBox();
		areaNorth.setBorder( D20LF.Brdr.padded( 2 ) );
		areaNorth.add( this.vcNameAndModule.buildView() );
		areaNorth.add( Box.createHorizontalStrut( 4 ) );
		areaNorth.add( areaDimensions );

		if ( hasImage() )
		{
			areaNorth.add( Box.createHorizontalStrut( 4 ) );
			areaNorth.add( this.vcImageFilename.buildView() );
			areaNorth.add( Box.createHorizontalStrut( 4 ) );
			areaNorth.add( this.vcImageTools.buildView() );
		}


		final JComponent area = LAF.Area.clear();
		area.add( HorizontalLineArea.build( 1 ), BorderLayout.NORTH );
		area.add( D20LF.Pnl.adjustable( areaNorth ) );

		return area;
	}

	/**
	 * Returns false when verify fails with a UserVisibleException. The flag lets sub-views tell
	 * this silent check apart from a user-driven one, and finally clears it even when another
	 * exception escapes.
	 */
	boolean isValidToCreateMap()
	{
		validating = true;
		try
		{
			verify();
		}
		catch ( final UserVisibleException e )
		{
			return false;
		}
		finally
		{
			validating = false;
		}
		return true;
	}

	/**
	 * Stops at the first sub-view that throws, so sub-views later in the array are not checked in
	 * that pass.
	 */
	@Override
	public void verify()
			throws VerificationException
	{
		final boolean hasImage = hasImage();
		for ( final ConfigureVC vc : this.vcs )
		{
			if ( hasImage || !vc.requiresImage() )
				vc.verify();
		}
	}

	/**
	 * Returns a fresh ARGB copy of the working image at its current size, so the caller always
	 * gets a BufferedImage. Returns null when there is no image.
	 */
	BufferedImage manufactureImageOrNull( final ImageObserver observer )
	{
		if ( null == this.image )
			return null;

		final BufferedImage image = JAdvImageFactory.newImageARGB( imgW(), imgH() );
		final Graphics2D g2 = (Graphics2D) image.getGraphics();
		g2.drawImage( this.image, 0, 0, observer );

		return image;
	}

	void requestInitialFocus()
	{
		this.vcNameAndModule.nameField.requestFocus();
	}


	/**
	 * Trims, then parses. For example, " 12 " gives 12 and "07" gives 7, while "0", "-3" or "abc"
	 * all end as the same UserVisibleException, because values below 1 are routed through
	 * NumberFormatException.
	 */
	static int acquirePPS( final JTextComponent textPPS )
			throws UserVisibleException
	{
		final String text = textPPS.getText().trim();
		try
		{
			final int pps = Integer.parseInt( text );
			if ( pps < 1 )
				throw new NumberFormatException( "PPS must be > 0" );

			return pps;
		}
		catch ( final NumberFormatException e )
		{
			throw new UserVisibleException( "Please enter a valid value." );
		}
	}


	/**
	 * Needs the tools view to be built already, because sizeLabel is only created in its
	 * buildContent_Initial.
	 */
	private void refreshAfterImageChange()
	{
		this.vcImageTools.refreshSizeLabel();
		this.wrp.repaint();
	}

	@Override
	public boolean isValidating()
	{
		return this.validating;
	}


	/**
	 * Keeps the current canvas size and draws the current working image shifted by point, so
	 * repeated offsets add up. For example, (10,-5) on a 100x100 image moves the content right 10
	 * and up 5. The left 10 columns and bottom 5 rows become transparent, and the pixels pushed
	 * past the edges are clipped. This method does not refresh the view.
	 */
	void applyImageOffset( final Point point )
	{
		BufferedImage bi = JAdvImageFactory.newImageARGB( imgW(), imgH() );

		final Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.drawImage( this.image, point.x, point.y, this.wrp );

		this.image = bi;
	}

	boolean hasImage()
	{
		return null != this.image;
	}

	Image peekImg()
	{
		return this.image;
	}

	Image peekImgOriginal()
	{
		return this.originalImage;
	}

	/**
	 * Returns -1 when there is no image. AWT's getWidth also returns -1 while the width is not yet
	 * known.
	 */
	int imgW()
	{
		return hasImage() ? this.image.getWidth( this.wrp ) : -1;
	}

	int imgH()
	{
		return hasImage() ? this.image.getHeight( this.wrp ) : -1;
	}


	/**
	 * Image-only tools: a popup menu of image actions and a label showing the working image size.
	 */
	private class ImageToolsVC
			extends ConfigureVC
	{
		private JLabel sizeLabel;
		private JPopupMenu toolsMenu;
		/**
		 * Set on every mouse press and reset to true after every action, so activation without a
		 * prior press, such as from the keyboard, still opens the menu.
		 */
		private boolean menuAllowed = true;
		private JButton toolsButton;


		@Override
		public void verify()
				throws VerificationException
		{
		}

		@Override
		boolean requiresImage()
		{
			return true;
		}

		@Override
		protected JComponent buildContent_Initial()
		{
			Action act = new AbstractAction( "Tools Menu" ) {

				@Override
				public void actionPerformed( final ActionEvent e )
				{
					if ( menuAllowed )
					{
						// The menu is rebuilt on each opening, so every action is created new
						// against the current state.
						toolsMenu = D20LF.Mn.popup();

						toolsMenu.add( D20LF.Mn.menuItem( new PixelsPerSquareAction( wrp, ConfigureMapVC.this ) ) );

						toolsMenu.add( D20LF.Mn.menuItem( new DragToOffsetAction( wrp, ConfigureMapVC.this ) ) );

						toolsMenu.add( D20LF.Mn.menuItem( new DragToDefineGridAction( wrp, ConfigureMapVC.this ) ) );

						toolsMenu.addSeparator();

						toolsMenu.add( D20LF.Mn.menuItem( new ResetImageAction() ) );

						final Dimension dim = toolsMenu.getPreferredSize();

						final Component src = (Component) e.getSource();
						// Centres the menu vertically on the button. For example, with a 100 px
						// menu and a 24 px button, y = -(50 - 12) = -38.
						toolsMenu.show( src, 0, -( ( dim.height / 2 ) - ( toolsButton.getPreferredSize().height / 2 ) ) );
					}
					menuAllowed = true;
				}
			};
			toolsButton = LAF.Button.common( act );

			// Pressing the button while the menu is showing only closes the menu
			toolsButton.addMouseListener( new MouseAdapter() {
				@Override
				public void mousePressed( final MouseEvent e )
				{
					// Runs on press, before the button fires its action, so the action sees
					// whether a menu was open at that moment.
					menuAllowed = toolsMenu == null || !toolsMenu.isVisible();
				}

			} );

			final JComponent buttonStack = LAF.Area.clear( new GridLayout( ONE * 2, ONE, 0, 2 ) );
			buttonStack.add( this.toolsButton );
			buttonStack.add( this.sizeLabel = LAF.Label.common( "" ) );
			refreshSizeLabel();

			return buttonStack;
		}

		/**
		 * For example, a padded 1050x770 image from a 1000x750 original shows "1050x770*" with a
		 * tooltip naming 1000x750. An offset keeps the size, so no asterisk appears after an
		 * offset alone.
		 */
		private void refreshSizeLabel()
		{
			final int w = imgW();
			final int h = imgH();

			String text = new StringBuilder().append( w ).append( 'x' ).append( h ).toString();

			final int origW = originalImage.getWidth( wrp );
			final int origH = originalImage.getHeight( wrp );

			final StringBuilder tip = new StringBuilder();

			if ( w == origW && h == origH )
			{
				tip.append( "The Map image has size: " );
				tip.append( text );
			}
			else
			{
				text += '*';

				tip.append( "The Map image has been resized from original size: " );
				tip.append( origW );
				tip.append( 'x' );
				tip.append( origH );
			}

			this.sizeLabel.setToolTipText( tip.toString() );
			this.sizeLabel.setText( text );
		}

	}

	private class ImageFilenameAndPathVC
			extends ConfigureVC
	{
		private final JTextField filenameField;
		private final JTextField pathField;

		private JCheckBox overridePathCheck;


		ImageFilenameAndPathVC()
		{
			// Both fields are seeded from the definition when the view is constructed, not when it
			// is built.
			this.filenameField = D20LF.T.field( wrp._def.getImageFilename(), 18, 12 );
			this.pathField = D20LF.T.field( wrp._def.getImagePath(), 18, 12 );
		}


		String peekFilename()
		{
			return this.filenameField.getText().trim();
		}

		String peekImagePath()
		{
			return this.pathField.getText().trim();
		}


		@Override
		public void verify()
				throws VerificationException
		{
			// Both checks use trimmed text. The path is required only while the definition's
			// override flag is set.
			if ( this.peekFilename().isEmpty() )
			{
				requestFocusIfNotValidating( this.filenameField );
				throw new VerificationException( "Please provide a filename for the image to be stored" );
			}

			if ( this.isOverridePathSet() && this.peekImagePath().isEmpty() )
			{
				requestFocusIfNotValidating( this.pathField );
				throw new VerificationException( "Please provide a path for the image to be stored" );
			}
		}

		/**
		 * Reads the definition rather than the checkbox. The checkbox listener writes the flag on
		 * every toggle, so the two agree.
		 */
		private boolean isOverridePathSet()
		{
			return wrp._def.isOverridePath();
		}

		@Override
		protected JComponent buildContent_Initial()
		{
			//Hitting enter does the OK button.
			final ActionListener useOKButton = wrp.useOKButtonAsActionListener();
			this.filenameField.addActionListener( useOKButton );
			this.pathField.addActionListener( useOKButton );

			//Setup Real-Time Verifier
			final Runnable verifier = new Runnable() {

				@Override
				public void run()
				{
					// Each run copies both trimmed values into the definition, whichever field
					// triggered it, then notifies the listeners.
					wrp._def.setImageFilename( ImageFilenameAndPathVC.this.peekFilename() );
					wrp._def.setImagePath( ImageFilenameAndPathVC.this.peekImagePath() );

					ImageFilenameAndPathVC.this.notifyChangeListeners();
				}

			};


			this.overridePathCheck = LAF.Check.common( "Path" );
			this.overridePathCheck.setFont( D20LF.F.common( 14.0F ) );

			this.overridePathCheck.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( final ActionEvent e )
				{
					final boolean checked = ImageFilenameAndPathVC.this.overridePathCheck.isSelected();
					updatePathState( checked );

					wrp._def.setOverridePath( checked );
					if ( checked )
						ImageFilenameAndPathVC.this.pathField.requestFocus();
				}
			} );

			// The initial checkbox state and path enablement come from the definition.
			final boolean checked = isOverridePathSet();

			this.overridePathCheck.setSelected( checked );
			updatePathState( checked );

			//Init comps
			final JComponent filenameLabel = D20LF.L.labelCommonRight( "Filename" );
			final JComponent overridePathLabel = LAF.Area.Hugging.right( this.overridePathCheck );

			final JComponent fieldFilename = LabelOverlayArea.EmptyTextMonitor.build( this.filenameField, "Provide an Image Filename", verifier );
			final JComponent fieldPath = LabelOverlayArea.EmptyTextMonitor.build( this.pathField, "Provide an Image Path", verifier );

			//Layout
			final JComponent base = D20LF.Pnl.labeled( new JComponent[] {

					filenameLabel, overridePathLabel

			}, new JComponent[] {

					fieldFilename, fieldPath

			}, ONE * 2 );
			return base;
		}

		/**
		 * One tooltip is shared by the checkbox and the path field, with an extra line only while
		 * the path is not overridden. When disabled, the path text stays in the field, but verify
		 * does not check it.
		 */
		private void updatePathState( final boolean enabled )
		{
			final HTMLTooltip tip = new HTMLTooltip();
			tip.append( "Defines where these images are stored (in res/FLR)" );
			if ( !enabled )
				tip.br().append( "Currently defaulting to Module. Select to override." );
			final String tipRendered = tip.conclude();

			this.overridePathCheck.setToolTipText( tipRendered );
			this.pathField.setToolTipText( tipRendered );

			this.pathField.setEnabled( enabled );
			this.pathField.setEditable( enabled );
		}


		@Override
		boolean requiresImage()
		{
			return true;
		}

	}

	/**
	 * Requires an image and performs no checks in verify.
	 */
	private class AutoCorrectVC
			extends ConfigureVC
	{
		private JButton autoCorrectButton;

		private class AutoCorrectAction
				extends AbstractAction
		{
			AutoCorrectAction()
			{
				super( "Auto Correct" );
			}

			@Override
			public void actionPerformed( final ActionEvent e )
			{
			}
		};

		@Override
		protected JComponent buildContent_Initial()
		{
			this.autoCorrectButton = LAF.Button.common( new AutoCorrectAction() );

			final JComponent area = LAF.Area.clear();
			area.add( this.autoCorrectButton );

			return area;
		}

		@Override
		public void verify()
		{
		}

		@Override
		boolean requiresImage()
		{
			return true;
		}

	}

	/**
	 * The checkboxes are seeded from the definition each time the colour chooser opens. Their
	 * values are written back only in commit, which the base action calls after a colour is
	 * confirmed with OK.
	 */
	private class FogOfWarVC
			extends AbstractColorAwareVC
	{
		private JCheckBox easyFoWCheck;
		private JCheckBox hideInitiallyCheck;

		@Override
		protected String defineActionText()
		{
			return "FoW";
		}

		@Override
		protected Color readColor()
		{
			return wrp._def.getColorFoW();
		}

		@Override
		protected void writeColor( final Color color )
		{
			wrp._def.setColorFoW( color );
		}


		@Override
		protected JComponent buildCustomPreviewComponent()
		{
			this.easyFoWCheck = LAF.Check.common( "Create Easy Fog of War" );
			this.easyFoWCheck.setSelected( wrp._def.isEasyFoW() );

			this.hideInitiallyCheck = LAF.Check.common( "Hide Map Initially" );
			this.hideInitiallyCheck.setSelected( wrp._def.isApplyEasy() );

			// Called before the listener is attached, so the initial enabled state matches the fog
			// checkbox.
			updateHideEnabled();

			this.easyFoWCheck.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( final ActionEvent e )
				{
					updateHideEnabled();
				}

			} );


			final JComponent checkArea = LAF.Area.clear( new GridLayout( 2, 1, 2, 0 ) );
			checkArea.setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 0 ) );
			checkArea.add( this.easyFoWCheck );
			checkArea.add( this.hideInitiallyCheck );

			return LAF.Area.Floating.vertical( checkArea );
		}

		private void updateHideEnabled()
		{
			final boolean fowEnabled = this.easyFoWCheck.isSelected();
			// Disabling keeps the hide checkbox's selection, and commit still writes it.
			this.hideInitiallyCheck.setEnabled( fowEnabled );
		}

		@Override
		protected boolean useAlternateButton()
		{
			// Follows the committed definition value. After a commit, updateColorAwareButton
			// rebuilds the button so that its style follows.
			return wrp._def.isEasyFoW();
		}

		@Override
		protected void commit()
		{
			final boolean fow = this.easyFoWCheck.isSelected();
			wrp._def.setEasyFoW( fow );

			final boolean join = this.hideInitiallyCheck.isSelected();
			wrp._def.setApplyEasy( join );
		}

	}

	private class CanvasVC
			extends AbstractColorAwareVC
	{
		@Override
		protected String defineActionText()
		{
			return "Canvas";
		}

		@Override
		protected Color readColor()
		{
			return wrp._def.getColorCanvas();
		}

		@Override
		protected void writeColor( final Color color )
		{
			wrp._def.setColorCanvas( color );
		}

	}

	private class GridVC
			extends AbstractColorAwareVC
	{
		private JSlider opacitySlider;
		private JLabel opacityLabel;

		@Override
		protected String defineActionText()
		{
			return "Grid";
		}

		@Override
		protected Color readColor()
		{
			return wrp._def.getColorGrid();
		}

		@Override
		protected void writeColor( final Color color )
		{
			wrp._def.setColorGrid( color );
		}

		/**
		 * Scales the slider percentage to an alpha value from 0 to 255. For example, 50 gives
		 * (int)(255 * 0.5) = 127, and 100 gives 255.
		 */
		@Override
		protected Color transformColor( final Color color )
		{
			final double d = this.opacitySlider.getValue() / 100D;
			final int a = (int) ( 255D * d );
			return D20LF.C.withAlpha( color, a );
		}

		@Override
		protected JComponent buildCustomPreviewComponent()
		{
			this.opacityLabel = LAF.Label.left( "" );

			this.opacitySlider = D20LF.Spcl.slider();
			this.opacitySlider.setMinimum( 0 );
			this.opacitySlider.setMaximum( 100 );
			this.opacitySlider.setMajorTickSpacing( 25 );
			this.opacitySlider.setPaintTicks( true );

			// The reverse conversion truncates. For example, alpha 127 gives (int)49.8 = 49.
			final double alpha = readColor().getAlpha() / 255D;
			final int value = (int) ( alpha * 100 );
			this.opacitySlider.setValue( value );
			updateOpacityLabel();

			this.opacitySlider.addChangeListener( new ChangeListener() {
				@Override
				public void stateChanged( final ChangeEvent event )
				{
					// Re-derives the stored grid colour from its current value with the new
					// opacity, so the map's listeners see each slider step.
					final Color color = transformColor( readColor() );
					writeColor( color );

					notifyChangeListeners();

					updateOpacityLabel();
				}
			} );

			final JComponent area = Box.createVerticalBox();
			area.add( this.opacityLabel );
			area.add( this.opacitySlider );

			PanelFactory.fixWidth( area, 120 );

			return area;
		}

		private void updateOpacityLabel()
		{
			this.opacityLabel.setText( this.opacitySlider.getValue() + "% Opaque" );
		}

	}

	/**
	 * Template for a colour button. Subclasses supply the label text and the reading and writing
	 * of one colour in the definition. Optional hooks transform the colour, add a preview
	 * component, commit extra state, and choose the button style.
	 */
	private abstract static class AbstractColorAwareVC
			extends ConfigureVC
	{
		/**
		 * Holds only the colour button, which is replaced whenever the style may change.
		 */
		private JComponent colorAwareArea;


		protected abstract String defineActionText();

		protected String defineActionTooltip()
		{
			return "Change the " + defineActionText() + " color";
		}

		protected void commit()
		{
		}

		protected Color transformColor( final Color color )
		{
			return color;
		}

		protected JComponent buildCustomPreviewComponent()
		{
			return null;
		}

		protected abstract Color readColor();

		protected abstract void writeColor( Color color );

		protected boolean useAlternateButton()
		{
			return false;
		}


		/**
		 * Wraps the chooser's own preview, places the subclass component to its right, and adds a
		 * line below.
		 */
		private class CustomPreviewArea
				extends JComponent
		{
			private final JComponent wrapped;


			CustomPreviewArea( final JComponent wrapped )
			{
				setLayout( new BorderLayout() );

				this.wrapped = wrapped;
				add( wrapped, BorderLayout.WEST );

				// Called each time a chooser opens, so subclass components and the fields that
				// point to them are recreated and re-seeded.
				final JComponent custom = buildCustomPreviewComponent();
				if ( null != custom )
					add( custom, BorderLayout.EAST );

				add( HorizontalLineArea.build( 1 ), BorderLayout.SOUTH );
			}

			/**
			 * Forwards foreground changes to the wrapped preview, so the colour the chooser sets
			 * here reaches that preview.
			 */
			@Override
			public void setForeground( final Color colorSelection )
			{
				this.wrapped.setForeground( colorSelection );
			}
		}

		/**
		 * Replaces the button, then validates and repaints so the area lays out and shows the new
		 * one.
		 */
		protected final void updateColorAwareButton()
		{
			this.colorAwareArea.removeAll();
			this.colorAwareArea.add( buildColorAwareButton() );
			this.colorAwareArea.validate();
			this.colorAwareArea.repaint();
		}

		protected final JComponent buildColorAwareButton()
		{
			final Action setColorAction = new SetColorAction();
			JComponent button;
			if ( useAlternateButton() )
				button = LAF.Button.alternate( setColorAction );
			else
				button = LAF.Button.common( setColorAction );

			return button;
		}

		class SetColorAction
				extends AbstractAction
		{

			/**
			 * The label and tooltip are fixed when the action is created.
			 */
			SetColorAction()
			{
				super( defineActionText() );
				putValue( SHORT_DESCRIPTION, defineActionTooltip() );
			}

			/**
			 * Live selection changes are written to the definition at once and reported, so the
			 * map previews them. The modal dialog blocks until it closes. Afterwards the tracker's
			 * colour is written back: the pre-dialog colour after a cancel, or the transformed
			 * pick after OK. Only after OK do commit and the button rebuild run.
			 */
			@Override
			public void actionPerformed( final ActionEvent e )
			{
				final JColorChooser pane = new JColorChooser( readColor() );

				class ColorTracker
						implements ActionListener
				{
					/**
					 * Read before the dialog opens and before any live change is written, so it
					 * holds the colour to restore on cancel.
					 */
					private Color chosenColor = readColor();

					private boolean colorChosen = false;

					@Override
					public void actionPerformed( final ActionEvent e )
					{
						final Color colorSelection = pane.getColor();
						final Color colorFinal = transformColor( colorSelection );

						this.chosenColor = colorFinal;

						this.colorChosen = true;
					}

				}

				final ColorTracker tracker = new ColorTracker();
				final ColorSelectionModel selectionModel = pane.getSelectionModel();
				selectionModel.addChangeListener( new ChangeListener() {
					@Override
					public void stateChanged( final ChangeEvent event )
					{
						final Color colorSelection = selectionModel.getSelectedColor();
						final Color colorFinal = transformColor( colorSelection );

						writeColor( colorFinal );
						notifyChangeListeners();
					}

				} );

				final JComponent preview = pane.getPreviewPanel();
				pane.setPreviewPanel( new CustomPreviewArea( preview ) );

				final String title = "Choose " + defineActionText() + " Color";

				// The tracker is the OK listener. No cancel listener is given, so a cancel or
				// close leaves colorChosen false.
				JColorChooser.createDialog( getView(), title, true, pane, tracker, null ).setVisible( true );

				writeColor( tracker.chosenColor );
				if ( tracker.colorChosen )
				{
					commit();
					updateColorAwareButton();
				}
				notifyChangeListeners();
			}

		};

		@Override
		protected JComponent buildContent_Initial()
		{
			this.colorAwareArea = LAF.Area.clear();

			final JComponent button = buildColorAwareButton();
			this.colorAwareArea.add( button );

			return this.colorAwareArea;
		}

		@Override
		public void verify()
		{
		}

		/**
		 * Final, so colour views are always verified and always get the change listener, with or
		 * without an image.
		 */
		@Override
		final boolean requiresImage()
		{
			return false;
		}

	}

	/**
	 * Opens a dialog that takes a pixels-per-square value, pads the image to it, and copies the
	 * resulting cell counts into the dimension fields.
	 */
	private class OLDPixelsPerSquareAction
			extends AbstractAction
	{


		OLDPixelsPerSquareAction()
		{
			super( "Pixels per Square" );
			putValue( SHORT_DESCRIPTION, "Enter the Pixles per Square of the source Image" );
		}

		/**
		 * Skips setText when the text already matches, which avoids text change events for an
		 * unchanged value.
		 */
		private void setTextIfChanged( final JTextComponent comp, final int changedValue )
		{
			final String oldText = comp.getText();
			final String newText = Integer.toString( changedValue );
			if ( !oldText.equals( newText ) )
				comp.setText( newText );
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{
			new DefinePixelsWRP().showDialog( ConfigureMapVC.this.vcImageTools.getView() );
		}


		private class DefinePixelsWRP
				extends D20OKCancelReadyPanel
		{
			private final JTextField pixelsField = D20TextFieldWithTumbler.buildTextField();


			DefinePixelsWRP()
			{
				// The dialog starts from the definition's current pixels per cell.
				this.pixelsField.setText( Integer.toString( wrp._def.getPixelsPerCell() ) );

				setLayout( new BorderLayout() );
				setBorder( D20LF.Brdr.padded( 4 ) );

				add( wrapWithLabel( this.pixelsField ) );

				setInitialFocusComponent( this.pixelsField );
			}

			private JComponent wrapWithLabel( final JComponent comp )
			{
				final JComponent panel = Box.createHorizontalBox();

				panel.add( comp );
				panel.add( Box.createHorizontalStrut( ONE * 6 ) );
				panel.add( D20LF.L.labelCommon( PPS ) );

				return panel;
			}

			@Override
			public String getTitle()
			{
				return "Define DPS";
			}

			/**
			 * A value rejected by acquirePPS throws before setPixelsPerCell, so the definition and
			 * the image stay unchanged.
			 */
			@Override
			protected void recognizePressedOK()
					throws Exception
			{
				try
				{
					final int newPPS = acquirePPS( this.pixelsField );

					wrp._def.setPixelsPerCell( newPPS );

					applyPixelsPerCell( newPPS );
					// Runs after applyPixelsPerCell has written the new unit counts, so the fields
					// show the padded cell counts.
					setTextIfChanged( _vcDim.peekTextDimW(), wrp._def.getUnitsW() );
					setTextIfChanged( _vcDim.peekTextDimH(), wrp._def.getUnitsH() );

					refreshAfterImageChange();
				}
				catch ( final NumberFormatException e )
				{
					D20LF.Dlg.showError( this, "Please enter a valid value." );
					haltOKRecognition();
				}

			}

		}
	}

	/**
	 * Restores the original image, dropping padding and any offset, and zeroes the stored offset.
	 * The unit counts in the definition are not changed.
	 */
	private class ResetImageAction
			extends AbstractAction
	{
		public ResetImageAction()
		{
			super( "Reset Image" );

			putValue( SHORT_DESCRIPTION, "Resets the image to its original dimenions" );
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{
			wrp._def.setOffset( new Point( 0, 0 ) );
			image = originalImage;
			refreshAfterImageChange();
		}
	}


	class NameAndModuleVC
			extends ConfigureVC
	{
		private final JTextField nameField;
		private final JTextField moduleField;


		NameAndModuleVC()
		{
			// Both fields are seeded from the definition when the view is constructed.
			this.nameField = D20LF.T.field( wrp._def.getName(), 18, 12 );
			this.moduleField = D20LF.T.field( wrp._def.getModule(), 18, 12 );
		}


		@Override
		protected JComponent buildContent_Initial()
		{
			//Hitting enter does the OK button.
			final ActionListener useOKButton = wrp.useOKButtonAsActionListener();
			this.nameField.addActionListener( useOKButton );
			this.moduleField.addActionListener( useOKButton );

			//Setup Real-Time Verifier
			final Runnable verifier = new Runnable() {

				@Override
				public void run()
				{
					// Each run writes both trimmed values, whichever field changed. The
					// constructor's title listener then reads the name through the notification.
					wrp._def.setName( NameAndModuleVC.this.peekName() );
					wrp._def.setModule( NameAndModuleVC.this.peekModule() );

					NameAndModuleVC.this.notifyChangeListeners();
				}

			};

			//Init comps
			final JComponent fieldName = LabelOverlayArea.EmptyTextMonitor.build( this.nameField, "Provide a Name", verifier );
			final JComponent fieldModule = LabelOverlayArea.EmptyTextMonitor.build( this.moduleField, "Provide a Module", verifier );

			//Layout
			final JComponent base = D20LF.Pnl.labeled( new String[] { "Name", "Module" }, new JComponent[] {

					fieldName, fieldModule

			}, ONE * 2 );
			return base;
		}

		String peekName()
		{
			return this.nameField.getText().trim();
		}

		String peekModule()
		{
			return this.moduleField.getText().trim();
		}


		private void verifyName()
				throws VerificationException
		{
			final String name = peekName();
			if ( name.isEmpty() || "".equals( name ) )
			{
				requestFocusIfNotValidating( this.nameField );
				throw new VerificationException( "Please provide a descriptive Name" );
			}
		}

		/**
		 * Checks the name before the module, so when both are empty only the name error is
		 * reported.
		 */
		@Override
		public void verify()
				throws VerificationException
		{
			verifyName();

			if ( peekModule().isEmpty() )
			{
				requestFocusIfNotValidating( this.moduleField );
				throw new VerificationException( "Please provide a Module to organize this Map" );
			}
		}

		@Override
		boolean requiresImage()
		{
			return false;
		}

	}


}
