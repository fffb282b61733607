/*
 * Wraps a live server connection for a DM session, taking the user name from the DM's license
 * holder and exposing the connection's server stub as the creator, catalog and gold service
 * interfaces. A caller runs connect first, and the service accessors then cast whatever stub the
 * transport holds. Connection events go to a listener that only logs them. The trivial factory
 * gives an instance that refuses new-license purchase notifications.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveConnectionProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;

public abstract class GMLive extends LiveConnectionProvider
{
	private final DM dm;

	/**
	 * Factory for an instance whose handleNewLicensePurchased throws
	 * UnsupportedOperationException; all other behaviour is inherited unchanged.
	 */
	public static GMLive trivial(DM dm) {
		return new TrivialGMLive(dm);
	}

	public GMLive(DM dm)
	{
		this.dm = dm;
	}

	protected final DM peekDM()
	{
		return this.dm;
	}

	/**
	 * The caller supplies only the password; the user name is the DM's license holder, and
	 * assignUser must run before logon so the session is set up under that name.
	 */
	public final void connect(ProgressListener listener,String password) throws UserVisibleException, LiveConnectionException
	{
		String username=peekDM().peekLicenseHolder();
		assignUser(username);
		logon(username,password,listener);
	}

	public final void triggerHint(String name,Component c) {
		this.dm.triggerHint(name,c);
	}
	
	@Override
	protected ConnectionListener buildConnectionListener()
	{
		return new DefaultConnector();
	}

	/**
	 * Reacts to session invalidation and status changes by writing log entries only; it does not
	 * reconnect or change any state.
	 */
	public static class DefaultConnector implements ConnectionListener
	{
		protected static final String MSG_DISCONNECT="Disconnected due to inactivity.";

		public void sessionInvalidated()
		{
			LoggingManager.info(DefaultConnector.class,MSG_DISCONNECT);
		}

		public void updateConnectionStatus(boolean isConnected) {
			LoggingManager.info(DefaultConnector.class,"^%^%^% isConnected: "+isConnected+"  %^%^%^");
		}
	}
	
	/**
	 * Each of these three accessors casts the result of accessServerStub, so a stub that lacks the
	 * requested interface raises ClassCastException at the cast.
	 */
	public final DLCCreatorServices peekCreator() throws LiveConnectionException {
		return (DLCCreatorServices)accessTransport().accessServerStub();
	}

	public final CatalogServices peekCatalog() throws LiveConnectionException {
		return (CatalogServices)accessTransport().accessServerStub();
	}

	public final GoldServices peekGold() throws LiveConnectionException {
		return (GoldServices)accessTransport().accessServerStub();
	}
	
	private static final class TrivialGMLive extends GMLive {
		
		public TrivialGMLive(DM dm) {
			super(dm);
		}

		@Override
		public void handleNewLicensePurchased(LicenseDetails details) throws TransportException {
			throw new UnsupportedOperationException();
		}
		
	}

}
