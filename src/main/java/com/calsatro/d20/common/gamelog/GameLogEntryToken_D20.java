/*
 * Image token showing the d20 icon from a file with the roll text at scale 1.4, tagged with a
 * creature id and the public flag.
 */
package com.calsatro.d20.common.gamelog;

public class GameLogEntryToken_D20 extends GameLogEntryToken_ImageIconFromFile{

	private static final String ICON_PATH = "res/img/d20.png";
	/**
	 * Shared instance with empty roll text, no actor and not public.
	 */
	public static final GameLogEntryToken_D20 HIDDEN = new GameLogEntryToken_D20("", GameLogEntryToken_Abstract.NO_ACTOR, false);
	
	public GameLogEntryToken_D20(String roll, long creatureID, boolean isPublic){
		super(ICON_PATH, roll, 1.4f);
		setActorUIN(creatureID);
		setPublic(isPublic);
	}
}
