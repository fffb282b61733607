/*
 * Keeps up to 1000 game log entries under increasing integer keys, notifies observers when they
 * change, and writes each added entry to a log file. addEntry runs the in-memory insert as
 * AddEntryLogic and then writes through the LogWrapper, so setupLogging must have run first.
 * Observers get Boolean.FALSE after one addition, Boolean.TRUE from refresh, and no argument from
 * clear.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.chat.LogWrapper;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.common.util.SimpleLRUCache;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Observable;

public final class GameLog extends Observable implements Serializable{
	
	/**
	 * Keys only grow; clear does not reset them, so keys are never reused.
	 */
	private int nextKey;
	private final SimpleLRUCache entries;
	/**
	 * Not serialized, so after deserialization setupLogging must run again before addEntry.
	 */
	private transient LogWrapper logWrapper;
	
	public GameLog(){
		nextKey=0;
		
		/* max 1000 entries, after that the oldest entries are
		 * discarded
		 */
		entries = new SimpleLRUCache(10,1000);
	}
	
	public void addEntry(GameLogEntry entry){
		//performed on event thread to guarantee no concurrent mods
		D20LF.swingSafe(new AddEntryLogic(entry), true);
		
		logWrapper.log(entry.toLogfileString(),true);
	}
	
	/**
	 * An exception thrown by an observer is logged here instead of escaping from AddEntryLogic.
	 */
	private void notifyChanged(Boolean refresh_param){
		setChanged();
		try{
			notifyObservers(refresh_param);
		}catch(Exception e){
			LoggingManager.severe(GameLog.class, "Failed to update", e);
		}
	}
	
	public void refresh(){
		D20LF.throwIfNotEventThread();
		setChanged();
		notifyObservers(Boolean.TRUE);
	}
	
	public Collection<GameLogEntry> accessEntries(){
		return this.entries.values();
	}
	
	public void setupLogging(AbstractApp app){
		this.logWrapper=new LogWrapper(app);
		
		final File gameLogOutputFolder = app.accessCampaign().getGameLogOutputFolder();
		this.logWrapper.init(gameLogOutputFolder, "Game");
	}
	
	/**
	 * Resets the last entry too, so getLastEntryAdded returns null until the next addition.
	 */
	public void clear(){
		D20LF.throwIfNotEventThread();
		this.entries.clear();
		lastEntry=null;
		LoggingManager.debug(GameLog.class, "Cleared log.");
		setChanged();
		notifyObservers();
	}

	private GameLogEntry lastEntry=null;
	
	private class AddEntryLogic extends SafeRunnable
	{
		private final GameLogEntry entry;
		
		private AddEntryLogic(GameLogEntry entry)
		{
			super(AddEntryLogic.class.getName());
			this.entry=entry;
		}

		@Override
		protected void safeRun() {
			// Post-increment: the first entry gets key 0 and nextKey becomes 1.
			entries.put(new Integer(nextKey++), entry);
			GameLog.this.lastEntry = entry;
			LoggingManager.debug(AddEntryLogic.class, "Added entry: "+entry+" total: "+entries.size());
			
			GameLog.this.notifyChanged(Boolean.FALSE);
		}
		
	}

	public GameLogEntry getLastEntryAdded() {
		return lastEntry;
	}
}
