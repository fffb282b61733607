/*
 * A modal dialog for an open map that edits its grid, canvas and mask colors and can resize it.
 * The constructor copies the model's three colors into fields, and the color updaters change only
 * those fields. The model is written only in recognizePressedOK. ResizeArea holds the requested
 * size and an anchor mode, and calls MapResizer only when its checkbox is ticked. A non-null
 * resize delta is passed to the map view before the view's buffer is marked dirty and refreshed.
 * attachEditButton opens the dialog for whatever map the view holds when clicked; showModifyMapWRP
 * opens it for a given model.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.MapResizer;
import com.calsatro.d20.dm.map.instrument.fow.MapFlooder;
import com.calsatro.d20.laf.ComponentProvider;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public final class MapPropertiesWRP extends D20OKCancelReadyPanel {
	/**
	 * Pending colors, seeded from the model. Until OK is pressed the model keeps its old colors.
	 */
	private Color gridColor;
	private Color canvasColor;
	private Color maskColor;

	private CreateImageBasedMapWRP.MapColorArea colorArea;
	private ResizeArea resizeArea;

	private final DM dm;
	private final DMMapModel model;

	private MapPropertiesWRP(final DM dm, final DMMapModel model) {
		this.dm = dm;
		this.model = model;

		this.gridColor = model.getGridColor();
		this.canvasColor = model.getCanvasColor();
		this.maskColor = model.getMaskColor();

		// Runs after dm and model are assigned, because ResizeArea and the fog label both read the
		// model while being built.
		this.buildUi();
	}

	private void buildUi() {
		colorArea = new CreateImageBasedMapWRP.MapColorArea(
				new GridColorUpdater(),
				new CanvasColorUpdater(),
				new MaskColorUpdater());

		resizeArea = new ResizeArea();

		// Puts the resize controls above the fog-region label, and the whole group under the color
		// area.
		final JComponent resizeAndEdit = LAF.Area.clear(new BorderLayout(0, 2));
		resizeAndEdit.add(LAF.Area.Floating.horizontal(resizeArea), BorderLayout.NORTH);
		resizeAndEdit.add(this.buildFogLabel(), BorderLayout.SOUTH);

		this.setBorder(D20LF.Brdr.padded(4));
		this.setLayout(new BorderLayout(0, 2));

		this.add(/* North */colorArea, BorderLayout.NORTH);
		this.add(/* South */resizeAndEdit, BorderLayout.SOUTH);

		this.setModal(true);
	}

	private JComponent buildFogLabel() {
		// The stress level is computed from the model once, when the dialog is built, so the label
		// does not change while the dialog is open.
		final MapFlooder.StressLevel foW = MapFlooder.resolveStressLevel(model);

		// Shows the region count and status text, with a 16x16 swatch in the level's color placed
		// to the right of the text.
		final JLabel label = LAF.Label.common(Integer.toString(foW.num) + " Fog War Regions (" + foW.status + ')');
		label.setIcon(new ImageIcon(JAdvImageFactory.newFilled(16, 16, foW.color)));
		label.setHorizontalTextPosition(SwingConstants.LEFT);

		return label;
	}

	/**
	 * initialColor reads the model rather than the pending field, so the color area starts from
	 * the map's stored color. applyColor only updates the pending value.
	 */
	private class GridColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
		public void applyColor(final Color color) {
			gridColor = color;
		}

		public Color initialColor() {
			return model.getGridColor();
		}
	}

	private class CanvasColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
		public void applyColor(final Color color) {
			canvasColor = color;
		}

		public Color initialColor() {
			return model.getCanvasColor();
		}
	}

	private class MaskColorUpdater implements CreateImageBasedMapWRP.MapColorArea.ColorApplicator {
		public void applyColor(final Color color) {
			maskColor = color;
		}

		public Color initialColor() {
			return model.getMaskColor();
		}
	}

	/**
	 * Resize controls: a checkbox, width and height fields, and one toggle per MapResizer.Mode
	 * laid out in a 3x3 grid.
	 */
	private class ResizeArea extends JComponent {
		private final CreateImageBasedMapWRP.MapDimArea dimArea = new CreateImageBasedMapWRP.MapDimArea();
		private MapResizer.Mode mode;

		private final JCheckBox enableCheck;
		private final JComponent modeButtonsPanel;

		private ResizeArea() {
			// The size fields start at the map's current size in units.
			final Dimension size = model.getSize();
			dimArea.setWidth(size.width);
			dimArea.setHeight(size.height);

			enableCheck = LAF.Check.common(new ToggleEnabledAction());

			final JComponent dimAreaPanel = LAF.Area.clear(new FlowLayout(FlowLayout.LEFT));
			dimAreaPanel.add(enableCheck);
			dimAreaPanel.add(dimArea);

			modeButtonsPanel = LAF.Area.clear(new GridLayout(3, 3, 2, 2));

			final ButtonGroup group = new ButtonGroup();
			// The ButtonGroup keeps exactly one mode toggle selected at a time.
			for (final MapResizer.Mode mode : MapResizer.Mode.values()) {
				final JToggleButton toggle = LAF.ToggleButton.common(new SelectModeAction(mode));
				group.add(toggle);
				modeButtonsPanel.add(toggle);
				// Clicking the C toggle runs its SelectModeAction, so mode already has a value
				// before any OK. This happens before setResizeEnabled(false) below disables the
				// buttons.
				if (mode == MapResizer.Mode.C)
					toggle.doClick();
			}

			this.setLayout(new BorderLayout(0, 1));
			this.add(/* North */dimAreaPanel, BorderLayout.NORTH);
			this.add(/* South */modeButtonsPanel, BorderLayout.SOUTH);

			// The controls start disabled to match the unchecked checkbox.
			this.setResizeEnabled(false);
		}

		/**
		 * Returns null when resize is off. Otherwise it returns the point MapResizer.resize gives
		 * back. If resize fails, focus moves to the size fields. A UserVisibleException is
		 * rethrown unchanged, and any other exception is wrapped with a generic message.
		 */
		private java.awt.Point resolveResizePoint() throws UserVisibleException {
			if (enableCheck.isSelected()) {
				Dimension resizeDim = dimArea.resolve();
				try {
					return MapResizer.resize(model, resizeDim, mode);
				} catch (UserVisibleException uve) {
					dimArea.requestFocus();
					throw uve;
				} catch (Exception e) {
					dimArea.requestFocus();
					throw new UserVisibleException("Unexpected failure during resize.", e);
				}
			} else {
				return null;
			}
		}

		/**
		 * Switches the size fields' editability and every mode button's enabled state together.
		 */
		private void setResizeEnabled(final boolean enabled) {
			dimArea.setEditable(enabled);

			final Component[] components = modeButtonsPanel.getComponents();
			for (final Component component : components)
				component.setEnabled(enabled);
		}

		private class ToggleEnabledAction extends AbstractAction {
			private ToggleEnabledAction() {
				super("Resize");
			}

			public void actionPerformed(final ActionEvent e) {
				// The checkbox has already toggled when this runs, so its state is the new one.
				// Turning resize on also moves focus to the size fields.
				final boolean selected = enableCheck.isSelected();
				setResizeEnabled(selected);

				if (selected)
					dimArea.requestFocus();
			}
		}

		private class SelectModeAction extends AbstractAction {
			private final MapResizer.Mode selectedMode;

			private SelectModeAction(final MapResizer.Mode mode) {
				super(mode.toString());
				this.putValue(Action.SHORT_DESCRIPTION, "The original Map area will be in the " + mode.toString() + " of the new area.");
				this.selectedMode = mode;
			}

			public void actionPerformed(final ActionEvent ev) {
				// Writes the chosen mode into the enclosing ResizeArea, where resolveResizePoint
				// reads it.
				mode = selectedMode;
			}
		}
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// The colors are written before the resize is attempted. If the resize throws, the model
		// keeps the new colors and the view is not refreshed.
		model.setGridColor(gridColor);
		model.setCanvasColor(canvasColor);
		model.setMaskColor(maskColor);
		final Point delta = resizeArea.resolveResizePoint();

		final GenericMapView mapView = dm.accessMapView();

		// The view is shifted only when an actual resize produced a delta.
		if (null != delta)
			mapView.recognizeResize(delta);

		// The buffer is marked dirty so the next refresh redraws the map with the new colors.
		mapView.makeBufferDirty();
		mapView.refresh();
	}

	@Override
	public String getTitle() {
		return "Map Properties";
	}

	/**
	 * Puts the given panel in the center and an edit button below it. On each click the map view
	 * is checked for an open map. If one is open, the dialog is shown over the anchor's current
	 * component; otherwise an error is shown there.
	 */
	public static JComponent attachEditButton(final DM dm, final ComponentProvider anchor, final JComponent panel) {
		final JComponent edit = LAF.Area.clear(new BorderLayout(0, 2));
		edit.add(/* Center */panel, BorderLayout.CENTER);

		final class EditMapPropertiesAction extends AbstractAction {
			EditMapPropertiesAction() {
				super("Edit Map Properties...");
			}

			public void actionPerformed(ActionEvent arg0) {
				GenericMapView mapView = dm.accessMapView();
				if (mapView.hasMap()) {
					DMMapModel map = (DMMapModel) mapView.accessMap();
					new MapPropertiesWRP(dm, map).showDialog(anchor.provideComponent());
				} else {
					D20LF.Dlg.showError(anchor.provideComponent(), "A Map is not currently open");
				}
			}
		}
		edit.add(/* South */LAF.Button.common(new EditMapPropertiesAction()), BorderLayout.SOUTH);

		return edit;
	}

	public static void showModifyMapWRP(final DM dm, final DMMapModel model, final JComponent blocker) {
		// Opens the dialog directly on the given model, using blocker as its parent.
		final MapPropertiesWRP wrp = new MapPropertiesWRP(dm, model);
		wrp.showDialog(blocker);
	}

}
