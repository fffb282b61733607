/*
 * Filters a game log entry per client before it is sent, replacing tokens the user should not see.
 * The token tree is walked recursively and each token kind has its own rule, while one shared
 * metadata object records whether anything was replaced and whether the entry stays visible. From
 * those two flags the entry is sent as-is, rebuilt from the filtered tokens, or dropped.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Composite;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Creature;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_CreatureRollResult;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_D20;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Dice;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class Channel_GameLog extends AbstractChannel
  {
    public Channel_GameLog(ChannelBox card)
      {
        super(card);
      }

    public void sendGameLogEntry(DM dm, final GameLogEntry gameLogEntry)
      {
        try
          {
            final String usernameFromClient=DM.resolveUsername(this._box.accessClientKey());

            final GameLogEntry entry_public=publicizeForUser(dm, gameLogEntry, usernameFromClient);
            // A null result means the entry is withheld from this client entirely.
            if(null!=entry_public)
              this._box.accessStub().sendGameLogEntry(entry_public);
          }
        catch(TransportException e)
          {
            LoggingManager.severe(Channel_GameAndMap.class,"tripped sending game log",e);
          }
      }
    
	/**
	 * Same ownership rule as in the game channel: "Publicly Owned" matches every user, and a null
	 * owner matches none.
	 */
	private static boolean isOwnedBy(CreatureInPlay cipLive, final String usernameFromClient) {
		final String creatureOwner = cipLive.getOwner();
		if("Publicly Owned".equals(creatureOwner))
			return true;
		return creatureOwner!=null&&creatureOwner.equals(usernameFromClient);
	}
    
    private static CreatureInPlay findCreature(DM dm, long uin) {
    	return (CreatureInPlay)(dm.accessGameNative().accessCreatureByUIN(uin));
    }
    
    private static boolean isVisibleTo(DM dm, CreatureInPlay cip, final String usernameFromCounterpart) {
    	if(isOwnedBy(cip, usernameFromCounterpart)) {
    		return true;
    	}
    	return cip.determineIfCreatureIsVisible(dm);
    }
    
	/**
	 * A creature the user owns or can see clears showEntry. It is still anonymized when it is
	 * neither public nor the user's and its team is unknown. A creature the user cannot see is
	 * always replaced by an anonymous token.
	 */
	private static GameLogEntryToken_Creature publicizeCreature(DM dm, GameLogEntryToken_Creature token, String usernameFromClient, PublicizeMetaData metadata) {
		CreatureInPlay cip = findCreature(dm, token.getActorUIN());
		
		if(isVisibleTo(dm, cip, usernameFromClient)) {
			metadata.showEntry=false;
			final String creatureOwner = cip.getOwner();
			if(!"Publicly Owned".equals(creatureOwner) && !usernameFromClient.equals(creatureOwner) && D20LF.Team.isUnknown(cip.getTemplate().getTeam())) {
				metadata.changed=true;
				return GameLogEntryToken_Creature.makeAnonymousCreatureToken();
			} else
				return token;
		} else {
			metadata.changed=true;
			return GameLogEntryToken_Creature.makeAnonymousCreatureToken();
		}
	}

	/**
	 * Children share the parent's metadata, so a hidden token anywhere in the tree marks the whole
	 * entry changed.
	 */
	private static GameLogEntryToken_Composite publicizeComposite(DM dm, GameLogEntryToken_Composite token, String usernameFromClient, PublicizeMetaData metadata) {
		GameLogEntryToken[] children = publicizeTokens(dm, token.getTokens(), usernameFromClient, metadata);
		return new GameLogEntryToken_Composite(children);
	}

	/**
	 * A private d20 roll is hidden and marks the entry changed but, unlike dice, leaves showEntry
	 * alone.
	 */
	private static GameLogEntryToken_D20 publicizeD20(DM dm, GameLogEntryToken_D20 token, String usernameFromClient, PublicizeMetaData metadata) {
		if(token.isPublic())
			return token;
		metadata.changed=true;
		return GameLogEntryToken_D20.HIDDEN;
	}
	
	/**
	 * A private dice token is hidden and also clears showEntry, so the entry is sent with the roll
	 * masked instead of dropped.
	 */
	private static GameLogEntryToken_Dice publicizeDice(DM dm, GameLogEntryToken_Dice token, PublicizeMetaData metadata) {
		if(token.isPublic())
			return token;
		metadata.changed=true;
		metadata.showEntry=false;
		return GameLogEntryToken_Dice.HIDDEN;
	}
	
	private static GameLogEntryToken_Text publicizeRollResult(DM dm, GameLogEntryToken_CreatureRollResult token, String usernameFromClient, PublicizeMetaData metadata) {
		if(token.isPublic())
			return token;
		metadata.changed=true;
		return GameLogEntryToken_CreatureRollResult.HIDDEN;
	}

	/**
	 * Returns a new array the same length as the input, with each token either replaced by its
	 * public form or passed through when its kind has no rule.
	 */
	private static GameLogEntryToken[] publicizeTokens(DM dm, GameLogEntryToken[] tokens_live, String usernameFromClient, PublicizeMetaData metadata) {
		final GameLogEntryToken[] tokens_public = new GameLogEntryToken[tokens_live.length];
		
		final int tokenCount = tokens_live.length;
		for(int index=0; index<tokenCount; index++) {
			GameLogEntryToken token_live = tokens_live[index];
			final GameLogEntryToken token_public;
			if(token_live instanceof GameLogEntryToken_Creature) {
				token_public = publicizeCreature(dm, (GameLogEntryToken_Creature)token_live, usernameFromClient, metadata);
			} else if(token_live instanceof GameLogEntryToken_Composite) {
				token_public = publicizeComposite(dm, (GameLogEntryToken_Composite)token_live, usernameFromClient, metadata);
			} else if(token_live instanceof GameLogEntryToken_D20) {
				token_public = publicizeD20(dm, (GameLogEntryToken_D20)token_live, usernameFromClient, metadata);
			} else if(token_live instanceof GameLogEntryToken_Dice) {
				token_public = publicizeDice(dm, (GameLogEntryToken_Dice)token_live, metadata);
			} else if(token_live instanceof GameLogEntryToken_CreatureRollResult) {
				token_public = publicizeRollResult(dm, (GameLogEntryToken_CreatureRollResult)token_live, usernameFromClient, metadata);
			} else {
				token_public = token_live;
			}
			
			tokens_public[index]=token_public;
		}

		return tokens_public;
	}

	/**
	 * Example: a visible known-team creature plus a private dice token gives changed true and
	 * showEntry false, so a rebuilt entry with hidden dice is sent. A text token plus a private
	 * d20 gives changed true and showEntry true, so null is returned. An entry with nothing
	 * replaced is returned as the original object.
	 */
	public static GameLogEntry publicizeForUser(DM dm, GameLogEntry gleLive, String usernameFromClient) {
		
		final GameLogEntryToken[] tokens_live = gleLive.getTokens();

		PublicizeMetaData metadata = new PublicizeMetaData();
		final GameLogEntryToken[] tokens_public = publicizeTokens(dm, tokens_live, usernameFromClient, metadata);
        
        // a changed entry with no visible creature and no hidden dice is dropped
        if(metadata.changed) {
        	if(metadata.showEntry) {
        		return null;
        	}
        	return new GameLogEntry(tokens_public, gleLive.getType());
        }
		return gleLive;
	}

	/**
	 * Created fresh per entry; both flags are written only by the token rules during one
	 * publicizeTokens walk.
	 */
	private static class PublicizeMetaData {
    	private boolean changed=false;
		private boolean showEntry=true;
	}
    
  }
