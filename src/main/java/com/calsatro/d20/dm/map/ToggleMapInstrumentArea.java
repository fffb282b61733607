/*
 * A toggle button, bound to a keystroke, that switches the DM map console to one instrument and
 * back. Pressing it engages this area's instrument when another one is active, and cancels the
 * active instrument when this one already is. Subclasses say in engageInstrument what engaging
 * means. updateIcons sets the button from whichever instrument the console currently holds.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.RelaxedButtonGroup;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public abstract class ToggleMapInstrumentArea<I extends MapInstrument_Default> extends JComponent
{
	protected final DM _dm;
	private final JToggleButton toggleButton;
	private final KeyStroke _stroke;
	private final I _instrument;

	public ToggleMapInstrumentArea(DM dm, I instrument, KeyStroke onceThisKeyStrokeToggles, String gifStub)
	{
		_dm = dm;
		_instrument = instrument;
		_stroke = onceThisKeyStrokeToggles;

		toggleButton = LAF.ToggleButton.png(gifStub, new ToggleEngagedAction());

		// The keystroke is registered against the toggle button itself, so the key acts like a
		// press of the button.
		_dm.registerKeyTrigger(onceThisKeyStrokeToggles, toggleButton);
		updateIcons();
		setLayout(new BorderLayout());
		add(toggleButton, BorderLayout.CENTER);
	}

	/**
	 * Called just before the instrument is assigned to the map view, and only when it was not
	 * already current.
	 */
	protected abstract void engageInstrument(I instrument);

	/**
	 * Joining a group lets the other instrument buttons in that group relate to this one's
	 * selection.
	 */
	public final void add(RelaxedButtonGroup group)
	{
		group.add(toggleButton);
	}

	public void pokeSelected(boolean xELSEy)
	{
		toggleButton.setSelected(xELSEy);
	}

	/**
	 * The button is selected only when the console's current instrument is this exact instance (==
	 * compare).
	 */
	public void updateIcons()
	{
		boolean selected = false;

		GenericMapConsoleView mapView = _dm.accessMapConsoleView();
		if (_instrument == mapView.accessCurrentInstrument())
			selected = true;

		toggleButton.setSelected(selected);
	}

	private class ToggleEngagedAction extends AbstractAction
	{
		private ToggleEngagedAction()
		{
			String desc = "Toggles the " + ToggleMapInstrumentArea.this._instrument.getName() + " instrument ";
			desc += LAF.getAccText(ToggleMapInstrumentArea.this._stroke);
			this.putValue(SHORT_DESCRIPTION, desc);
		}

		/**
		 * The choice uses the console's current instrument, not the button's own state.
		 */
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			GenericMapConsoleView mapView = ToggleMapInstrumentArea.this._dm.accessMapConsoleView();
			if (mapView.accessCurrentInstrument() != ToggleMapInstrumentArea.this._instrument)
			{
				engageInstrument(ToggleMapInstrumentArea.this._instrument);
				mapView.assignInstrument(ToggleMapInstrumentArea.this._instrument);
			} else
				mapView.cancelInstrument();
		}
	}
}
