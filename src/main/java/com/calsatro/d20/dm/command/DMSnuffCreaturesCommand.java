/*
 * Implements the "snuff" command, which removes creatures named by UIN from the game and from the
 * open maps that hold them. The argument is a comma list of UINs or two-number ranges. parseTokens
 * resolves it to creatures, snuffAll removes each one and repaints once, and execute logs the
 * count. Unparseable tokens and unknown UINs are logged and skipped rather than ending the
 * command.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.map.DMMapModel;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DMSnuffCreaturesCommand implements CommandTemplate {


	private final DM dm;

	private static final String RANGE_SEPARATOR = "-";
	
	public DMSnuffCreaturesCommand( DM dm ) {
		this.dm = dm;
	}
	
	/**
	 * Splits on commas only, so spaces are not trimmed: " 7" fails Long.parseLong and is skipped.
	 * The input must not be null, because StringTokenizer rejects null.
	 */
	private ArrayList parseTokens( String input ) {
		// Repeated or overlapping entries add the same creature more than once, and the logged
		// count includes each copy.
		ArrayList list = new ArrayList();

		StringTokenizer st = new StringTokenizer( input, "," );
		while( st.hasMoreTokens() ) {
			String token = st.nextToken();

			// Any dash makes the token a range. A negative number such as "-4" therefore takes the
			// range path and is rejected there as a bad range.
			if( token.indexOf(RANGE_SEPARATOR) > -1 )
				addCreatureRange( list, token );
			else
				try {
					long uin = Long.parseLong( token );
					addCreatureByUin( list, uin );
				} catch( NumberFormatException e ) {
					String msg = "Ignoring bad token: " + token;
					LoggingManager.warn( DMSnuffCreaturesCommand.class, msg );
				}
		}

		return list;
	}

	private void addCreatureByUin( ArrayList list, long uin ) {
		CreatureInPlay cip = (CreatureInPlay) dm.accessGameNative().accessCreatureByUIN( uin );
		if( cip!=null )
			list.add( cip );
		else
			LoggingManager.warn( DMSnuffCreaturesCommand.class, "Could not find creature UIN = " + uin );
	}

	private void addCreatureRange( ArrayList list, String token ) {
		StringTokenizer st = new StringTokenizer( token, RANGE_SEPARATOR );
		try {
			// Only the first two dash-separated numbers are read, so "2-5-9" yields 2..5. A
			// missing second number throws NoSuchElementException, which is caught below along
			// with parse errors.
			long uinOne = Long.parseLong( st.nextToken() );
			long uinTwo = Long.parseLong( st.nextToken() );

			// The ends may come in either order: "7-5" visits 5, 6 and 7.
			long min = Math.min( uinOne, uinTwo );
			long max = Math.max( uinOne, uinTwo );

			for( long uin=min; uin<=max; uin++ )
				addCreatureByUin( list, uin );
		} catch( RuntimeException e ) {
			LoggingManager.warn( DMSnuffCreaturesCommand.class, "Ignoring bad range expression: " + token );
		}
	}

	private void snuffAll( ArrayList list ) {
		GameModel model = dm.accessGameNative();

		Iterator iter = list.iterator();
		while( iter.hasNext() ) {
			CreatureInPlay cip = (CreatureInPlay) iter.next();
			LoggingManager.info( DMSnuffCreaturesCommand.class, "Snuffing: " + cip );
			model.removeCreature( cip, true );
			removeFromMaps( cip );
		}

		// One repaint runs after all removals rather than one per creature.
		dm.accessMapConsoleView().accessGenericMapView().repaint();
	}

	private void removeFromMaps( CreatureInPlay cip ) {
		// Creatures in limbo are not searched for on maps. Otherwise every open map is checked, so
		// a creature is removed from each map that has it.
		if( !cip.inLimbo() ) {
			for( DMMapModel dmMapModel : dm.accessMaps().accessOpenMaps() ) {
				if( dmMapModel.hasCreature(cip) ) {
					LoggingManager.info( DMSnuffCreaturesCommand.class, "Creature found on map " + dmMapModel.getName() );
					dmMapModel.removeCreature( cip );
				}
			}
		}
	}

	public void execute( String rawArg ) {
		ArrayList list = parseTokens( rawArg );

		snuffAll( list );

		dm.addToGameLog( list.size() + " Creature(s) snuffed." );
	}


	public String getName() {
		return "snuff";
	}
}
