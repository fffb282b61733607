/*
 * Dialog panel for choosing a new license kind, turned into a command string by declareCommand:
 * either a full license with a guest-seat count or a player license. The two radio buttons share a
 * ButtonGroup, so only one can be selected, and full is selected at start; the seat combo sits on
 * the full license row of the two-row grid.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.live.content.product.FullLicenseProduct;
import com.calsatro.d20.common.live.content.product.LiveCommandProduct;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.common.live.content.product.PlayerLicenseProduct;

import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

final class CreateLicenseWRP extends D20OKCancelReadyPanel {
	private final JRadioButton fullRadio;
	private final JRadioButton playerRadio;
	private final JComboBox guestSeatsCombo;

	CreateLicenseWRP() {
		fullRadio = LAF.Radio.common("Full License");
		playerRadio = LAF.Radio.common("Player License");

		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(fullRadio);
		bGroup.add(playerRadio);
		fullRadio.setSelected(true);

		guestSeatsCombo = D20LF.Spcl.combo(guestSeatChoices());

		JComponent pnlOptions = Box.createHorizontalBox();
		pnlOptions.add(fullRadio);
		pnlOptions.add(LAF.Label.common(" +"));
		pnlOptions.add(guestSeatsCombo);

		setBorder(D20LF.Brdr.padded(4));
		setLayout(new GridLayout(2, 1));
		add(pnlOptions);
		add(playerRadio);
	}

	/**
	 * Builds the seat counts 2 through 32 inclusive, so the array holds 32 - 2 + 1 = 31 entries;
	 * the guest-seat dialog in LicenseRecordDetailArea reuses this list.
	 */
	static Integer[] guestSeatChoices() {
		final int MINIMUM_GUEST_SEATS = 2;
		final int MAXIMUM_GUEST_SEATS = 32;
		final Integer[] a = new Integer[MAXIMUM_GUEST_SEATS - MINIMUM_GUEST_SEATS + 1];
		for (int i = 0; i < a.length; i++) {
			a[i] = i + MINIMUM_GUEST_SEATS;
		}
		return a;
	}

	/**
	 * Assumes the combo's items are Integers, as guestSeatChoices builds them; the cast fails on
	 * any other item type.
	 */
	static int extractGuestSeats(JComboBox cmbo) {
		return ((Integer) cmbo.getSelectedItem()).intValue();
	}

	String declareCommand(UserRecord record) throws LiveProductCommandException {
		LiveCommandProduct p;
		// The seat combo is read only for a full license; when the player radio is selected its
		// value is ignored.
		if (fullRadio.isSelected()) {
			final int guestSeats = extractGuestSeats(guestSeatsCombo);
			p = new FullLicenseProduct(guestSeats);
		} else {
			p = new PlayerLicenseProduct();
		}
		return p.declareCommand(record);
	}

	@Override
	public String getTitle() {
		return "Create License";
	}
}
