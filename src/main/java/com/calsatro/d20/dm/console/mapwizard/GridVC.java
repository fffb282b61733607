/*
 * Configures the grid color of the map definition, adding an opacity slider to the color preview.
 * The slider holds a percentage from 0 to 100. transformColor turns that percentage into the
 * color's alpha. Each slider move writes the adjusted color back to the definition and notifies
 * listeners.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class GridVC extends AbstractColorAwareVC {

	private JSlider _slider;
	private JLabel _labelOpacity;
	private final MapWizardDefinition _def;

	/*
	 * #### CONSTRUCTION ####
	 */

	GridVC(MapWizardDefinition def) {
		this._def = def;
	}

	/*
	 * #### ACCESSOR SUPPORT ####
	 */

	@Override
	protected String defineActionText() {
		return "Grid";
	}

	@Override
	protected Color readColor() {
		return this._def.getColorGrid();
	}

	@Override
	protected void writeColor(Color c) {
		this._def.setColorGrid(c);
	}

	/*
	 * #### ACTIVATION ####
	 */

	@Override
	protected Color transformColor(Color c) {
		// Percentage to alpha, truncated: 50 gives (int)(0.5 * 255) = 127, and 100 gives 255.
		return D20LF.C.withAlpha(
				c,
				(int) (this._slider.getValue() / 100.0 * 255.));
	}

	@Override
	protected JComponent buildCustomPreviewComponent() {
		this._labelOpacity = LAF.Label.left("");

		this._slider = D20LF.Spcl.slider();
		this._slider.setMinimum(0);
		this._slider.setMaximum(100);
		this._slider.setMajorTickSpacing(25);
		this._slider.setPaintTicks(true);

		// Alpha to percentage, truncated: 255 gives 100 and 128 gives 50. A round trip can
		// therefore drift, since 128 becomes 50 and then 127.
		int alpha = (int) (readColor().getAlpha() / 255. * 100);
		this._slider.setValue(alpha);
		updateOpacityLabel();

		this._slider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// Reads the stored color and re-applies alpha from the slider, so the RGB part is
				// kept and only the opacity changes.
				writeColor(transformColor(readColor()));
				notifyChangeListeners();
				updateOpacityLabel();
			}
		});

		JComponent vert = Box.createVerticalBox();

		vert.add(this._labelOpacity);
		vert.add(this._slider);

		PanelFactory.fixWidth(vert, 120);

		return vert;
	}

	private void updateOpacityLabel() {
		this._labelOpacity.setText(this._slider.getValue() + "% Opaque");
	}

}
