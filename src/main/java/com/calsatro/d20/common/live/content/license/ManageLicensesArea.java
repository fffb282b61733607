/*
 * Admin screen for finding a user by username or email and showing the result below the lookup
 * bar. Each lookup runs as an AdminCmdAbstractAction: the field text is read on the event thread,
 * the luu or lue command runs on a worker thread behind _blocker, and the response is parsed back
 * on the event thread. One match shows a UserRecordDetailArea, and several open a selection dialog
 * whose choice is looked up again by username. A username lookup with no match falls back to
 * email, and detail areas call forceUsernameLookup to refresh after changing a license.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.TransportAwareManageArea;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class ManageLicensesArea extends TransportAwareManageArea {

	private static final Logger LOG = Logger.getLogger(ManageLicensesArea.class);

	public static final String TAB_NAME = "Manage Users";

	private JTextField lookupField;
	private JButton lookupButton;
	/**
	 * Records whether "ro false" has already been sent, so it goes out once before the first
	 * lookup rather than with each one.
	 */
	private boolean readOnlySet;

	private final JComponent contentPanel = PanelFactory.newClearPanel();

	@Override
	public void activateInitial() {
		lookupField.requestFocus();
	}

	public ManageLicensesArea(AdminManagerWRP manager) {
		super(manager);

		// Fills the content panel with the placeholder label before the lookup bar exists;
		// contentPanel is created by its field initializer, so it is ready here.
		showContent(null);

		JComponent pnlTop = PanelFactory.newClearPanel(new BorderLayout(0, 10));
		pnlTop.add(createLookupBar(), BorderLayout.NORTH);
		pnlTop.add(contentPanel, BorderLayout.CENTER);

		_blocker.setContent(pnlTop);

		readOnlySet = false;
	}

	private abstract class LookupCmdAbstract extends AdminCmdAbstractAction<String> {
		@Override
		protected BlockerView defineBlocker() {
			return _blocker;
		}

		@Override
		protected String peekSwingInput() throws UserVisibleException {
			// Spaces become underscores after trimming, so " ab cd " is sent as "ab_cd". Empty
			// text refocuses the field and throws, and the base action shows that as an error
			// dialog without starting the worker.
			final String text = lookupField.getText().trim().replace(' ', '_');
			if (text.length() < 1) {
				lookupField.requestFocus();
				throw new UserVisibleException("Please enter at least 1 character.");
			}

			return text;
		}
	}

	private abstract class ByAction extends LookupCmdAbstract {
		protected abstract String declareCommand(String input);

		@Override
		protected final void performLogic(String input) {
			// Runs on the worker thread, since ensureReadOnly refuses the event thread; the admin
			// command is invoked synchronously here.
			ensureReadOnly();

			final String responseStr = invokeAdminCommand(declareCommand(input)).getResponse();

			// Parsing and all Swing updates are handed back to the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						final List<UserRecord> records = UserRecord.extractRecords(responseStr);
						LOG.debug("Records:\n" + ObjectLibrary.formatCollection(records, "\n"));
						handleRecords(records);
					} catch (UserRecord.NoUsersMatchException e) {
						// With no match, the fallback action is started as though clicked, so it
						// reads the lookup field again and runs its own command on a new worker;
						// without a fallback the error text is shown.
						ByAction fallbackAction = fallback();
						if (null != fallbackAction) {
							fallbackAction
									.actionPerformed(new ActionEvent(ByAction.this, 0, "fallback"));
						} else {
							showError(e);
						}
					} catch (UserVisibleException e) {
						showError(e);
					}
				}
			});
		}

		/**
		 * Shows the message in the content area and gives the blocker the lookup field as the
		 * component requesting focus.
		 */
		private void showError(UserVisibleException exc) {
			showText(exc.getMessage());
			defineBlocker().setComponentRequestingFocus(lookupField);
		}

		/**
		 * No fallback by default; only the username lookup overrides this, falling back to email.
		 */
		protected ByAction fallback() {
			return null;
		}
	}

	private void ensureReadOnly() {
		SwingSafe.throwIfEventThread();

		if (!readOnlySet) {
			invokeAdminCommand("ro false");
			readOnlySet = true;
		}
	}

	private class ByUsernameAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Username";
		}

		@Override
		protected String declareCommand(String input) {
			return "luu " + input;
		}

		@Override
		protected ByAction fallback() {
			return new ByEmailAction();
		}
	}

	private class ByEmailAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Email";
		}

		@Override
		protected String declareCommand(String input) {
			return "lue " + input;
		}
	}

	private void showText(String response) {
		JTextArea txtResponse = LAF.Text.area();
		txtResponse.setText(response);
		showContent(LAF.Area.sPane(txtResponse));
	}

	private void showContent(JComponent content) {
		if (null == content)
			content = LAF.Label.common("Look up a User...");

		contentPanel.removeAll();
		contentPanel.add(content, BorderLayout.CENTER);
		contentPanel.validate();
		contentPanel.repaint();
	}

	private JComponent createLookupBar() {
		lookupField = LAF.Text.field();
		lookupButton = LAF.Button.common(new ByUsernameAction());
		// Pressing Enter in the field clicks the username button, so it runs a username lookup
		// with its email fallback.
		lookupField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				lookupButton.doClick();
			}
		});

		JComponent pnlButtons = Box.createHorizontalBox();
		pnlButtons.add(lookupButton);
		pnlButtons.add(LAF.Button.common(new ByEmailAction()));

		JComponent pnlLookup = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		pnlLookup.add(LAF.Label.common("Look up:"), BorderLayout.WEST);
		pnlLookup.add(lookupField, BorderLayout.CENTER);
		pnlLookup.add(pnlButtons, BorderLayout.EAST);
		return pnlLookup;
	}

	private void handleRecords(List<UserRecord> recordList) {
		// Exactly one record is shown in place. Any other count goes to the selection dialog, and
		// a chosen record is looked up again by its username.
		if (recordList.size() == 1) {
			showContent(new UserRecordDetailArea(this, recordList.get(0)));
		} else {
			MultipleMatchingRecordsWRP recordSelectionPane = new MultipleMatchingRecordsWRP(recordList);
			recordSelectionPane.showDialog(_blocker);

			if (!recordSelectionPane.isCancelled()) {
				try {
					forceUsernameLookup(recordSelectionPane.peekSelected());
				} catch (UserVisibleException exc) {
					D20LF.Dlg.showError(_blocker, exc);
				}
			}
		}
	}

	/**
	 * Puts the username in the field and clicks the username button, so the refresh runs through
	 * the same action, including its email fallback.
	 */
	void forceUsernameLookup(UserRecord user) {
		lookupField.setText(user._username);
		lookupButton.doClick();
	}
}
