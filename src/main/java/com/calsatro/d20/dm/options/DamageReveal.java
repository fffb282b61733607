/*
 * Defines the text labels for who may see damage values, plus an array that lists every label in a
 * fixed order for choosing one.
 */
package com.calsatro.d20.dm.options;

public interface DamageReveal
{
	public static final String ALL = "All";
	public static final String DEAD_OR_DYING = "Team + dead or dying";
	public static final String PLAYER_AND_TEAM = "Player owned and team";
	public static final String PLAYER = "Player owned";
	public static final String JUDGE = "Judge only";
	public static final String NONE = "None";

	/**
	 * A new label must also be added here, or it will not appear among the choices.
	 */
	public static final String[] CHOICES = new String[]
	{
		ALL,
		DEAD_OR_DYING,
		PLAYER_AND_TEAM,
		PLAYER,
		JUDGE,
		NONE
	};
}
