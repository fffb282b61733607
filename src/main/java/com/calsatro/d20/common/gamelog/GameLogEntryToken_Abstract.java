/*
 * Base for log tokens that holds the acting creature's id and a public flag, with an empty logfile
 * text by default.
 */
package com.calsatro.d20.common.gamelog;

import java.awt.Dimension;

public abstract class GameLogEntryToken_Abstract implements GameLogEntryToken{
	/**
	 * Marks a token with no actor; an id that was never set holds 0, so hasActor is true for it.
	 */
	public static final long NO_ACTOR = -1;
	
	protected static final Dimension ICON_SIZE = new Dimension(32, 32);
	
	private long actorUIN;
	private boolean publicToken = false;
	
	public final boolean hasActor(){
		return actorUIN != NO_ACTOR;
	}
	
	public final long getActorUIN(){
		return actorUIN;
	}
	
	public final void setActorUIN(long actorUIN){
		this.actorUIN = actorUIN;
	}
	
	public String toLogfileString(){
		return "";
	}
	
	public final boolean isPublic(){
		return publicToken;
	}
	
	public final void setPublic(boolean isPublic){
		this.publicToken = isPublic;
	}
}
