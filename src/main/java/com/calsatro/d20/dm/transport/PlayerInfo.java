/*
 * A mutable record of one chat participant: the client key, a display name, and flags marking the
 * judge, a tell recipient and the tell's origin. Tell handling reads these; reportTellFailure uses
 * isJudge and getKey to pick where an error goes. Name matching ignores case, and isPartialMatch
 * is a prefix test.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;

public class PlayerInfo {
	
	private ConnectionToClient.ClientKey key;
	private String name;
	private boolean judge = false;
	private boolean recipient = false;
	private boolean origin = false;
	
	/**
	 * Leaves the name null, so the match methods throw until setName is called.
	 */
	public PlayerInfo() {}
	
	public PlayerInfo(ConnectionToClient.ClientKey key, String name){
		this.key = key;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String playersName) {
		name = playersName;
	}
	
	public boolean isRecipient() {
		return recipient;
	}
	
	/**
	 * Overloads named like getters act as setters for the boolean flags.
	 */
	public void isRecipient(boolean isRecipient) {
		recipient = isRecipient;
	}
	
	public void isOrigin(boolean isOrigin) {
		origin = isOrigin;
	}
	
	public boolean isOrigin() {
		return origin;
	}
	
	public void setKey(ConnectionToClient.ClientKey clientKey) {
		key = clientKey;
	}
	
	public ConnectionToClient.ClientKey getKey() {
		return key;
	}
	
	public boolean isJudge() {
		return judge;
	}

	public void isJudge(boolean isJudge) {
		judge = isJudge;
	}
	
	/**
	 * A prefix test ignoring case, so "gan" matches "Gandalf", and an empty string matches every
	 * name.
	 */
	public boolean isPartialMatch(String partialName) {
		String findName = partialName.toLowerCase();
		LoggingManager.debug(getClass(), "Attempting player name partial match for " + findName +".");
		if (this.getName().toLowerCase().startsWith(findName)){ //toLowerCase allows for better matching
			return true;
		}
		return false;
	}
	
	/**
	 * Whole-name equality ignoring case.
	 */
	public boolean isMatch(String fullName) {
		String findName = fullName.toLowerCase();
		LoggingManager.debug(getClass(), "Attempting player name match for " + findName +".");
		if(this.getName().toLowerCase().equals(findName)){
			LoggingManager.debug(getClass(), "Match found for " + findName +".");
			return true;
		}
		LoggingManager.debug(getClass(), "Could not locate a player name match for " + findName +".");
		return false;
	}
	
	public String print(){
		return "Key: " + this.getKey() + "  " +
				"Name: " + this.getName() + "\t" + 
				"Recipient: " + this.isRecipient() + "\t" +
				":Origin: " + this.isOrigin() + "\t" +
				"Judge: " + this.isJudge();
	}
	

}
