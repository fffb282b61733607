/*
 * A dialog that collects FTP credentials and tests them on a background worker. It stores them in
 * the publisher model only when a test has succeeded since the last edit. A change to either field
 * clears the verified flag. Pressing OK while unverified disables OK, starts a test that clicks OK
 * again on success, and keeps the dialog open. The Test button runs the same test without the
 * automatic click.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class FTPConfigWRP extends D20OKCancelReadyPanel {

	private final ProductPublisherModel model;
	
	private final JTextField userField;
	private final JPasswordField passField;
	private final BlockerView blocker;
	
	private boolean verified;
	
	FTPConfigWRP( ProductPublisherModel model ){
		this.model = model;
		
		userField = LAF.Text.field( 10 );
		// The user name is prefilled from the model, while the password field always starts empty.
		if( model.hasFtpUser() ) userField.setText( model.getFtpUser() );
		passField = D20LF.T.pass( "", 12 );
		
		ContentChangedAdapter ccl = new ContentChangedAdapter(){
			@Override
			protected void recognizeChange() {
				verified = false;
			}
		};
		userField.getDocument().addDocumentListener( ccl );
		passField.getDocument().addDocumentListener( ccl );
		
		JComponent userPassPanel = D20LF.Pnl.labeled(new String[]{"FTP User", "FTP Pass"}, new JComponent[]{userField, passField});
		
		HTMLTooltip tt = new HTMLTooltip();
		tt.append( "Please enter the FTP credentials<br>provided by your d20Pro representative." );
		JComponent panel = LAF.Area.clear( 0, 4 );
		panel.setBorder( D20LF.Brdr.padded( 8 ) );
		panel.add( LAF.Label.common( tt.conclude() ), BorderLayout.NORTH );
		panel.add( userPassPanel, BorderLayout.CENTER );
		panel.add( LAF.Area.Floating.horizontal( LAF.Button.common( new TestFTPAction() ) ), BorderLayout.SOUTH );
		
		setLayout( new BorderLayout() );
		this.blocker = LAF.Area.blocker( panel );
		add( blocker );
		
		setInitialFocusComponent( userField );
		
		this.verified = false;
	}
	
	private String readUser() throws UserVisibleException{
		// An empty user name moves focus to the field and fails with a message, which the caller
		// shows.
		String string = userField.getText().trim();
		if( string.isEmpty() ){
			userField.requestFocus();
			throw new UserVisibleException( "Please provide the FTP user" );
		}
		return string;
	}
	
	private String readPass() throws UserVisibleException{
		// Both values are trimmed, so surrounding spaces never become part of the stored password.
		String string = new String( passField.getPassword() ).trim();
		if( string.isEmpty() ){
			passField.requestFocus();
			throw new UserVisibleException( "Please provide the FTP password" );
		}
		return string;
	}

	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		String user = readUser();
		String pass = readPass();
		
		// Only a verified pair reaches the model. The second OK, clicked after a successful test,
		// lands here.
		if( verified ){
			model.setFtpUser( user );
			model.pokeFtpPass( pass );
		}else{
			setEnabled_OK( false );
			new TestFTPLogic( user, pass, true );
			// This keeps the dialog open while the test runs.
			haltOKRecognition();
		}
	}

	@Override
	public String getTitle() {
		return "FTP Config";
	}
	
	private class TestFTPLogic extends BlockerControl{

		private final String user;
		private final String pass; 
		private final boolean clickOk;
		
		/**
		 * The constructor starts the worker thread, so creating the object runs the test.
		 */
		TestFTPLogic( String user, String pass, boolean clickOk ){
			super(TestFTPLogic.class, "Testing...", blocker);
			this.user = user;
			this.pass = pass;
			this.clickOk = clickOk;
			startThread();
		}
		
		@Override
		protected void work() {
			try{
				ProductPublisherFTPUtil.test( user, pass, blocker );
				
				// The flag is set on the worker thread, while OK is re-enabled, and clicked if
				// requested, on the Swing thread.
				verified = true;
				
				SwingUtilities.invokeLater( new Runnable(){
					@Override
					public void run() {
						setEnabled_OK( true );
						if( clickOk ) doClick_OK();
					}
				});
			}catch( final UserVisibleException uve ){
				SwingUtilities.invokeLater( new Runnable(){
					@Override
					public void run() {
						// On failure, verified stays false and OK is enabled again, so the user
						// can correct the values and retry.
						D20LF.Dlg.showError( blocker, uve );
						
						setEnabled_OK( true );
					}
				});
			}
		}
	}
	
	private class TestFTPAction extends AbstractAction{
		
		TestFTPAction(){
			super( "Test" );
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try{
				String user = readUser();
				String pass = readPass();
				
				// OK is disabled during the test so it cannot be pressed before the result
				// arrives; both outcomes re-enable it.
				setEnabled_OK( false );
				
				new TestFTPLogic( user, pass, false );
			}catch( UserVisibleException uve ){
				D20LF.Dlg.showError( blocker, uve );
			}
		}
	}
}
