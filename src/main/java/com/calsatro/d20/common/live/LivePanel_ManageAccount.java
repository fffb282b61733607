/*
 * Builds an account page with a password section and an email section, each with three labelled
 * fields and a save button that Enter also triggers. initialize loads the current email from the
 * user-home services and returns to the home panel if that fails. Each save action first validates
 * input in actionPerformed, then constructs a task whose constructor calls startThread to run its
 * logic. That logic sends the change, clears the fields on success and reports problems in
 * dialogs. refreshEmail is used both by initialize and by the email task, so the read-only field
 * shows the server's value after a change.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LivePanel_ManageAccount extends LivePanel_Abstract {
	/**
	 * All six fields are created in buildContent, so refreshEmail and the tasks assume it has
	 * already run.
	 */
	private JPasswordField currentPassword;
	private JPasswordField newPassword;
	private JPasswordField confirmPassword;
	
	private JTextField currentEmail;
	private JTextField newEmail;
	private JTextField confirmEmail;
	
	@Override
	protected JComponent buildContent() {
		currentPassword = D20LF.T.pass("", 20);
		newPassword = D20LF.T.pass("", 20);
		confirmPassword = D20LF.T.pass("", 20);
		
		currentEmail = D20LF.T.field("", 20);
		// Read-only; only refreshEmail writes this field.
		currentEmail.setEditable(false);
		newEmail = D20LF.T.field("", 20);
		confirmEmail = D20LF.T.field("", 20);
		
		String[] passwordLabels = new String[]{"current","new","confirm"};
		JComponent[] passwordFields = new JComponent[]{currentPassword,newPassword,confirmPassword};
		
		JComponent body = Box.createVerticalBox();
		
		// Both sections go through the same builder, and each labels array must line up index by
		// index with its fields array.
		JComponent passwordSection = buildCredentialsSection( "password", passwordLabels, passwordFields, new ModifyPasswordAction() );
		body.add( passwordSection );
		
		body.add( Box.createVerticalStrut(20) );
		
		JComponent emailSection = buildCredentialsSection( 
			"email address", 
			new String[]{"current","new","confirm"}, 
			new JComponent[]{currentEmail,newEmail,confirmEmail}, 
			new ModifyEmailAction() 
		);
		body.add( emailSection );
		
		JComponent center = buildContent_Center();
		center.add( body, BorderLayout.NORTH );
		
		JComponent ui = PanelFactory.newClearPanel();
		ui.add( buildContent_Title("Manage Account"), BorderLayout.NORTH );
		ui.add( center, BorderLayout.CENTER );
		ui.add( buildHomeRow(), BorderLayout.SOUTH );
		
		return ui;
	}
	
	private String requireCurrentPassword() throws UserVisibleException {
		String passwordText = new String(currentPassword.getPassword());
		// Only the minimum length is checked here. A too-short entry throws UserVisibleException,
		// with the current-password field passed along.
		LivePanel_Register.ensureMinPasswordLength( passwordText, this.currentPassword );
		return passwordText;
	}

	private JComponent buildCredentialsSection( String title, String[] labels, JComponent[] fields, Action actionToSupply ) {
		JComponent[] fill = buildContent_Tints(labels, 20);
		
		final JButton save = LAF.Button.common(actionToSupply);
		
		// pressing Enter in any of the text fields triggers the section's button
		final AbstractAction saveViaKB = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				save.doClick();
			}
		};

		// JPasswordField extends JTextField, so the password fields get the Enter listener as well
		// as the email fields.
		for( JComponent field : fields ) {
			if( field instanceof JTextField ) 
				((JTextField)field).addActionListener( saveViaKB );
		}
		
		JComponent container = PanelFactory.newClearPanel(new BorderLayout(0,2));
		container.add( buildContent_TintLabel(title, 0, 12), BorderLayout.NORTH );
		container.add( D20LF.Pnl.labeled(fill, fields, 0), BorderLayout.CENTER );
		container.add( save, BorderLayout.SOUTH );
		
		return container;
	}

	private JComponent buildHomeRow() {
		JComponent row = buildContent_South();
		
		JButton b = LAF.Button.common(new HomeAction());
		b.setFont( D20LF.F.common(20f) );
		row.add(b, BorderLayout.CENTER);
		
		return row;
	}

	@Override
	protected void initialize() {
		// If the email cannot be read, the page is left for the user home panel; refreshEmail has
		// already shown the error.
		if( ! refreshEmail() ) {
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel( wrp.panelUserHome() );
		}
	}
	
	private boolean refreshEmail() {
		LiveFrameWRP wrp = accessWRP();
		
		try {
			String email = wrp.accessUserHomeServices().getUserDetails().getEmail();
			this.currentEmail.setText( email );
			this.currentEmail.setToolTipText( email );
			return true;
		} catch (Exception x) {
			// Resetting to "?" keeps an earlier email from staying on screen after a failed read.
			this.currentEmail.setText( "?" );
			this.currentEmail.setToolTipText( "Unavailable" );
			
			D20LF.Dlg.showError( wrp, "Unable to access user details", x );
			return false;
		}
	}
	
	private class HomeAction extends AbstractAction {
		private HomeAction() {
			super("User Home");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			accessWRP().assignPanel( accessWRP().panelUserHome() );
		}
	}
	
	private class ModifyPasswordAction extends AbstractAction {
		private ModifyPasswordAction() {
			super("Change Password");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				String currentPassword = requireCurrentPassword();
				String newPassword = LivePanel_Register.accessPassword(LivePanel_ManageAccount.this.newPassword, confirmPassword);
				
				// An unchanged password is rejected before any request is sent.
				if( newPassword.equals(currentPassword) )
					throw new UserVisibleException("Please choose a new password different from your current password");
				
				// Constructing the task starts it, so no reference needs to be kept.
				new ModifyPasswordTask(currentPassword, newPassword);
			} catch (UserVisibleException x) {
				D20LF.Dlg.showError( accessWRP(), x );
			}
		}
	}
	
	private class ModifyEmailAction extends AbstractAction {
		private ModifyEmailAction() {
			super("Change Email");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				String newEmail = LivePanel_Register.accessEmail(LivePanel_ManageAccount.this.newEmail, confirmEmail);
				new ModifyEmailTask(newEmail);
			} catch (UserVisibleException x) {
				D20LF.Dlg.showError( accessWRP(), x );
			}
		}
	}
	
	private class ModifyPasswordTask extends AbstractPanelTask {
		private final String currentPassword;
		private final String newPassword;
		
		private ModifyPasswordTask(String currentPassword, String newPassword) {
			super( ModifyPasswordTask.class );
			
			this.currentPassword = currentPassword;
			this.newPassword = newPassword;
			
			startThread();
		}
		
		@Override
		protected void logic() {
			LiveFrameWRP wrp = accessWRP();
			
			String username = wrp.accessUser();
			// Both passwords are encoded together with the current username before being sent, so
			// the server never receives the typed text.
			String currentPasswordEncoded = Credentials.encodePassword(username, this.currentPassword);
			String newPasswordEncoded = Credentials.encodePassword(username, this.newPassword);
			try {
				wrp.accessUserHomeServices().changePassword( currentPasswordEncoded, newPasswordEncoded );
				
				// Fields are cleared only after changePassword returns normally, so a failed
				// attempt keeps what the user typed.
				LivePanel_ManageAccount.this.currentPassword.setText("");
				LivePanel_ManageAccount.this.newPassword.setText("");
				LivePanel_ManageAccount.this.confirmPassword.setText("");

				D20LF.Dlg.showInfo( wrp, "Your password has been successfully changed." );
			} catch ( LiveConnectionException e ) {
				// Connection loss is caught before the generic Exception branch and gets its own
				// server-unavailable dialog.
				new ServerUnavailableWRP(e).showDialog(wrp);
			} catch ( ChangePasswordException x ) {
				// When a cause exists, only its message is shown; otherwise the exception itself
				// goes into a generic dialog.
				Throwable cause = x.getCause();
				
				if( null != cause )
					D20LF.Dlg.showError( wrp, cause.getMessage() );
				else
					D20LF.Dlg.showError( wrp, "Unable to change password", x );
			} catch (Exception x) {
				D20LF.Dlg.showError( wrp, "Unable to change password", x );
			}
		}
	}
	
	private class ModifyEmailTask extends AbstractPanelTask {
		private final String email;
		
		private ModifyEmailTask(String email) {
			super( ModifyEmailTask.class );
			
			this.email = email;
			
			startThread();
		}
		
		@Override
		protected void logic() {
			LiveFrameWRP wrp = accessWRP();
			
			// The details object sent to the server is built from the new email alone.
			CalsatroUserDetails details = new CalsatroUserDetails(this.email);
			
			try {
				wrp.accessUserHomeServices().updateUserDetails(details);

				// The new-email fields are cleared and success is reported only if the re-read
				// succeeds. On failure refreshEmail shows its own error and the typed values stay.
				if( refreshEmail() ) {
					newEmail.setText("");
					confirmEmail.setText("");
					
					D20LF.Dlg.showInfo( wrp, "Your email has been successfully changed." );
				}
			} catch ( LiveConnectionException e) {
				new ServerUnavailableWRP(e).showDialog(wrp);
			} catch (Exception x) {
				D20LF.Dlg.showError( wrp, "Unable to change email", x );
			}
		}
	}
}
