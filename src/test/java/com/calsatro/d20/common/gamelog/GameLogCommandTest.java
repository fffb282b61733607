/*
 * Starts a DM on an empty campaign folder, types slash commands into a new
 * EnhancedGameLogInputPanel, and reads the game log's last entry. /roll must report a total within
 * its dice's range, and /help must name /commands and every command the input controller defines.
 */
package com.calsatro.d20.common.gamelog;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLogCommandTest {

	@TempDir
	File temp;

	@Test
	void aRollCommandWritesItsResultToTheGameLog() throws Exception {
		String last = enter(JudgeBench.start(new File(temp, "c")), "/roll 2d6+3");
		// 2d6+3 totals from 2 + 3 = 5 up to 12 + 3 = 15.
		Matcher rolled = Pattern.compile("rolls a 2d6\\+3 for a (\\d+)").matcher(last);
		assertTrue(rolled.find(), last);
		int total = Integer.parseInt(rolled.group(1));
		assertTrue(total >= 5 && total <= 15, last);
	}

	@Test
	void helpListsEveryCommandOfTheGameLog() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		// The leading newline lets every command, the first one included, be matched as a line
		// that starts with '/'.
		String help = "\n" + enter(dm, "/help");
		assertTrue(help.contains("\n/commands - "), help);
		for (CommandTemplate command : dm.accessGameLogInputController().defineCommands())
			assertTrue(help.contains("\n/" + command.getName() + " "), command.getName());
	}

	/**
	 * Types the line into a game log input of the GM and returns the entry it adds last.
	 */
	private static String enter(DM dm, String line) throws Exception {
		EnhancedGameLogInputPanel[] input = new EnhancedGameLogInputPanel[1];
		// The panel is built on the event thread, and the one-element array carries it out of the
		// lambda.
		SwingUtilities.invokeAndWait(() -> input[0] = new EnhancedGameLogInputPanel(dm.accessGameLogInputController()));
		input[0].executeMacro(line);
		// An empty task waited for on the event thread returns only after the tasks queued before
		// it have run, so the entry the macro adds is in the log by then.
		SwingUtilities.invokeAndWait(() -> { });
		return dm.accessGameLog().getLastEntryAdded().toString();
	}
}
