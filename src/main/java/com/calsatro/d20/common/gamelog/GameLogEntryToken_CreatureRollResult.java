/*
 * Text token showing a creature's roll total at size 1.5 in the individual-die color, tagged with
 * the creature's id and the public flag.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.creature.GenericCreatureModel;

public class GameLogEntryToken_CreatureRollResult extends GameLogEntryToken_Text{
	
	private static final float TEXT_SIZE = 1.5f;
	/**
	 * A plain text "?" shared by all callers; it carries no creature id.
	 */
	public static final GameLogEntryToken_Text HIDDEN = new GameLogEntryToken_Text("?", TEXT_SIZE, GameLogColors.INDIVIDUAL_DIE);
	
	public GameLogEntryToken_CreatureRollResult(GenericCreatureModel creature, String total, boolean isPublic){
		super(total, TEXT_SIZE, GameLogColors.INDIVIDUAL_DIE);
		setActorUIN(creature.getUIN());
		setPublic(isPublic);
	}
	
}
