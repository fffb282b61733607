/*
 * Holds one chat participant for a tell: the client key, the display name, and three flags saying
 * whether the participant is the judge, a recipient of the current message, or its origin. Each
 * flag is written through an overloaded isX(boolean) method and read through isX(). Name checks
 * ignore case: isMatch needs the whole name to be equal, and isPartialMatch needs only a prefix.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.lorbenix.common.logging.LoggingManager;

public class PlayerInfo
{
	private ClientKey clientKey;
	private String name;
	private boolean judge = false;
	private boolean recipient = false;
	private boolean origin = false;

	public PlayerInfo()
	{
	}
	
	/**
	 * The key may be null. PlayerMessenger builds the judge entry this way, because the judge is
	 * reached without a client key.
	 */
	public PlayerInfo(ClientKey key, String value)
	{
		this();
		clientKey = key;
		name = value;
	}

	/**
	 * Returns the bare name, so it is null for an instance made with the no-argument constructor
	 * until setName is called.
	 */
	@Override
	public String toString()
	{
		return name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String s)
	{
		name = s;
	}

	public boolean isRecipient()
	{
		return recipient;
	}

	public void isRecipient(boolean r)
	{
		recipient = r;
	}

	public void isOrigin(boolean o)
	{
		origin = o;
	}

	public boolean isOrigin()
	{
		return origin;
	}

	public void setKey(ClientKey newKey)
	{
		clientKey = newKey;
	}

	public ClientKey getKey()
	{
		return clientKey;
	}

	public boolean isJudge()
	{
		return judge;
	}

	public void isJudge(boolean j)
	{
		judge = j;
	}

	/**
	 * Prefix test that ignores case. For example, "al" matches "Alice". An empty argument matches
	 * every name, because startsWith("") is true.
	 */
	public boolean isPartialMatch(String compareName)
	{
		final String targetName = compareName.toLowerCase();
		LoggingManager.debug(getClass(), "Attempting player name partial match for "+targetName+".");
		return getName().toLowerCase().startsWith(targetName);
	}

	/**
	 * Whole-name equality that ignores case. Each attempt and its outcome are logged at debug
	 * level.
	 */
	public boolean isMatch(String alias)
	{
		final String targetName = alias.toLowerCase();
		LoggingManager.debug(getClass(), "Attempting player name match for "+targetName+".");
		String me = getName().toLowerCase();
		if(me.equals(targetName))
		{
			LoggingManager.debug(getClass(), "Match found for "+targetName+".");
			return true;
		}

		LoggingManager.debug(getClass(), "Could not locate a player name match for "+targetName+".");
		return false;
	}

	/**
	 * Builds a single tab-separated line of every field. PlayerMessenger.processMessage logs it
	 * for each recipient.
	 */
	public String print()
	{
		StringBuilder sb = new StringBuilder();

		final String s = "\t";
		final String c = ":";
		sb.append("Key: ");
		sb.append(getKey()+"  ");
		sb.append("Name: ");
		sb.append(getName()+""+s+"");
		sb.append("Recipient");
		sb.append(c+" ");
		sb.append(isRecipient()+""+s+"");
		sb.append(c+"Origin");
		sb.append(c+" ");
		sb.append(isOrigin()+""+s+"");
		sb.append("Judge");
		sb.append(c+" ");
		sb.append(isJudge());		

		return sb.toString();

	}
}
