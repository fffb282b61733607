/*
 * Holds one game log entry: a non-empty token array, a channel type, optional tell sender and
 * recipient, an outline color and row heights. The array, list and single-token constructors all
 * end in the array constructor, which rejects empty input and turns a null type into System. Both
 * text forms join each token's own text in order. Row heights are transient and set by callers,
 * and getHeight sums them.
 */
package com.calsatro.d20.common.gamelog;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class GameLogEntry implements Serializable{
	/**
	 * Both default to empty strings; setupTell sets them together.
	 */
	private String toPlayer = "";
	private String fromPlayer = "";
	private final GameLogEntryToken[] tokens;
	private Color outline;
	/**
	 * Transient, so null after deserialization and until setRowHeights; getHeight needs it set
	 * first.
	 */
	private transient int[] rowHeights;
	private String type = null;
	
	public static class Type{
		public static final String ROLLS = "Dice Rolls";
		public static final String ATTACKS = "Attacks";
		public static final String STORY = "Story";
		public static final String TELL = "Tells";
		public static final String SKILLS = "Skills and Abilities";
		public static final String GAME = "Game Events";
		public static final String SYSTEM = "System";
		public static final String CREATURE_CHAT = "Creature Chat";
		public static final String OOC = "OOC";
		
		public static final String[] CHANNELS = new String[] { ROLLS, ATTACKS, STORY,
			TELL, SKILLS, GAME, SYSTEM, CREATURE_CHAT, OOC };
		
		/**
		 * Matches by equals; an unknown type gives an empty string and a null type throws
		 * NullPointerException.
		 */
		public static String getDescription(String type){
			if(type.equals(ROLLS))
				return "All dice rolls made with core or custom dice.";
			if(type.equals(ATTACKS))
				return "Attacks made by creatures.";
			if(type.equals(STORY))
				return "Game story text sent by the GM.";
			if(type.equals(TELL))
				return "Player to player tells.";
			if(type.equals(SKILLS))
				return "Creature skill checks and ability uses.";
			if(type.equals(GAME))
				return "In-Game events.";
			if(type.equals(SYSTEM))
				return "Messages about the game system itself.";
			if(type.equals(CREATURE_CHAT))
				return "Creature chat, emotes, and actions.";
			if(type.equals(OOC))
				return "Out of character chat.";
			
			return "";
		}
	}
	
	public GameLogEntry(GameLogEntryToken[] tokens, String type){
		// A null array throws NullPointerException here; null elements inside are not checked.
		if(tokens.length==0)
			throw new IllegalArgumentException("tokens can't be empty");
		
		this.tokens=tokens;
		// Only the constructor falls back to System; setType stores whatever it is given, null
		// included.
		if(null==type){
			LoggingManager.warn(GameLogEntry.class, "Registering null type fallback as System");
			this.type = Type.SYSTEM;
		}else{
			this.type = type;
		}
	}
	
	public GameLogEntry(List<GameLogEntryToken>tokens, String type){
		this(toTokenArray(tokens), type);
	}

	public GameLogEntry(GameLogEntryToken token, String type){
		this(new GameLogEntryToken[]{token}, type);
	}

	/**
	 * The empty check comes first so lists and arrays fail with the same message.
	 */
	private static GameLogEntryToken[] toTokenArray(List<GameLogEntryToken>tokens){
		if(tokens.isEmpty())
			throw new IllegalArgumentException("tokens can't be empty");
		
		GameLogEntryToken[] result;
		try{
			result=tokens.toArray(new GameLogEntryToken[0]);
		}catch(ArrayStoreException ase){
			StringBuffer sb=new StringBuffer("[");
			Iterator<GameLogEntryToken> iter=tokens.iterator();
			while (iter.hasNext()) {
				GameLogEntryToken token = iter.next();
				sb.append(token.getClass().getName());
				if(iter.hasNext())
					sb.append(", ");
				else
					sb.append("]");
					
			}
			throw new IllegalArgumentException("tokens contains object of class other than GameLogEntryToken: "+sb.toString());
		}
		return result;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getToPlayer(){
		return toPlayer;
	}
	
	public void setToPlayer(String toPlayer){
		this.toPlayer = toPlayer;
	}
	
	public String getFromPlayer(){
		return fromPlayer;
	}
	
	public void setFromPlayer(String fromPlayer){
		this.fromPlayer = fromPlayer;
	}
	
	public void setupTell(String toPlayer, String fromPlayer){
		this.toPlayer = toPlayer;
		this.fromPlayer = fromPlayer;
	}
	
	/**
	 * Returns the array itself, so a caller's changes to it change this entry.
	 */
	public final GameLogEntryToken[] getTokens(){
		return tokens;
	}

	public final void setOutline(Color outline){
		this.outline = outline;
	}
	
	public final Color getOutline(){
		return this.outline;
	}

	public final void setRowHeights(int[] rowHeights){
		this.rowHeights = rowHeights;
	}
	
	public final int[] getRowHeights(){
		return rowHeights;
	}
	
	/**
	 * Sums the rows: {12, 18} gives 30 and an empty array gives 0.
	 */
	public final int getHeight(){
		int height=0;
		for(int i=0; i<rowHeights.length; i++){
			height+=rowHeights[i];
		}
		
		return height;
	}
	
	public String toLogfileString(){
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < tokens.length; i++){
			buff.append(tokens[i].toLogfileString());
		}
		return new String(buff);
	}
	
	public String toString(){
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < tokens.length; i++){
			buff.append(tokens[i].toString());
		}
		return new String(buff);
	}
}
