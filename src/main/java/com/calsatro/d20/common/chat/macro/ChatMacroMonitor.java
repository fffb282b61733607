package com.calsatro.d20.common.chat.macro;

/**
 * Runs the text of a chat macro as if it had been typed into the game log.
 */
public interface ChatMacroMonitor {

	void executeMacro(String macro);
}
