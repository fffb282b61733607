/*
 * Quick-saves the game state and then the game log on a background blocker thread that shows
 * "Saving...". A request that comes within 500 ms of the previous accepted save is dropped, and
 * that timestamp is shared by all instances.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.logging.LoggingManager;

public class DMSaveGameAndMapsCommand implements CommandTemplate {
	private final DM dm;
	
	/**
	 * Number of milliseconds at which last save was performed.
	 */
	private static long lastSaveTime = 0;

	public DMSaveGameAndMapsCommand( DM dm ) {
		this.dm = dm;
	}
	
	public String getName() {
		return "Quick Save"; 
	}

	/**
	 * The argument is ignored, because constructing the task starts its thread.
	 */
	public void execute( String ign ) {
		new SaveTask();
	}
	
	/**
	 * Saves only when the autoSaveOnInit preference is true; otherwise it returns without doing
	 * anything.
	 */
	public static void runInline( final DM dm ) {
		if( !dm.accessPreferences().accessBoolean( "autoSaveOnInit" ) )
			return;

		new DMSaveGameAndMapsCommand( dm ).execute( null );
	}

	private class SaveTask extends BlockerControl {
		private SaveTask() {
			super( "SaveTask", "Saving...", dm.accessAppBlockerView(), false );
			setBlockDelay( 0 );
			startThread();
		}
		
		@Override
		protected void work() {
			long msNow = System.currentTimeMillis();
			
			// Example: with a save accepted at 10,000 ms, a request at 10,300 ms is dropped (300
			// is not above 500) and one at 10,501 ms is accepted. The time is recorded before
			// saving, so requests that overlap the save see it.
			if( msNow-lastSaveTime > 500L ) {
				lastSaveTime = msNow;
				MinPause pause = MinPause.blink();

				synchronized( DMSaveGameAndMapsCommand.this ) {
					LoggingManager.info( DMSaveGameAndMapsCommand.class, "Quick save game..." );
						// Game state is written before the game log, in the order the log lines
						// report.
						dm.accessGameNative().saveGame( dm.accessCampaignConcrete().getGameState() );
					LoggingManager.info( DMSaveGameAndMapsCommand.class, "Completed.  Quick save log..." );
						dm.saveGameLog();
					LoggingManager.info( DMSaveGameAndMapsCommand.class, "Completed." );
				}

				pause.conclude();
			} else {
				LoggingManager.debug( SaveTask.class, "Dropping spam" );
			}
		}
	}
}
