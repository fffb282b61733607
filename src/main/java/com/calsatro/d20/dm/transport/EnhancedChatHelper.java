/*
 * Routes chat between the judge and connected players. Messages to everyone are built as a
 * GameLogEntry, multicast through the DM's channels and added to the DM's own game log. Sound 18
 * is then played on every player and on the DM's machine. A tell is parsed by a fresh
 * PlayerMessenger in a fixed order: origin, then recipients, then processing. If either parse step
 * returns null, reportTellFailure sends an error entry back to the sender alone, through updateDM
 * when the sender is the judge and through updateClient otherwise.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;

public class EnhancedChatHelper {

	public static final String NAME_NOT_FOUND = "Can't find player. Failed to send message: ";
	public static final String NO_PLAYERS = "No players are currently logged in.";

	/**
	 * The sender's name comes from resolving BridgeFromPC.getInvokingClient(), so this belongs on
	 * the path that handles a player's request.
	 */
	public static void sendPlayerMessageToAll(String playerChatText, DM judge) throws TransportException {

		GameLogEntry entry = GameLogTokenFactory.buildChatToAllMessage(
				playerChatText, DM.resolveUsername(BridgeFromPC.getInvokingClient()));
		judge.accessChannels().messageToAll(entry);
		judge.accessGameLog().addEntry(entry);

		judge.accessChannels().playSoundOnAll((byte) 18);
		judge.accessSound().play((byte) 18); //Play sound on the DMs machine
	}

	/**
	 * Same flow as sendPlayerMessageToAll, but the entry is credited to the judge's own username.
	 */
	public static void sendDMMessageToAll(String dmChatText, DM judge) throws TransportException {

		GameLogEntry entry = GameLogTokenFactory.buildChatToAllMessage(
				dmChatText, judge.accessUsername());
		judge.accessChannels().messageToAll(entry);
		judge.accessGameLog().addEntry(entry);

		judge.accessChannels().playSoundOnAll((byte) 18);
		judge.accessSound().play((byte) 18); //Play sound on the DMs machine
	}

	/**
	 * Adds the entry to the judge's local game log only; it is not multicast to players.
	 */
	public static void updateDM(GameLogEntry updateGameLogEntry, DM judge) {
			judge.accessGameLog().addEntry(updateGameLogEntry);

			if(updateGameLogEntry.getType() != "Tells"){
				judge.accessChannels().playSoundOnAll((byte) 18);
				judge.accessSound().play((byte) 18); //Play sound on the DMs machine
			}
	}

	/**
	 * Sends the entry to one client only. Any exception from the sound step, including a null
	 * sender name, is logged rather than thrown, and by then the message has already been sent.
	 */
	public static void updateClient(GameLogEntry updateGameLogEntry,
			ConnectionToClient.ClientKey clientKey, DM judge) {
		ChannelBoxMulticaster channelBoxMulticaster = judge.accessChannels();
		channelBoxMulticaster.messageToPC(updateGameLogEntry, clientKey);
	
		try {
			if(updateGameLogEntry.getType() != "Tells" &&
					updateGameLogEntry.getFromPlayer().toLowerCase().equals("dm")){
					//Play sound on each client machine
					channelBoxMulticaster.accessChannelBox(clientKey).accessStub().playSound((byte) 18);
			}
		} catch (Exception e) {
			LoggingManager.warn(EnhancedChatHelper.class, "Could not play chat sounds", e);
		}
	}
	
	/**
	 * Each parse step returns the remaining sentence, or null on failure; after a failure the
	 * messenger's origin and error explain what went wrong.
	 */
	public static void sendTell(String hyperTextFrom, DM judge) {
		PlayerMessenger pm = new PlayerMessenger(judge);
		
		String cleanSentence = pm.parseOrigin(hyperTextFrom);
		if (cleanSentence == null) {
			reportTellFailure(pm, judge);
			return;
		}
		
		cleanSentence = pm.parseRecipients(cleanSentence);
		if (cleanSentence == null) {
			reportTellFailure(pm, judge);
			return;
		}

		pm.processMessage(cleanSentence);
	}

	/**
	 * With no known origin there is nobody to tell, so the failure is dropped; when the parser
	 * gave no text, a generic error message is used.
	 */
	private static void reportTellFailure(PlayerMessenger pm, DM judge) {
		PlayerInfo origin = pm.getOrigin();
		if(origin == null){
			//Can't Send Errors to them if we don't know who they are
			return; 
		}
		
		GameLogEntry gameLogEntry;
		String parseError = pm.getError();
		if (parseError == null) {
			gameLogEntry = GameLogTokenFactory.buildChatErrorMessage("Error occurred while attempting to send the tell.");
		}else{
			gameLogEntry = GameLogTokenFactory.buildChatErrorMessage(parseError);
		}
		
		if(origin.isJudge()){
			updateDM(gameLogEntry, judge);
		}else{
			updateClient(gameLogEntry, origin.getKey(), judge);
		}
	}

}
