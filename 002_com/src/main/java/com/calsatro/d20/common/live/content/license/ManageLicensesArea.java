/*
 * Provides the license-management tab, with a lookup row for a username or email and a content
 * panel below it. The content panel shows a placeholder, an error text, or the detail view of one
 * user. Both lookup buttons share ByAction.performLogic, which sends an admin command through the
 * marketplace stub, parses the reply with UserRecord.extractRecords and passes the records to
 * handleMatches. When several users match, a chooser dialog opens, and its pick is fed back as a
 * username lookup by filling the field and clicking the username button. The whole tab sits inside
 * one blocker view, which the actions and the detail views reuse.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AbstractManageArea;
import com.calsatro.d20.common.live.content.ManageMarketplaceWRP;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.transport.AdminTransport;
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

import org.apache.log4j.Logger;

public final class ManageLicensesArea extends AbstractManageArea {
	private static final Logger LOG = Logger.getLogger(ManageLicensesArea.class);



	public static final String TAB_NAME = "Manage Licenses";



	private final ManageMarketplaceWRP _marketplaceWRP;



	private final BlockerView _blocker;
	private final JComponent _contentPanel;



	private JTextField _usernameField;
	/**
	 * Becomes true once the "ro false" command has returned, so that command goes out at most once
	 * per instance.
	 */
	private boolean _readOnlyDisabled;
	private JButton _lookupByUsernameButton;




	public ManageLicensesArea(ManageMarketplaceWRP marketplaceWRP) {
		_marketplaceWRP = marketplaceWRP;

		_contentPanel = PanelFactory.newClearPanel();
		// Puts the placeholder label into the still-empty content panel.
		showContent(null);

		JComponent mainPanel = PanelFactory.newClearPanel(new BorderLayout(0, 10));
		{
			mainPanel.add(buildLookupPanel(), BorderLayout.NORTH);
			mainPanel.add(_contentPanel, BorderLayout.CENTER);
		}

		// The blocker wraps both the lookup row and the content panel, and it is the blocker, not
		// mainPanel, that is added to this component.
		_blocker = D20LF.Spcl.blocker(mainPanel);

		setLayout(new BorderLayout());
		add(_blocker);

		_readOnlyDisabled = false;
	}

	/**
	 * Called at the start of every lookup. If the command throws, the flag stays false and the
	 * next lookup sends it again.
	 */
	private void disableReadOnly() {
		SwingSafe.throwIfEventThread();
		if (!_readOnlyDisabled) {
			invokeAdminCommand("ro false");
			_readOnlyDisabled = true;
		}
	}

	private void showText(String text) {
		JTextArea textArea = LAF.Text.area();
		textArea.setText(text);
		showContent(LAF.Area.sPane(textArea));
	}

	/**
	 * Replaces the content panel's only child, with null meaning the placeholder. validate and
	 * repaint are needed because the children change while the panel may already be on screen.
	 */
	private void showContent(JComponent content) {
		if (null == content)
			content = LAF.Label.common("Look up a User...");

		_contentPanel.removeAll();
		_contentPanel.add(content, BorderLayout.CENTER);

		_contentPanel.validate();
		_contentPanel.repaint();
	}

	private AdminTransport stub() {
		return (AdminTransport) _marketplaceWRP.peekStub();
	}

	public BlockerView peekBlocker() {
		return _blocker;
	}

	public CmdResponse invokeAdminCommand(final String cmd) {
		LOG.debug("Invoking: " + cmd);
		AdminTransport stub = stub();
		CmdResponse rsp = stub.invokeAdminCommand(cmd);
		LOG.debug("Response: " + rsp);
		return rsp;
	}

	public CmdResponse invokeAdminCommandCont(final String cmd, CmdContinuation cont) {
		LOG.debug("Invoking: " + cmd);
		AdminTransport stub = stub();
		CmdResponse rsp = stub.invokeAdminCommandCont(cmd, cont);
		LOG.debug("Response: " + rsp);
		return rsp;
	}

	/**
	 * Sends the command, takes the continuation from its response, sets that continuation's answer
	 * to "1", and sends "1" with it. Callers therefore get no prompt to confirm.
	 */
	public void invokeAdminCommandAutoCommit(String manualCommand) {
		CmdResponse rsp = invokeAdminCommand(manualCommand);
		CmdContinuation cont = rsp.getContinuation();
		cont.setResponse("1");
		invokeAdminCommandCont("1", cont);
	}


	private JComponent buildLookupPanel() {
		_usernameField = LAF.Text.field();

		_lookupByUsernameButton = LAF.Button.common(new ByUsernameAction());

		// Pressing Enter in the field clicks the username button, so Enter always looks up by
		// username, never by email.
		_usernameField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_lookupByUsernameButton.doClick();
			}
		});

		JComponent lookupButtonPanel = Box.createHorizontalBox();
		{
			lookupButtonPanel.add(_lookupByUsernameButton);

			lookupButtonPanel.add(LAF.Button.common(new ByEmailAction()));
		}

		JComponent lookupPanel = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		{
			lookupPanel.add(LAF.Label.common("Look up:"), BorderLayout.WEST);
			lookupPanel.add(_usernameField, BorderLayout.CENTER);

			lookupPanel.add(lookupButtonPanel, BorderLayout.EAST);
		}

		return lookupPanel;
	}

	/**
	 * Exactly one record goes straight to the detail view. Any other count opens the chooser, and
	 * after OK the chosen user is looked up again by username.
	 */
	private void handleMatches(List<UserRecord> records) {
		int size = records.size();

		if (size == 1) {
			UserRecord record = records.get(0);
			showContent(new UserRecordDetailArea(this, record));
		} else {
			MultipleMatchingRecordsWRP wrp = new MultipleMatchingRecordsWRP(records);
			wrp.showDialog(_blocker);
			if (!wrp.isCancelled()) {
				try {
					forceUsernameLookup(wrp.peekSelected());
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_blocker, uve);
				}
			}
		}
	}

	/**
	 * Package-private so that the chooser flow and UserRecordDetailArea can re-run a username
	 * lookup. Clicking the button goes through the same action path as a user click.
	 */
	void forceUsernameLookup(UserRecord record) {
		_usernameField.setText(record._username);
		_lookupByUsernameButton.doClick();
	}


	abstract private class LookupCmdAbstract extends AdminCmdAbstractAction<String> {

		@Override
		protected BlockerView defineBlocker() {
			return _blocker;
		}

		@Override
		protected String peekSwingInput() {
			// Both actions use this input. For example, " ann lee " becomes "ann_lee".
			return _usernameField.getText().trim().replace(' ', '_');
		}

	}

	abstract private class ByAction extends LookupCmdAbstract {
		protected abstract String declareCommand(String input);

		@Override
		protected final void performLogic(String input) {
			// The order is fixed: send the one-time command, send the lookup, then parse. A reply
			// that matches no user or fails to parse arrives as a UserVisibleException.
			disableReadOnly();

			String cmd = declareCommand(input);
			CmdResponse rsp = invokeAdminCommand(cmd);
			String response = rsp.getResponse();
			try {
				List<UserRecord> records = UserRecord.extractRecords(response);
				LOG.debug("Records:\n" + ObjectLibrary.formatCollection(records, "\n"));

				handleMatches(records);
			} catch (UserVisibleException e) {
				String exc = e.getMessage();
				showText(exc);

				BlockerView blocker = defineBlocker();
				blocker.setComponentRequestingFocus(_usernameField);
			}
		}
	}

	private class ByUsernameAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Username";
		}

		@Override
		protected String declareCommand(String username) {
			// Puts the input after the "luu" command word. ByEmailAction differs only in using
			// "lue".
			return "luu " + username;
		}
	}

	private class ByEmailAction extends ByAction {
		@Override
		protected String defineName() {
			return "By Email";
		}

		@Override
		protected String declareCommand(String email) {
			return "lue " + email;
		}
	}


	@Override
	public void activateInitial() {
		_usernameField.requestFocus();
	}

}
