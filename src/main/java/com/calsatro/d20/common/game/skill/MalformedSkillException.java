package com.calsatro.d20.common.game.skill;

/**
 * A skill definition that cannot be read.
 */
public class MalformedSkillException extends Exception {

	public MalformedSkillException(String message) {
		super(message);
	}
}
