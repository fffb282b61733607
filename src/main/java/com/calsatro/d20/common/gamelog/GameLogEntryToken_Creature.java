package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * A creature in the log: its image, optionally with a change of hit points painted over it,
 * followed by its name.
 */
public class GameLogEntryToken_Creature extends GameLogEntryToken_ImageIcon {

	private static final String ANONYMOUS_NAME = "Someone";

	private final String name;

	public GameLogEntryToken_Creature(AbstractCreatureInPlay creature) {
		super(creature.getName(), creature.getImageID());
		this.name = creature.getName();
		setActorUIN(creature.getUIN());
	}

	public GameLogEntryToken_Creature(short imageID, String name) {
		super(name, imageID);
		this.name = name;
		setActorUIN(NO_ACTOR);
	}

	/**
	 * Stands for a creature the reader may not see: the default image and no name of its own.
	 */
	public static GameLogEntryToken_Creature makeAnonymousCreatureToken() {
		return new GameLogEntryToken_Creature((short) 0, ANONYMOUS_NAME);
	}

	/**
	 * Paints the change of hit points (positive damage, negative healing) over the image; no
	 * change (0) shows none.
	 */
	public void showHPDelta(int hpDelta) {
		if (0 != hpDelta)
			assignHPDelta(hpDelta);
	}

	public String getName() {
		return this.name;
	}

	@Override
	public void render(EnhancedGameLogPane glPane) {
		super.render(glPane);
		StyledDocument document = glPane.getDocument();
		try {
			document.insertString(document.getLength(), " " + this.name, document.getStyle(GameLogPane.STANDARD_STYLE));
		} catch (BadLocationException e) {
			LoggingManager.warn(GameLogEntryToken_Creature.class, "Couldn't insert creature name into text pane.");
		}
	}

	@Override
	public String toLogfileString() {
		return this.name;
	}
}
