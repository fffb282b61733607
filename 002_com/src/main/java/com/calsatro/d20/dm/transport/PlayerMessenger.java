/*
 * Delivers one private tell from a sender to named players and the judge. The constructor takes a
 * snapshot of the DM's connected players as PlayerInfo entries and adds a judge entry at the end.
 * The raw text is consumed in three steps: parseOrigin strips "sender#", parseRecipients strips
 * and marks the recipients, and processMessage sends the remaining body. Each parse step returns
 * null on failure and leaves a reason in getError. The origin, recipient and judge flags set on
 * the shared entries carry state between the steps, and processMessage dereferences getOrigin()
 * directly, so parseOrigin must have succeeded first.
 */
package com.calsatro.d20.dm.transport;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class PlayerMessenger
{
	/**
	 * Source of the player list and the judge's username, and the target passed to every
	 * EnhancedChatHelper update.
	 */
	private final DM dm;
	/**
	 * Built once in the constructor. Flags set on these entries persist for the life of this
	 * messenger.
	 */
	private final ArrayList<PlayerInfo> players;
	/**
	 * Last failure text. It stays null until setError is first called.
	 */
	private String error;

	/**
	 * Names that getPlayer always resolves to the judge entry, whatever the judge's real name is.
	 */
	public static final String[] JUDGE_ALIASES = {"dm", "gm", "judge"};
	
	public PlayerMessenger(DM dm)
	{
		this.dm = dm;
		
		players = buildPlayers();
	}

	public String getError()
	{
		return error;
	}

	/**
	 * Returns the live list itself, so changes made by callers affect every later lookup.
	 */
	public ArrayList<PlayerInfo> accessPlayers()
	{
		return players;
	}

	/**
	 * Returns the first flagged entry in list order. parseOrigin can also flag a player entry as
	 * judge, and that entry comes before the judge entry added last.
	 */
	public PlayerInfo getJudge()
	{
		for(PlayerInfo pi :  players)
		{
			if(pi.isJudge())
				return pi;
		}

		setError("Judge not found.");
		return null;
	}

	/**
	 * Null until parseOrigin has flagged an entry.
	 */
	public PlayerInfo getOrigin()
	{
		for(PlayerInfo pi : players)
		{
			if(pi.isOrigin())
			{
				return pi;
			}
		}

		return null;
	}

	/**
	 * Will return null if the name does not match a player on the playerlist
	 * 
	 * @param name
	 * @return
	 */
	public ClientKey getClientKey(String name)
	{
		// Compares the whole name, ignoring case. The judge entry holds a null key, so matching
		// the judge's name also yields null.
		for(PlayerInfo pi : players)
		{
			final String player = pi.getName().toLowerCase();
			final String targetPlayer = name.toLowerCase();
			if(player.equals(targetPlayer))
			{
				return pi.getKey();
			}
		}

		return null;
	}

	/**
	 * Lookup order is judge alias, then exact name, then a unique prefix. For example, "GM" gives
	 * the judge. "bo" with Bob and Bobby present finds two partial matches, so the result is null
	 * and the error reads "Found 2 ...".
	 */
	public PlayerInfo getPlayer(String name)
	{		
		for(String alias : JUDGE_ALIASES)
		{
			if(alias.toLowerCase().equals(name.toLowerCase()))
			{
				//player name is a judge alias
				return getJudge();
			}
		}

		for(PlayerInfo pi : players)
		{
			if(pi.isMatch(name))
			{
				//player info name matches target name
				return pi;
			}
		}

		//could not locate an exact match, so try partial
		PlayerInfo pi = findPartialMatch(name);
		if(pi != null)
		{
			return pi;
		}

		return null;
	}

	/**
	 * Each recipient name gets ", " appended, then the text is cut at the last comma, so "Ann,
	 * Bob, " becomes "Ann, Bob". With no recipients, lastIndexOf returns -1 and the empty string
	 * comes back unchanged.
	 */
	public String printRecipients()
	{
		String s = "";
		for(PlayerInfo pi : players)
		{
			if(pi.isRecipient())
			{
				s += pi.getName()+", ";
			}
		}

		//remove the dangling comma
		int index = s.lastIndexOf(",");
		if(index > 0)
			s = s.substring(0, index).trim();

		return s;
	}

	public int getRecipientCount()
	{
		int i = 0;
		for(PlayerInfo pi : players)
		{
			if(pi.isRecipient())
				i++;
		}

		return i;
	}

	/**
	 * For example, "Ann#Bob hi" sets Ann as origin and returns "Bob hi". A missing '#' and a
	 * leading '#' both leave the originator empty, and both fail.
	 */
	public String parseOrigin(String messageText)
	{
		final int index = messageText.indexOf("#");
		String originator = index < 0 ? "" : messageText.substring(0, index);
		if(originator.isEmpty())
		{
			setError("Improperly formated tell.  Expected # to precede sender, but it was not found.");
			return null;
		}

		LoggingManager.debug(getClass(), "Locating player info for "+originator);
		PlayerInfo pi = getPlayer(originator);
		if(pi == null)
		{
			setError("Could not find the message originator.");
			return null;
		}

		// The judge flag is only ever added, never cleared. Typing "dm" or the DM's own username
		// also flags the matched entry as judge.
		pi.isJudge(pi.isJudge() || isJudgeAlias(originator));

		// Replaces the entry's name with the text as typed, which can be just a prefix. Later
		// output shows that spelling.
		pi.setName(originator);
		pi.isOrigin(true);

		// The judge keeps its null key and is reached through updateDM. A player's key is looked
		// up again under the name just set.
		if(!pi.isJudge()) 
			pi.setKey(getClientKey(originator));

		return messageText.substring(index+1);
	}

	/**
	 * A leading double quote selects the comma-separated list form; anything else is read as a
	 * single name.
	 */
	public String parseRecipients(String messageText)
	{
		String working = messageText.trim();
		if(working.startsWith("\""))
		{
			return parseRecipientList(working);
		}
		else
		{
			return parseRecipient(working);
		}
	}

	private String parseRecipient(String messageText)
	{
		LoggingManager.debug(getClass(), "Processing message recipient.");

		// Splits on single spaces. For example, "Bob hi there" marks Bob and returns "hi there".
		// An empty first token passes the name check because the pattern allows zero characters.
		String[] temp = messageText.split(" ");
		String toPlayer = temp[0].trim();
		if(toPlayer == null) toPlayer = "";

		if(!allowedParticipantName(toPlayer))
		{
			setError(formatErrorMessage_ParticipantNameWithInvalidCharacters(toPlayer));
			return null;
		}

		PlayerInfo pi = getPlayer(toPlayer);
		if(pi != null)
		{
			markRecipient(pi);

			//build the remainder of the string after the recipient
			StringBuilder sb = new StringBuilder();
			for(int i=1; i < temp.length; i++)
			{
				if(i != 1)
					sb.append(' ');
				sb.append(temp[i]);
			}
			return sb.toString();
		}
		else
		{
			if(getError().isEmpty())
				setError("Could not find player matching "+toPlayer+".");

			return null;
		}		
	}

	private String parseRecipientList(String messageText)
	{
		LoggingManager.debug(getClass(), "Processing message recipients.");

		final char q = '"';
		final String quotes = new String(new char[]{q});
		// The search starts after the opening quote. Finding no closing quote returns -1, which
		// fails the check below.
		final int finalQuoteIndex = messageText.indexOf(quotes, 1);
		if(finalQuoteIndex < 1)
		{
			setError("Missing closing quotation after the player[s] name.");
			return null;
		}

		String remainder = messageText.substring(finalQuoteIndex + 1).trim();

		// For example, "\"Ann, Bob\" hi" marks Ann and Bob and returns "hi". The first unknown or
		// invalid name aborts, but names already marked stay marked.
		String[] recipients = messageText.substring(1, finalQuoteIndex).trim().split(",");
		for(int i = 0; i < recipients.length; i++)
		{
			final String displayName = recipients[i].trim();
			String toPlayer = displayName;
			if(toPlayer == null) toPlayer = "";

			if(!allowedParticipantName(toPlayer))
			{
				setError(formatErrorMessage_ParticipantNameWithInvalidCharacters(toPlayer));
				return null;
			}

			PlayerInfo pi = getPlayer(toPlayer);
			if(pi != null)
			{
				markRecipient(pi);
			}
			else
			{
				setError("Could not find player matching "+toPlayer+".");
				return null;
			}			
		}
		return remainder;		
	}

	private ArrayList<PlayerInfo> buildPlayers()
	{
		ArrayList<PlayerInfo> list = new ArrayList<PlayerInfo>();

		// Keys of the channel player map are ClientKey objects. Each display name comes from
		// DM.resolveUsername.
		ConcurrentReaderHashMap map = dm.accessChannels().accessPlayerList();
		if(map != null)
		{
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext())
			{
				final ClientKey key = (ClientKey)iter.next();
				final String playerName = DM.resolveUsername(key).toString();
				list.add(new PlayerInfo(key, playerName));
			}
		}

		//Last player should always be judge
		String judgeName = dm.accessUsername();
		// The judge entry gets no key, and it is always placed after every connected player.
		PlayerInfo pi = new PlayerInfo(null, judgeName);
		pi.isJudge(true);
		list.add(pi);

		return list;
	}

	/**
	 * Every error is also written to the debug log.
	 */
	private void setError(String s)
	{
		error = s;
		LoggingManager.debug(getClass(), s);
	}

	private void markRecipient(PlayerInfo pi)
	{
		pi.isRecipient(true);
	}

	private boolean isJudgeAlias(String compareValue)
	{
		String judge = "judge";
		// Four slots: the three fixed aliases plus the DM's username. Each is compared ignoring
		// case.
		String[] names = new String[3 + 1];

		names[0] = judge;

		//build up judge names
		names[1] = "gm";
		names[2] = "dm";
		names[names.length - 1] = dm.accessUsername().toLowerCase();

		for(String name : names)
		{
			final String judgeName = name.toLowerCase();
			final String alias = compareValue.toLowerCase();
			if(alias.equals(judgeName))
			{
				return true;
			}
		}

		return false;
	}
	
	public void processMessage(String message)
	{
		LoggingManager.debug(EnhancedChatHelper.class, "Message originating from "+getOrigin().getName()+".");

		for(PlayerInfo pi : accessPlayers())
		{
			if(pi.isRecipient())
			{
				String toPlayer = pi.getName();
				LoggingManager.debug(EnhancedChatHelper.class, "Message sent to "+toPlayer+".");
				GameLogEntry gle = GameLogTokenFactory.buildTellPlayerMessage(message,
						getOrigin().getName(), toPlayer);

				// The judge is updated through the DM itself; any other recipient is updated
				// through its client key.
				if(pi.isJudge())
				{
					EnhancedChatHelper.updateDM(gle, dm);
				}
				else
				{
					EnhancedChatHelper.updateClient(gle, pi.getKey(), dm);	
				}

				LoggingManager.debug(EnhancedChatHelper.class, pi.print());
			}
		}

		final String allRecipients = printRecipients();

		//if the judge was not part of the recipient, update them of their message
		if(!getJudge().isRecipient())
		{
			GameLogEntry gle = GameLogTokenFactory.buildTellPlayerMessage(message, 
					getOrigin().getName(), allRecipients);
			EnhancedChatHelper.updateDM(gle, dm);
		}

		//if the origin was not the judge, update them of their message
		if(!getOrigin().isJudge())
		{
			GameLogEntry gle = GameLogTokenFactory.buildTellPlayerMessage(message, 
					getOrigin().getName(), allRecipients);
			EnhancedChatHelper.updateClient(gle, getOrigin().getKey(), dm);
		}		
	}

	private PlayerInfo findPartialMatch(String compareName)
	{	
		ArrayList<PlayerInfo> matches = new ArrayList<PlayerInfo>();
		for(PlayerInfo pi : players)
		{
			if(pi.isPartialMatch(compareName))
			{
				matches.add(pi);
			}
		}

		final int matchCount = matches.size();
		String returnMessage = "Found "+matchCount+" partial name matche[s] for "+compareName+".";
		LoggingManager.debug(EnhancedChatHelper.class, returnMessage);

		//if there is only one partial match, assume it is the desired result
		if(matchCount == 1)
			return matches.get(0);
		else
		{
			setError(returnMessage);
			return null;
		}
	}

	public static boolean allowedParticipantName(final String str)
	{
		// Allows ASCII letters, digits and underscore, with zero or more characters. For example,
		// "Ann-Marie" is rejected, and "" is accepted.
		final String regex = "([a-zA-Z0-9_])*";
		return Pattern.matches(regex, str);
	}

	public static String formatErrorMessage_ParticipantNameWithInvalidCharacters(final String err)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("The participant name ");
		sb.append(err);
		sb.append(" is not a valid name.");
		sb.append("  Only A-Z, a-z, 0-9 and _ are allowed.");
		return sb.toString();
	}
}
