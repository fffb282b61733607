/*
 * Lets the user pick one SRD plugin, or none, from a combo box built from the given list, and
 * reports the pick as the plugin's class name. update selects an entry by that class name without
 * firing change listeners, because the _updating flag mutes the combo's action listener while it
 * runs; picks made by the user do notify.
 */
package com.calsatro.d20.common.srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class SRDChooser extends D20AbstractMVC {
	private final List<SRDPlugin> _srds;

	private JComboBox _comboSRD;
	/**
	 * True only while update changes the selection, so the action listener stays silent.
	 */
	private boolean _updating;
	private boolean _showLabel;

	public SRDChooser(List<SRDPlugin> srds) {
		this._srds = srds;
		this._updating = false;
		this._showLabel = true;
	}

	static private class SRDChoice {
		private final SRDPlugin _srd;

		SRDChoice(SRDPlugin srd) {
			this._srd = srd;
		}

		public String toString() {
			return isInert() ? "<NONE>" : this._srd.peekName();
		}

		public boolean isInert() {
			return null == this._srd;
		}
	}

	public void setShowLabel(boolean show) {
		this._showLabel = show;
	}

	protected JComponent buildContent_Initial() {
		final D20TintPanel area = new D20TintPanel(191);

		if (_srds.isEmpty() == false) {
			Vector<SRDChoice> choices = new Vector<SRDChoice>();
			// Index 0 is always the inert entry shown as <NONE>; update selects it for an empty
			// value and skips it when searching by name.
			choices.add(new SRDChoice(null));
			for (SRDPlugin srd : this._srds) {
				choices.add(new SRDChoice(srd));
			}

			this._comboSRD = D20LF.Spcl.combo(choices);
			this._comboSRD.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (SRDChooser.this._updating == false)
						notifyChangeListeners();
				}
			});

			if (this._showLabel) {
				area.add(LAF.Label.dialog("SRD "), BorderLayout.WEST);
			}
			area.add(this._comboSRD, BorderLayout.CENTER);
		} else {
			area.add(LAF.Label.dialog("No SRD Add-ons found."), BorderLayout.CENTER);
		}

		return area;
	}

	public String peekSelectedSRD() {
		if (null == this._comboSRD)
			return null;

		SRDChoice srdChoice = (SRDChoice) this._comboSRD.getSelectedItem();
		// The inert entry maps to null, the same result as when no combo was built.
		return srdChoice.isInert() ? null : srdChoice._srd.getClass().getName();
	}

	public void update(Optional<String> optSrd) {
		// A null Optional, unlike an empty one, disables the combo and changes no selection.
		if (null == optSrd) {
			if (null != this._comboSRD)
				this._comboSRD.setEnabled(false);
			return;
		}

		String srd = optSrd.isPresent() ? optSrd.get() : null;

		if (_srds.isEmpty())
			return;

		boolean valid = false;
		try {
			this._updating = true;

			if (null != srd) {
				final int num = this._comboSRD.getItemCount();
				// Starts at 1 because the inert entry holds no plugin to compare.
				for (int i = 1; i < num; i++) {
					SRDChoice choice = (SRDChoice) this._comboSRD.getItemAt(i);
					if (srd.equals(choice._srd.getClass().getName())) {
						this._comboSRD.setSelectedIndex(i);
						valid = true;
						break;
					}
				}
			} else {
				this._comboSRD.setSelectedIndex(0);
				valid = true;
			}
		} finally {
			this._updating = false;
		}

		// When no plugin's class name matches, the previous selection stays but the combo is
		// disabled.
		this._comboSRD.setEnabled(valid);
	}
}
