/*
 * Drives a map-creation dialog that first shows a map-type picker and then a configuration screen
 * with the image on a canvas and settings below it. It holds one CreateMapDefinition, read from
 * preferences at construction and shared with helper classes through package-level fields. Tool
 * sub-modes take over the canvas and clear the settings strip until leaveSubMode restores it. OK
 * verifies the settings and hands the rest to CreateMapLogic, which builds the map, writes an
 * optional floor image, saves the definition back to preferences, adds the map to the library and
 * offers to open it. Cancel backs out one level at a time.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.util.AlternateJPEGEncoder;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.CreateMapWRP;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreateMapReduxWRP extends D20OKCancelReadyPanel {
	final DM _dm;
	final BlockerView _blocker;
	private boolean _dirty = false;

	private final JComponent _typeArea;
	final CreateMapDefinition _def;
	private Mode _mode;
	private ConfigureMapVC _configVC;
	private MapCanvasArea _canvasArea;
	private final JComponent _southPanel;
	private SubMode _subMode;
	final Point _offset;
	private String _titleSuffix;

	public CreateMapReduxWRP(DM dm) {
		_dm = dm;
		
		// The same _def object is written back to preferences after a successful build, so the
		// next dialog starts from the last settings used.
		_def = CreateMapDefinition.glean(dm.accessPreferences().peekCreateMapDefinition());

		Dimension dimFrame = dm.accessFrame().getSize();
		// The panel asks for three quarters of the main frame, so a 1600x1000 frame gives a
		// 1200x750 dialog.
		setPreferredSize(new Dimension((int) (0.75*dimFrame.width), (int) (0.75*dimFrame.height)));
		setResizable(true);
		setHovering(true);
		// OK stays off until a configuration reports that it is valid, because the type step has
		// nothing to create.
		setEnabled_OK(false);

		_mode = Mode.Type;
		_typeArea = LAF.Area.Floating.both(new MapTypeArea(this) );
		_blocker = LAF.Area.blocker( _typeArea );

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);

		_southPanel = LAF.Area.clear();

		_subMode = null;

		_offset = new Point(0, 0);
	}

	MapCanvasArea peekCanvas() {
		return _canvasArea;
	}

	private JComponent buildConfigureArea(final Image i, final Integer ppscOrNull) {
		_configVC = new ConfigureMapVC(this, i, ppscOrNull);
		// Every configuration change rechecks whether OK may be pressed and marks the dialog
		// dirty.
		_configVC.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setEnabled_OK(_configVC.isValidToCreateMap());
				_dirty = true;
			}
		});


		// The south panel is reused each time the configure area is built, so it is emptied first
		// to keep an earlier settings view from stacking up.
		_southPanel.removeAll();
		_southPanel.add(_configVC.buildView());

		JComponent cfgPanel = LAF.Area.clear();
		_canvasArea = new MapCanvasArea(this, _configVC);
		cfgPanel.add(_canvasArea, BorderLayout.CENTER);
		cfgPanel.add(_southPanel, BorderLayout.SOUTH);

		setEnabled_OK(_configVC.isValidToCreateMap());

		return cfgPanel;
	}

	private void showSouthContent(JComponent content) {
		_southPanel.removeAll();
		if (null != content) {
			_southPanel.add(content);
		}

		validate();
		repaint();
	}
	/**
	 * The settings strip is cleared and OK is turned off while a sub-mode owns the canvas. Call
	 * this only after the configure area exists, because leaveSubMode reads _configVC and
	 * _canvasArea.
	 */
	void enterSubMode(SubMode subMode) {
		_subMode = subMode;
		showSouthContent(null);

		// tell the mode to build it's required views/listeners
		subMode.addressMapCanvas(_canvasArea);

		setEnabled_OK(false);
	}
	void leaveSubMode() {
		_subMode = null;
		// This restores the settings view built in buildConfigureArea, resets the canvas and
		// rechecks OK against the current settings.
		showSouthContent(_configVC.getView());
		_canvasArea.resetContent();
		setEnabled_OK(_configVC.isValidToCreateMap());
	}

	@Override
	protected void recognizeWindowOpened(WindowEvent e) {
		MGWinUtil.setEscapeButton(SwingUtilities.getWindowAncestor(this), getButtonCancel());
	}
	@Override
	protected void recognizeWindowClosed(WindowEvent e) {
		this._dm.accessFrame().toFront();
	}

	void enterModeMapType() {
		// Going back to type selection clears _dirty, so changes made in the discarded
		// configuration no longer ask for confirmation.
		setEnabled_OK(false);
		_dirty = false;
		_mode = Mode.Type;
		_blocker.setContent(_typeArea);
	}
	void enterModeConfigureMap(final Image img, final Integer pps) {
		SwingSafe.runWait(new SafeRunnable("enterModeConfigureMap") {
			@Override
			protected void safeRun() {
				_mode = Mode.Config;
				_blocker.setContent( buildConfigureArea( img, pps ));
				_configVC.requestInitialFocus();
			}
		});
	}

	@Override
	public String getTitle() {
		String title = "Create Map";

		// For example, the suffix "Dungeon" gives "Create Map Dungeon". A null or empty suffix
		// leaves the plain title.
		if(null != _titleSuffix && !_titleSuffix.isEmpty())
			title += " "+_titleSuffix;

		return title;
	}
	void pokeTitleSuffix(String title) {
		_titleSuffix = title;
		// When the panel has no window yet, only the stored suffix changes, and it shows up the
		// next time getTitle is read.
		Frame window = (Frame) SwingUtilities.windowForComponent(this);
		if(null != window)
			window.setTitle(getTitle());
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// If verify throws, OK handling stops here and the button stays enabled. CreateMapLogic
		// disposes the window itself once the map is built.
		_configVC.verify();
		setEnabled_OK(false);
		new CreateMapLogic();
		haltOKRecognition();
	}
	@Override
	protected void recognizePressedCancel() throws Exception {
		// The order matters: an active sub-mode is cancelled first, then the configure screen
		// falls back to type selection. Only after that can the dialog close, with confirmation
		// asked only when it is dirty.
		if( null != _subMode ) {
			_subMode.cancel();
			haltCancelRecognition();
		} else if(_mode == Mode.Config) {
			enterModeMapType();
			haltCancelRecognition();
		} else if( _dirty && !D20LF.Dlg.showConfirmation(this, "Are you sure you wish to cancel?") ) {
			haltCancelRecognition();
		}
	}

	ConfigureMapVC peekConfigure() {
		return _configVC;
	}

	private class CreateMapLogic extends BlockerControl {
		CreateMapLogic() {
			super(CreateMapLogic.class, "Creating Map...", _blocker);
			startThread();
		}

		@Override
		protected void work() {
			try {
				build();

				disposeWindow();
			}catch(Exception e) {
				D20LF.Dlg.showError(_blocker, "Failed to create Map", e);

				setEnabled_OK(true);
			}
		}

		private void build() throws UserVisibleException {
			// Create the Map
			DMMapModel map = _def.buildMap();

			// Create image file
			BufferedImage floorImage = _configVC.manufactureImageOrNull(_blocker);
			// A null image means the configuration produced no floor image, so the map is stored
			// without one.
			if(null != floorImage) {
				short catID = writeImage(floorImage);
				addFloorImage(map, catID);
			}

			// Update CreateMap History
			_dm.accessPreferences().pokeCreateMapDefinition(_def);
			_dm.savePreferences();

			// Display in Console
			MinPause pause = MinPause.quick();
			StoredMapReference ref = new StoredMapReference(map);
			_dm.addStoredMap(ref);
			Console_MapLibrary libC = Console_MapLibrary.peek(_dm);
			if( libC.isViewValid() )
				libC.updateTable();
			pause.conclude();

			// Open
			if( D20LF.Dlg.showConfirmation(_blocker,
					"Your Map was successfully saved to the Library.\n"
							+ "Open this Map now?") )
				Console_MapLibrary.showMap(_dm, ref, _blocker);
		}

		private String resolveImageLocation() {
			// An override path takes the place of the module as the folder the floor image is
			// written to.
			return _def.isOverridePath()
					? _def.getImagePath()
					: _def.getModule();
		}
		private short writeImage(BufferedImage img) throws UserVisibleException {
			// The extension is fixed to "jpg" at this point, so the AlternateJPEGEncoder branch is
			// the one taken. The ImageIO.write branch is reached only if the extension changes.
			String ext = "JPG";
			ext = ext.toLowerCase();
			ImageImportUtil importUtil = new ImageImportUtil(_dm, "FLR", _def.getImageFilename(), resolveImageLocation(), "."+ext);

			try {
				importUtil.resolve();
				if( "JPG".equalsIgnoreCase(ext) )
					AlternateJPEGEncoder.encode(img, importUtil.getFile());
				else ImageIO.write(img, ext, importUtil.getFile());
				return importUtil.importCategoryImage();
			}catch(UserVisibleException userVisible) {
				throw userVisible;
			}catch(Exception e) {
				String message = "Failed to write map image";
				LoggingManager.warn(CreateMapWRP.class, message, e);
				throw new UserVisibleException(message, e);
			}
		}

		private void addFloorImage(DMMapModel map, short catID) {
			Dimension size = map.getSize();
			// The floor image covers the whole map, from (0,0) to the map's own size.
			AutoScalingImage asi = new AutoScalingImage(catID, new Rectangle(0, 0, size.width, size.height), "Map Floor", true, false);
			map.accessBundle_AutoScalingImage().addASI(asi);
		}
	}

	private enum Mode {
		Type,
		Config;

		private static final Mode[] ALL = {Type, Config};
	}
}
