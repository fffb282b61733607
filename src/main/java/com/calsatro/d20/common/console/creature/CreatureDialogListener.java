package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.gamelog.GameLogEntry;

/**
 * Told what a creature says, to put it in the game log.
 */
public interface CreatureDialogListener {

	void recognizeDialog_Speech(GameLogEntry entry);
}
