package com.calsatro.d20.common.gamelog;

/**
 * A die result in the log: the total of a roll, or one of its individual dice. A roll that is not
 * public is shown to the players as HIDDEN.
 */
public class GameLogEntryToken_Dice extends GameLogEntryToken_Text {

	private static final float TOTAL_SIZE = 1.5f;
	private static final float INDIVIDUAL_SIZE = 1.0f;

	public static final GameLogEntryToken_Dice HIDDEN = new GameLogEntryToken_Dice("?");

	/**
	 * @param isPublic whether the players may see the value.
	 * @param individual true for one die of a roll, false for its total.
	 */
	public GameLogEntryToken_Dice(int value, boolean isPublic, boolean individual) {
		super(Integer.toString(value), individual ? INDIVIDUAL_SIZE : TOTAL_SIZE, individual ? GameLogColors.INDIVIDUAL_DIE : GameLogColors.DIE_TOTAL);
		setActorUIN(NO_ACTOR);
		setPublic(isPublic);
	}

	private GameLogEntryToken_Dice(String hidden) {
		super(hidden, TOTAL_SIZE, GameLogColors.DIE_TOTAL);
		setActorUIN(NO_ACTOR);
	}
}
