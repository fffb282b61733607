/*
 * Tracks connected players for the DM server and reacts to connection events. Two shared maps hold
 * the state: licenseHostAddresses maps each license name to the host addresses seen under it, and
 * uniqueConnections maps each full network address to its license and username.
 * authorizeLicenseName runs during authentication and reads these maps to allow one license per
 * player, except for Guest slots. clientAuthenticated then records the player in both maps, wires
 * its ChannelBox on the Swing thread, fetches its crypt packet and schedules the log, participant
 * and UI updates. clientDisconnected undoes this, and bridged must run first to load the Guest
 * slot count from the license.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.transport.ChannelBoxListener;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToNewPlayer;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.lf.SwingSafe;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.server.ConnectionListener;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.exception.InvalidStateException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class MasterConnectionListener
implements ConnectionListener
{
	private final DM dm;
	/**
	 * A synchronized map; compound steps and iteration lock the map itself, and the inner sets are
	 * synchronized sets.
	 */
	private final Map<String, Set<String>> licenseHostAddresses;

	public MasterConnectionListener(DM dm){
		this.dm = dm;
		
		licenseHostAddresses = Collections.synchronizedMap(new HashMap<String, Set<String>>());
		uniqueConnections = new ConcurrentHashMap<String, MasterConnectionListener.UniqueConnectionInfo>();
		channels = dm.accessChannels();
		busyMonitor = new NetworkBusyMonitor();
	}
	
	/**
	 * Reads EXTRA_SLOTS from the license verifier. It throws InvalidStateException if either
	 * consistency check on the truth flag fails (key length parity, then value length mod 3), if
	 * the value is null, or if the value is not an integer.
	 */
	void bridged() {
		LicenseVerifier verifier = LicenseVerifier.getInstance();
		
		// Get extra slots
		LicenseVerifier.KeyValueVerification extraSlotsVerification = verifier.verify("EXTRA_SLOTS");
		if( extraSlotsVerification.truth != (extraSlotsVerification.key.length()%2 == 0) )
			throw new InvalidStateException("Invalid license - Error reading extra slots.");
		
		verifier.verify(extraSlotsVerification);
		if( extraSlotsVerification.value == null || extraSlotsVerification.truth != (extraSlotsVerification.value.length()%3 != 0) )
			throw new InvalidStateException("Invalid license - Error reading extra slots.");
		
		String extraSlotsStr = extraSlotsVerification.value;
		try{
			this.extraSlots = Integer.parseInt(extraSlotsStr);
		}
		catch(Exception x){
			throw new InvalidStateException("Invalid license - No extra slots.");
		}
	}
	/**
	 * Zero until bridged() succeeds; the Guest license allows extraSlots + 1 host addresses.
	 */
	private int extraSlots;

	/*
	 * Return TRUE if the Judge is using this name
	 */
	public boolean isUsernameUsedByJudge(String username) {
		// Compared ignoring case, matching how DMAuthenticator treats reserved aliases.
		String dmUsername = dm.accessUsername();
		return dmUsername.equalsIgnoreCase(username);
	}

	
	/*
	 * Return TRUE if there is a Player currently connected with this name
	 */
	public boolean isUsernameKnown(String username) {
		// A linear scan ignoring case; the ConcurrentHashMap iterator may or may not see players
		// who connect during the scan.
		Iterator<UniqueConnectionInfo> iter = uniqueConnections.values().iterator();
		while(iter.hasNext()){
			UniqueConnectionInfo knownUser = iter.next();
			if(knownUser.username.equalsIgnoreCase(username))
				return true;
		}
		
		return false;
	}

	public void clientConnected(ConnectionToClient.ClientKey key){
		//Do nothing
	}
	
	/**
	 * Only logs; the client ID may be null, so placeholders stand in for the license and user
	 * names.
	 */
	public void clientFailedAuthentication(ConnectionToClient.ClientKey key, AuthenticationException x){
		if( LoggingManager.isLoggingEnabled(MasterConnectionListener.class, 30000) ){
			LogonID clientID = (LogonID) key.getClientID();
			String licenseName = (clientID == null ? "Unknown License" : clientID.getLicenseName() );
			String userName = (clientID == null ? "Unknown Username" : clientID.getUsername() );
			String senderAddress = key.getFullNetAddress();
			LoggingManager.warn(MasterConnectionListener.class, "Failed attempt to join game. User name: " + userName + ", License name: " + licenseName + ", From location: " + senderAddress, x);
		}
	}
	
	public void clientAuthenticated(final ConnectionToClient.ClientKey clientKey){
		// An authenticated key must carry its LogonID, because the license, username and player
		// name are all read from it.
		LogonID clientID = (LogonID) clientKey.getClientID();
		if( clientID == null )
			throw new IllegalStateException("ID must be specified to authenticate! "+clientKey.toString());
		
		final String licenseName = clientID.getLicenseName();
		final String userName = clientID.getUsername();
		String hostAddress = clientKey.getHostAddress();
		final String fullHostAddress = clientKey.getFullNetAddress();
		
		// Track connection
		Set<String> numberOfAddresses = null;
		// Only one thread at a time may look up and create the per-license set of addresses.
		synchronized(licenseHostAddresses){
			// The lock makes get-then-put atomic, so two logons under the same license share one
			// address set.
			numberOfAddresses = licenseHostAddresses.get(licenseName);	
			if(null == numberOfAddresses){				
				// Slot is empty - add a set object to hold the unique IP addresses
				numberOfAddresses = Collections.synchronizedSet(new HashSet<String>());
				licenseHostAddresses.put(licenseName, numberOfAddresses);
			}
		}
		// Final set of unique IP addresses (will only add when there is no other recorded entry for the IP address)
		numberOfAddresses.add(hostAddress);
		// Keyed by full network address, so the same host can hold several entries, one per
		// client.
		uniqueConnections.put(fullHostAddress, new UniqueConnectionInfo(licenseName, userName));
		
		if(LoggingManager.isLoggingEnabled(MasterConnectionListener.class, 20000)){
			LoggingManager.info(MasterConnectionListener.class, "New player joining game. User name: " + userName + ", License name: " + licenseName + ", From location: " + fullHostAddress);
		}
		
		// This string keys the crypt packet, participant activation and the per-player busy
		// indicator; clientDisconnected deactivates by the same toString().
		final String playerName = clientKey.getClientID().toString();
		
		// A one-element array lets the Swing-thread runnable hand the box back; runWait blocks
		// until it has run, so boxRef[0] is set before the fetch below.
		final ChannelBox[] boxRef = new ChannelBox[1];
		SwingSafe.runWait(new SafeRunnable("clientAuthenticated.stepOne") {
			@Override
			protected void safeRun() {
				ChannelBox box = channels.clientAuthenticated(clientKey);
				box.addChannelBoxListener(busyMonitor);
				box.addChannelBoxListener(new NetworkBusyGameLogPush(playerName));
				
				boxRef[0] = box;
			}
		});
		
		try{
			// Done on the calling thread, not on the Swing thread; a failure is only logged and
			// the logon continues.
			CryptPacket cryptPacket = boxRef[0].accessStub().fetchCryptPacket();
			dm.accessRES().putClientKey(playerName, cryptPacket);
		}catch(Exception x){
			LoggingManager.severe(MasterConnectionListener.class, "Failed to wield DecryptPacket", x);
		}
		
		// Queued after stepOne without waiting. It activates the player, logs the logon, plays
		// sound 90 and resends participants, then either broadcasts the game and map or asks the
		// DM, depending on the autoBroadcast preference.
		SwingSafe.runLater(new SafeRunnable("clientAuthenticated.stepTwo") {
			@Override
			protected void safeRun() {
				dm.accessParticipants().activatePlayer(playerName);
				
				try{
					dm.addToGameLog(GameLogTokenFactory.buildLogon(clientKey));
				}catch(Exception x){
					LoggingManager.severe(MasterConnectionListener.class, "Error notifying Game log that player has joined the game", x);
				}
				
				dm.playSoundOnGMandPCs((byte) 90);
				
				channels.sendParticipants(dm.accessParticipants().move());
	
				boolean autoShare = dm.accessPreferences().accessBoolean("autoBroadcast");
				if (autoShare)
					dm.broadcastGameAndMap();
				else
					dm.demandDecision(new DecisionVC_BroadcastToNewPlayer(dm), 1500);
	
				dm.accessMapView().repaint();
			}
		});
	}

	/**
	 * Acts only if the full address was tracked, so a client that never finished authenticating
	 * causes no cleanup.
	 */
	public void clientDisconnected(final ConnectionToClient.ClientKey clientKey){
		//De-register client addresses 
		String fullAddress = clientKey.getFullNetAddress();
		String hostName = clientKey.getHostAddress();

		UniqueConnectionInfo connInfo = uniqueConnections.remove(fullAddress);
		if(connInfo != null){
			String licenseName = connInfo.licenseName;
			String userName = connInfo.username;
			boolean canRemoveIPAddress = true;
			Set<String> otherPcConnections = uniqueConnections.keySet();
			Iterator<String> otherPcConnectionsIter = otherPcConnections.iterator();
			while(otherPcConnectionsIter.hasNext()){
				String otherPcAddress = otherPcConnectionsIter.next();
				// Any remaining full address that contains hostName as a substring keeps the host
				// in its license set, so a second client from the same machine keeps the slot.
				if(otherPcAddress.indexOf(hostName) != -1){
					canRemoveIPAddress = false;
					break;
				}
			}
			if(canRemoveIPAddress){
				// When the last address goes, the license entry is removed, and
				// authorizeLicenseName then treats that license as free.
				Set<String> numberOfAddresses = licenseHostAddresses.get(licenseName);	
				
				synchronized(licenseHostAddresses){
					numberOfAddresses.remove(hostName);
					int remainingAddresses = numberOfAddresses.size();
					if(remainingAddresses == 0){
						licenseHostAddresses.remove(licenseName);
					}
				}
			}
			
			if(LoggingManager.isLoggingEnabled(MasterConnectionListener.class, 20000)){
				LoggingManager.info(MasterConnectionListener.class, "Player leaving game. User name: " + userName + ", License name: " + licenseName + ", From location: " + fullAddress);
			}

			// Each step has its own try, so a failure in one does not skip the log entry, sound or
			// participant update that follow.
			SwingUtilities.invokeLater(new SafeRunnable("MasterConnectionListener.clientDisconnected") {
				@Override
				public void safeRun() {
					try{
						channels.clientDisconnected(clientKey);
					}catch(Exception x){
						LoggingManager.severe(MasterConnectionListener.class, "Error disconnecting client from channels", x);
					}
					
					try{
						if( clientKey.getClientID() == null ){
							LoggingManager.severe(MasterConnectionListener.class, "Unable to revokeChannel. ClientID is not specified. "+clientKey.toString());
						}else{
							dm.accessParticipants().deactivatePlayer(clientKey.getClientID().toString());
						}
					}catch(Exception x){
						LoggingManager.severe(MasterConnectionListener.class, "Error revoking chat channel", x);
					}

					try{
						dm.addToGameLog(GameLogTokenFactory.buildLogoff(clientKey));
					}catch(Exception x){
						LoggingManager.severe(MasterConnectionListener.class, "Error notifying Game chat that player has left the game", x);
					}

					dm.playSoundOnGMandPCs((byte) 91, clientKey);
					channels.sendParticipants(dm.accessParticipants().move());
				}
			});
		}
	}
	
	/**
	 * DMAuthenticator passes the client's full host address here. Any recorded address matching
	 * it, under any license and ignoring case, lets the client in at once.
	 */
	void authorizeLicenseName(String hostAddress, LogonID id) throws AuthenticationException {
		if( dm.arePlayerConnectionsPrevented() )
			throw new AuthenticationException("Your Judge is using the Guest License that does not provide network play capabilites. Please ask your Judge to start a free trial or purchase a Full license and then try again.");
		
		// Code block to allow multiple connections from Players using the same IP address (connecting from
		// the same PC, but having multiple clients running on machine
		boolean limitIP = false;
        
		// Once we find a match to our Player IP in our records, allow their connection
        synchronized(licenseHostAddresses){
        	Iterator<Set<String>> keyIterator = licenseHostAddresses.values().iterator();
        	while(keyIterator.hasNext()){
        		Set<String> IPAddresses = keyIterator.next();
    			Iterator<String> addressList = IPAddresses.iterator();
    			while(addressList.hasNext()){
    				String connectionIPAddress = addressList.next();
    				if(connectionIPAddress.equalsIgnoreCase(hostAddress)){
    					limitIP = true;
    					break;
    				}
    			}
    			if(limitIP){
    				// Player IP address already recorded and seen before - allow them to join
    				return;
    			}
    		}
        }

        // A license with no recorded set is always allowed. A Guest license is allowed while fewer
        // than extraSlots + 1 addresses are recorded: with extraSlots 2, a new host gets in when
        // 0, 1 or 2 are taken, and is refused at 3. Any other license already in use is refused.
        String licenseName = (id.getLicenseName());
        
        Set<String> foundConnections = licenseHostAddresses.get(licenseName);
        if( foundConnections != null ){
        	if( "Guest".equals(licenseName) ){
        		int takenSlots = foundConnections.size();
        		if( takenSlots < extraSlots + 1 )
        			return;
        		
        		throw new AuthenticationException("All Guest free slots are taken. Either purchase your own License, or your judge must upgrade to more available Guest slots.");
        	}
        	
        	throw new AuthenticationException("Another Player with your License is already playing. You must have a unique License to join this game.");
        }
	}
	
	private final ChannelBoxMulticaster channels;
	private final NetworkBusyMonitor busyMonitor;
	
	/**
	 * A single instance shared by every ChannelBox. busyCount changes only on the Swing thread, so
	 * it needs no lock. The first busy signal turns the main view's busy state on and the last
	 * idle signal turns it off; a count that drops below zero is logged and reset to zero.
	 */
	private class NetworkBusyMonitor implements ChannelBoxListener {

		private int busyCount = 0;
		
		public void recognizeBusy() {
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					if( busyCount == 0 )
						dm.accessMainView().assignBusy(true);
					busyCount++;
				}});
		}
		
		public void recognizeIdle() {
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					busyCount--;
					if( busyCount < 0 ){
						LoggingManager.severe(NetworkBusyMonitor.class, "Recovered from attempt to set negative reference count");
						busyCount = 0;
					}
					
					if( busyCount == 0 )
						dm.accessMainView().assignBusy(false);
				}});
		}

	}
	
	/**
	 * One instance per player, toggling that player's network-busy mark in the menu on the Swing
	 * thread.
	 */
	private class NetworkBusyGameLogPush implements ChannelBoxListener {
		private final String playerName;
		
		private NetworkBusyGameLogPush(String playerName) {
			this.playerName = playerName;
		}
		
		private void setBusy(final boolean onOff){
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					dm.accessMenu().assignNetworkBusy(
						playerName, onOff);
				}});
		}
		
		public void recognizeBusy() {
			setBusy(true);
		}
		
		public void recognizeIdle() {
			setBusy(false);
		}

	}

	private final ConcurrentHashMap<String, UniqueConnectionInfo> uniqueConnections;

	/**
	 * Holds what clientDisconnected needs to clean up the license address set and log the
	 * departure.
	 */
	private static class UniqueConnectionInfo {

		private final String licenseName;
		private final String username;

		private UniqueConnectionInfo(String licenseName, String username) {
			this.licenseName = licenseName;
			this.username = username;
		}
	}
}
