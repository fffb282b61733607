/*
 * A modal, resizable dialog panel that collects a map name, a folder (module) name, a size and
 * three colors, then builds a DMMapModel from them and starts a CreateMapTask for it. The field
 * defaults and the initial colors come from the create-map preferences, and accepted values are
 * written back and saved, so the next opening starts from the last accepted choices. The three
 * inner updater classes connect the shared color area to this panel: each supplies a starting
 * color from preferences and stores the user's pick in a field that the OK handler reads. Cancel
 * reopens the CreateMapWRP dialog on the owner window.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.dm.options.D20PreferenceModel_CreateMap;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CreateRawMapWRP extends D20OKCancelReadyPanel{
	private final DM dm;
	private JTextField nameField, moduleField, widthField, heightField;
	private JCheckBox easyFoWCheck;
	private CreateImageBasedMapWRP.MapColorArea colorArea;
	/**
	 * Written only through the three updater classes below; recognizePressedOK copies them into
	 * both the new model and the preferences.
	 */
	private Color gridColor, canvasColor, maskColor;
	
	public CreateRawMapWRP(DM dm) {
		this.dm = dm;
		buildLayout();
	}
	
	private void buildLayout() {
		D20PreferenceModel_CreateMap cmap = this.dm.accessPreferences().accessCreateMap();
		this.nameField = D20LF.T.field("A New Map" , 18);
		this.moduleField = D20LF.T.field(cmap.getModule(), 18);
		this.easyFoWCheck = MapFlooder.buildFloodControl();
		// The checkbox starts selected only when the saved preference says so; otherwise it keeps
		// whatever state buildFloodControl gave it.
		if ( cmap.isEasyFoW() ) this.easyFoWCheck.setSelected(true);

		JComponent widthPanel = Box.createHorizontalBox();
		// Seeded from the last accepted size; parseSize later limits each value to 1..2048.
		widthPanel.add(this.widthField = D20LF.T.fieldNonNegInt(Integer.toString(cmap.getWidth()) , 18));
		widthPanel.add(D20LF.T.labelCommon(" x " , 12));
		widthPanel.add(this.heightField = D20LF.T.fieldNonNegInt(Integer.toString(cmap.getHeight()) , 18));
		widthPanel.add(Box.createHorizontalStrut(2));
		widthPanel.add(this.easyFoWCheck);

		this.colorArea = new CreateImageBasedMapWRP.MapColorArea(
				new GridColorUpdater(),
				new CanvasColorUpdater(),
				new MaskColorUpdater());

		setLayout(new BorderLayout());
		
		// Labels and components are paired by index inside the labeled panel, so this order must
		// match the four components passed below.
		String[] labels = new String[]{"Name", "Module", "Size", "Colors"};
		JComponent[] components = new JComponent[labels.length];
		for (int index = 0; index < components.length; index++)
			components[index] = D20LF.L.labelCommonRight(labels[index]);
		
		add(D20LF.Pnl.labeled(components, new JComponent[]{
				this.nameField, 
				this.moduleField, 
				PanelFactory.newHuggingPanelW(widthPanel),
				PanelFactory.newHuggingPanelW( this.colorArea )
				}), BorderLayout.CENTER);
		
		setBorder(D20LF.Brdr.padded(4));
		setInitialFocusComponent( this.nameField );

		setResizable(true);
		setModal(true);
	}
	
	@Override
	public String getTitle() {
		return "Create Raw Map";
	}
	
	/**
	 * Trims and parses both fields, then checks the width floor, height floor, width ceiling and
	 * height ceiling, in that order, so only the first failure is reported; for example " 40 "
	 * gives 40, while "0" gives "Width must be > 0". Text that is empty, non-numeric or beyond int
	 * range raises NumberFormatException, which becomes a single generic size message.
	 */
	private Dimension parseSize() throws UserVisibleException {
		try {
			int sizeX = Integer.parseInt(this.widthField.getText().trim());
			int sizeY = Integer.parseInt(this.heightField.getText().trim());
			
			if( sizeX < 1 ) throw new UserVisibleException("Width must be > 0");
			if( sizeY < 1 ) throw new UserVisibleException("Height must be > 0");
			if( sizeX > 2048 ) throw new UserVisibleException("Width must be <= 2048");
			if( sizeY > 2048 ) throw new UserVisibleException("Height must be <= 2048");
			
			return new Dimension(sizeX, sizeY);
		} catch (NumberFormatException problem) {
			throw new UserVisibleException("Please specify a valid map size");
		}
	}

	@Override
	public void recognizePressedOK() throws UserVisibleException {
		// Each check moves focus to the offending field before throwing, so the user is placed
		// where the correction is needed.
		String name = this.nameField.getText().trim();
		if( name.length() == 0 ) {
			this.nameField.requestFocus();
			throw new UserVisibleException("Map must have a name.");
		}
		
		String module = this.moduleField.getText().trim();
		if( module.length() == 0 ) {
			this.moduleField.requestFocus();
			throw new UserVisibleException("You must specify a folder name.");
		}

		// Size is validated last, so a bad name or folder is reported before any size problem.
		Dimension size = parseSize();
		
		// The model is built only after every check passes, so a rejected entry never changes the
		// stored preferences.
		DMMapModel model = new DMMapModel(name, module, size);
		model.setGridColor(this.gridColor);
		model.setCanvasColor(this.canvasColor);
		model.setMaskColor(this.maskColor);
		
		boolean easy = this.easyFoWCheck.isSelected();
		if ( easy ) 
			model.establishEasyFOW();

		// Preferences are updated and saved before the task starts, so they hold these values even
		// if map creation later fails.
		D20PreferenceModel_CreateMap cmap = this.dm.accessPreferences().accessCreateMap();
		cmap.setModule(module);
		cmap.setWidth( size.width );
		cmap.setHeight( size.height );
		cmap.setColorGrid( this.gridColor );
		cmap.setColorCanvas( this.canvasColor );
		cmap.setColorMask( this.maskColor );
		cmap.setEasyFoW ( easy );
		dm.savePreferences();
		
		// The task object is not kept; constructing it is the only step taken here.
		new CreateMapTask(dm, model, dm.accessAppBlockerView());
	}
	
	@Override
	protected void recognizePressedCancel() {
		// Takes the owner of the window that holds this panel, so the replacement dialog is
		// anchored where this one was opened from.
		final Window anchor = SwingUtilities.getWindowAncestor( this ).getOwner();
		// invokeLater defers building the CreateMapWRP dialog until the current event has finished
		// being handled.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new CreateMapWRP(CreateRawMapWRP.this.dm).showDialog((Component) anchor);
			}
		});
	}
	
	/**
	 * Supplies the grid color from preferences as the starting value and records every pick the
	 * color area reports.
	 */
	private class GridColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator{

		@Override
		public void applyColor(Color color) {
			CreateRawMapWRP.this.gridColor = color;
		}

		@Override
		public Color initialColor() {
			D20PreferenceModel_CreateMap cmap = CreateRawMapWRP.this.dm.accessPreferences().accessCreateMap();
			return cmap.getColorGrid();
		}
		
	}
	
	/**
	 * Same role as GridColorUpdater, for the canvas color.
	 */
	private class CanvasColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator{

		@Override
		public void applyColor(Color color) {
			CreateRawMapWRP.this.canvasColor = color;
		}

		@Override
		public Color initialColor() {
			D20PreferenceModel_CreateMap cmap = CreateRawMapWRP.this.dm.accessPreferences().accessCreateMap();
			return cmap.getColorCanvas();
		}
		
	}
	
	/**
	 * Same role as GridColorUpdater, for the mask color.
	 */
	private class MaskColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator{

		@Override
		public void applyColor(Color color) {
			CreateRawMapWRP.this.maskColor = color;
		}

		@Override
		public Color initialColor() {
			D20PreferenceModel_CreateMap cmap = CreateRawMapWRP.this.dm.accessPreferences().accessCreateMap();
			return cmap.getColorMask();
		}
		
	}
}
