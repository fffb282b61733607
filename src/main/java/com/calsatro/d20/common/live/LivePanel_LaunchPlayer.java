/*
 * Connects the player side of the launch screen to a Judge server and hands that connection to the
 * PC application. preLaunch creates one transport client and bridge, kept in static fields and
 * shared by every instance. It builds a logon identity from the alias and a hashed password, opens
 * the server connection, and turns each failure into a user-visible message. launch then reads the
 * Judge's campaign through the client's stub and passes the client and bridge to the PC, so it
 * depends on preLaunch having created the client. A nested action fills the form from a launch
 * file.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.BridgeFromDM;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.commons.configuration.XMLConfiguration;

public class LivePanel_LaunchPlayer extends LivePanel_LaunchAbstract {
	/**
	 * Static, so the first launch in the process creates the client and bridge and every later
	 * launch reuses them.
	 */
	private static TransportClient transportClient = null;
	private static BridgeFromDM bridge = null;
	
	/**
	 * Set by preLaunch for peekTitleIP, so the title reads "?:0" until the first attempt.
	 */
	private String ipAddress = "?";
	private int port = 0;
	
	@Override
	protected String defineType() {
		return "Player";
	}
	
	@Override
	protected void preLaunch() throws UserVisibleException {
		// Created only once, so a later launch reuses the existing client even if an earlier
		// connection attempt failed.
		if( null == transportClient ) {
			bridge = new BridgeFromDM();
			
			transportClient = new TransportClient(
					D20.VERSION, 
					bridge, 
					DMStubOnPC.class); 

			LoggingManager.info( LivePanel_LaunchPlayer.class, "Created transport: "+transportClient );
		}
		
		String username = accessUsername();
		// The LogonID carries an MD5 digest of the password's bytes in the platform default
		// charset rather than the typed characters.
		String hashedPassword = ObjectLibrary.md5Data(
				new String( accessPassword() ).getBytes() );
		
		LogonID id = new LogonID(
				AbstractApp.getUsernameFromLicenseFile()
				,username
				,hashedPassword
				,D20.VERSION );
		
		// Stored before the port is validated, so the title and the not-found message show the
		// host the user typed even when the port check throws.
		ipAddress = accessIP();
		
		try {
			this.port = validatePort();
			
			LoggingManager.info( LivePanel_LaunchPlayer.class, "Connecting to: "+this.ipAddress+":"+this.port + " as "+username);

			transportClient.initiateServerConnection(
					id,
					this.ipAddress,
					this.port, 5000L);
		} catch (UnknownHostException x) {
			// UnknownHostException is a subclass of IOException and must be caught first;
			// otherwise the generic "not found" text would replace this hint. Focus goes back to
			// the IP field.
			stashFocusComponent( getIP() );
			
			throw new UserVisibleException("Please enter a valid IP or domain name");
		} catch( IOException e ) {
			LoggingManager.warn( LivePanel_LaunchPlayer.class, "Failed to initiateServerConnection", e );
			
			StringBuilder sb = new StringBuilder("A Judge Server was not found at ");
			sb.append(this.ipAddress).append(".  Please verify there is a Judge running at that address and their firewall and port forwarding are properly configured.");
			sb.append("\n\nPlease note that a Judge must be running to connect as a Player.  If you wish to host a game or create a Creature you must start a game as the Judge.");
			throw new UserVisibleException( sb.toString() );
		} catch( AuthenticationException e ) {
			// A rejected logon moves focus to the password field and shows the transport's own
			// message unchanged.
			stashFocusComponent( getPassword() );
			
			throw new UserVisibleException( e.getMessage() );
		} catch( Exception e ) {
			// Any other failure is logged as severe and collapsed into a single message, so the
			// user still sees one dialog.
			LoggingManager.severe( LivePanel_LaunchPlayer.class, "Unexpected exception", e );
			
			throw new UserVisibleException( ObjectLibrary.buildCollapsedExceptionMessage(e) );
		}
	}
	
	private void consumeJudgeCampaign(PC pc) throws UserVisibleException {
		// Depends on preLaunch having created transportClient; the stub is of the DMStubOnPC type
		// given to its constructor.
		DMStubOnPC stub = (DMStubOnPC) transportClient.accessStub();
		
		try {
			// Any failure of the remote campaign fetch is wrapped with its cause into one
			// user-visible error.
			pc.consumeCampaign( stub.accessCampaign() );
		}
		catch( Exception x ) {
			throw new UserVisibleException( "Failed to accessCampaign from Judge", x );
		}
	}

	@Override
	protected void launch(AbstractApp app) throws Exception {
		PC pc = (PC)app;
		
		// The campaign is loaded into the PC before the transport and bridge are handed over.
		consumeJudgeCampaign( pc );
		pc.initTransport( transportClient, bridge );
	}

	@Override
	protected LabeledPanel buildContent_LaunchOptions() {
		// Labels pair index by index with the components below. Null leaves a slot unlabeled: the
		// strut, the advanced button row, the clear panel and the launch-file button.
		JComponent[] fill = buildContent_Tints( new String[] {
				"alias", "IP address", null, null
				,"password", null
				,"port", null
			}, 20
		);

		return D20LF.Pnl.labeled(
				fill
				, new JComponent[]{
					getUsername()
					,getIP()
					,LabeledPanel.strut(4)
					,buildAdvancedButtonRow()
					,getPassword()
					,PanelFactory.newClearPanel()
					,getPort()

					,PanelFactory.newFloatingPanelH(LAF.Button.common(new OpenLaunchFileAction()))
            	}
				, 0
			);
	}

	@Override
	protected int defineFirstAdvancedRow() {
		// Counting from zero in the component list of buildContent_LaunchOptions, index 4 is the
		// password field, the first row after the advanced button row.
		return 4;
	}

	@Override
	protected boolean showIP() {
		return true;
	}
	
	@Override
	protected String getLogonPropertiesPath() {
		return "pc/";
	}

	@Override
	protected Class<? extends AbstractApp> defineTarget() {
		return PC.class;
	}
	
	@Override
	protected File getFile_LogonPropertiesFolder() {
		return new File("player");
	}
	
	@Override
	protected String peekTitleIP() {
		return this.ipAddress+":"+this.port;
	}
	
	private class OpenLaunchFileAction extends AbstractAction {
		private JComponent parent;

		private OpenLaunchFileAction() {
			super("Open Launch File...");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Fetched at click time, so the chooser and error dialogs are parented to the panel's
			// current content.
			this.parent = LivePanel_LaunchPlayer.this.accessContent();
			
			File target;
			try {
				target = FileChooserFactory.showBasicOpenChooser(
						this.parent,
						new FileFilterForExtension( "d20pro", "d20Pro Launch File" ));
			}
			catch( UserCancelledException x ) {
				// Cancelling the chooser ends the action without a message.
				return;
			}
			
			try {
				XMLConfiguration config = new XMLConfiguration( target );
				
				String alias = config.getString("alias");
				String IP = config.getString("IP");
				String password = config.getString("password");
				String port = config.getString("port");
				
				LoggingManager.info( OpenLaunchFileAction.class, "alias: "+alias );
				LoggingManager.info( OpenLaunchFileAction.class, "IP: "+IP );
				// The password is logged only as "null" or "****", never as its text.
				LoggingManager.info( OpenLaunchFileAction.class, "password: "+( null == password ? "null" : "****" ) );
				LoggingManager.info( OpenLaunchFileAction.class, "port: "+port );
				
				// All four keys are required. The first missing one is reported and the form is
				// left untouched.
				if( null == alias ) {
					D20LF.Dlg.showError(this.parent, "Launch file is missing the alias");
					return;
				}
				
				if( null == IP ) {
					D20LF.Dlg.showError(this.parent, "Launch file is missing the IP address");
					return;
				}
				
				if( null == password ) {
					D20LF.Dlg.showError(this.parent, "Launch file is missing the password");
					return;
				}
				
				if( null == port ) {
					D20LF.Dlg.showError(this.parent, "Launch file is missing the port");
					return;
				}
				
				// The argument order is alias, password, IP, port, which differs from the order
				// the keys were read; the port stays as text.
				populate(
					alias,
					password,
					IP,
					port
				);
			}
			catch( Exception x ) {
				// Unparseable XML and any failure inside populate both end in this single error
				// dialog, with the cause attached.
				D20LF.Dlg.showError(this.parent, new UserVisibleException("Unable to open launch file.", x));
			}
		}
	}
}
