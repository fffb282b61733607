package com.calsatro.d20.common.gamelog;

import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.text.Style;

/**
 * One piece of a game log entry (text, a creature, a die, an icon). Tokens travel between the
 * apps, render themselves into the log pane and write themselves to the log file.
 */
public interface GameLogEntryToken extends Serializable {

	Dimension declareSize();

	String toLogfileString();

	void render(EnhancedGameLogPane glPane);

	Style buildStyle(EnhancedGameLogPane glPane);

	void clearStyles(EnhancedGameLogPane glPane);

	boolean hasActor();

	long getActorUIN();

	boolean isPublic();
}
