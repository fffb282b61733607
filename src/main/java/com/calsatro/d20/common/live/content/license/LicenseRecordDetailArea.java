/*
 * Shows one license of a looked-up user as a row: a label with its kind and ID, plus buttons for
 * the admin commands that apply to it. Each button is a DetailCmdAbstractAction. It runs the
 * subclass's perform off the event thread behind the manage area's blocker and passes the commands
 * it builds to the area. When perform returns true, it repeats the username lookup so the display
 * shows the change. Whether an action applies is fixed in its instance initializer from the
 * license's trial and player status.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.live.content.product.AddGuestSeatsProduct;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.common.live.content.product.UpgradePlayerLicenseProduct;
import com.calsatro.d20.laf.BlockerView;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class LicenseRecordDetailArea extends AbstractDetailArea {

	private static final Logger LOG = Logger.getLogger(LicenseRecordDetailArea.class);

	private final UserRecord userRecord;
	private final LicenseRecord licenseRecord;
	private final ManageLicensesArea area;

	LicenseRecordDetailArea(ManageLicensesArea area, UserRecord userRecord, LicenseRecord licenseRecord) {
		this.area = area;
		this.userRecord = userRecord;
		this.licenseRecord = licenseRecord;

		String sLicenseType;
		// Trial is tested first, so a trial license shows its expiry text whatever its seat count;
		// a license with ID 42, 4 seats and "Never expires" reads "Full +4 [42]".
		if (this.licenseRecord.isTrial()) {
			sLicenseType = "Trial - " + this.licenseRecord.getExpires();
		} else if (licenseRecord.isPlayer()) {
			sLicenseType = "Player";
		} else {
			sLicenseType = "Full +" + this.licenseRecord._numGuests;
		}
		sLicenseType += " [" + this.licenseRecord._licenseID + ']';

		Action[] actions = { new ModifyGuestSeatsAction(), new PlayerUpgradeAction(), new ExtendTrialAction(),
				new DeleteAction() };

		JComponent pnlActions = Box.createHorizontalBox();
		// Only enabled actions get a button, with a 2-pixel strut between neighbours and none
		// before the first.
		for (Action action : actions) {
			if (action.isEnabled()) {
				if (pnlActions.getComponentCount() > 0) {
					pnlActions.add(Box.createHorizontalStrut(2));
				}
				pnlActions.add(LAF.Button.common(action));
			}
		}

		add(LAF.Label.left(sLicenseType), BorderLayout.WEST);
		add(D20LF.Pnl.adjustable(LAF.Area.Hugging.right(pnlActions)), BorderLayout.CENTER);
	}

	private class ModifyGuestSeatsAction extends DetailCmdAbstractAction {
		{
			// Guest seats can be modified only on a full license that is not a trial.
			setEnabled(!licenseRecord.isPlayer() && !licenseRecord.isTrial());
		}

		@Override
		protected boolean perform(UserRecord firstUser) {
			Integer[] guestSeatChoices = CreateLicenseWRP.guestSeatChoices();
			class ModifyGuestSeatsWRP extends D20OKCancelReadyPanel {
				private final JComboBox guestSeatsCombo;

				ModifyGuestSeatsWRP() {
					guestSeatsCombo = D20LF.Spcl.combo(guestSeatChoices);
					// Preselects the license's current seat count among the 2 to 32 choices built
					// by CreateLicenseWRP.
					guestSeatsCombo.setSelectedItem(licenseRecord.getNumGuests());

					setBorder(D20LF.Brdr.padded(4));
					setLayout(new BorderLayout());

					add(LAF.Label.common("Guest Seats "), BorderLayout.WEST);
					add(guestSeatsCombo, BorderLayout.EAST);
				}

				@Override
				public String getTitle() {
					return "Modify Guest Seats";
				}
			}

			ModifyGuestSeatsWRP mgs = new ModifyGuestSeatsWRP();

			mgs.showDialog(area);
			// Nothing is sent and no refresh happens if the dialog or the confirmation is
			// cancelled.
			if (!mgs.isCancelled()) {
				int guestSeats = CreateLicenseWRP.extractGuestSeats(mgs.guestSeatsCombo);

				if (D20LF.Dlg.showConfirmation(area,
						"Really give this License " + guestSeats + " Guest Seats?")) {
					String cmd = AddGuestSeatsProduct.updateCommand(userRecord, licenseRecord, guestSeats);
					area.invokeAdminCommandAutoCommit(cmd);

					return true;
				}
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Modify Guest Seats...";
		}
	}

	private class PlayerUpgradeAction extends DetailCmdAbstractAction {
		{
			// Only player licenses can be upgraded.
			setEnabled(licenseRecord.isPlayer());
		}

		@Override
		protected boolean perform(UserRecord firstUser) {
			if (D20LF.Dlg.showConfirmation(area, "Really upgrade this License?")) {
				try {
					UpgradePlayerLicenseProduct updateProductCmd = new UpgradePlayerLicenseProduct();

					String command = updateProductCmd.declareCommand(firstUser);
					processCommand(command);

					return true;
				} catch (LiveProductCommandException exc) {
					D20LF.Dlg.showError(area, exc);
				}
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Upgrade";
		}
	}

	private class ExtendTrialAction extends DetailCmdAbstractAction {
		{
			setEnabled(licenseRecord.isTrial());
		}

		@Override
		protected boolean perform(UserRecord user) {
			// The new end date is two months after the current date, formatted as yyyy-MM-dd for
			// the st command.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.MONTH, 2);
			Date futureDate = cal.getTime();
			String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(futureDate);

			if (D20LF.Dlg.showConfirmation(area,
					"Extend the Trial License of " + user._username + " until " + formattedDate + "?")) {
				// The action is enabled only for trials, so this check repeats that rule; a
				// non-trial is logged and left unchanged, and the false result triggers no
				// refresh.
				if (!licenseRecord.isTrial())
					LOG.warn("Ignoring non trial license");
				else {
					String command = "st " + user._userID + " " + licenseRecord._licenseID + " "
							+ formattedDate;
					processCommand(command);

					return true;
				}
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Extend Trial";
		}
	}

	/**
	 * Delete has no enabling rule, so its button appears for every license.
	 */
	private class DeleteAction extends DetailCmdAbstractAction {
		@Override
		protected boolean perform(UserRecord firstUser) {
			if (D20LF.Dlg.showConfirmation(area, "Really delete this License?")) {
				// Sends dl with the user's ID and this license's ID.
				String command = "dl " + firstUser._userID + " " + licenseRecord._licenseID;
				processCommand(command);

				return true;
			}

			return false;
		}

		@Override
		protected String defineName() {
			return "Delete";
		}
	}

	/**
	 * Binds the generic action to this row. The blocker comes from the area, and the input is
	 * always a one-element list holding the row's user, so perform always receives userRecord.
	 */
	private abstract class DetailCmdAbstractAction extends AdminCmdAbstractAction<List<UserRecord>> {
		@Override
		protected final BlockerView defineBlocker() {
			return area.peekBlocker();
		}

		@Override
		protected final List<UserRecord> peekSwingInput() {
			return Collections.singletonList(userRecord);
		}

		@Override
		protected final void performLogic(List<UserRecord> users) {
			// A true result means a command was sent, so the user is looked up again by username
			// to rebuild the detail view.
			if (perform(users.get(0)))
				area.forceUsernameLookup(userRecord);
		}

		/**
		 * @param firstUser
		 *            the user whose license is acted on.
		 * @return whether to force lookup
		 */
		protected abstract boolean perform(UserRecord firstUser);

		protected final void processCommand(String command) {
			area.invokeAdminCommandAutoCommit(command);
		}
	}
}
