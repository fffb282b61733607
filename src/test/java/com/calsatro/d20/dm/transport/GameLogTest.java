package com.calsatro.d20.dm.transport;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static com.calsatro.d20.dm.transport.GameTable.logHas;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.pc.PC;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dice rolls and game log entries between the GM's log and the players' logs.
 */
class GameLogTest {
	@TempDir
	File root;

	private GameTable table;
	private PC ann;
	private PC bob;

	@BeforeEach
	void seat() throws Exception {
		table = new GameTable(root, (host, port, id) -> {});
		ann = table.join("Ann", "pw");
		bob = table.join("Bob", "pw");
	}

	@AfterEach
	void close() {
		table.close();
	}

	@Test
	void playersRollIsLoggedByTheJudgeAndShared() throws Exception {
		int total = ann.accessStub().rollRequested(new Dice("3d6"));
		assertTrue(total >= 3 && total <= 18);
		await(() -> logHas(table.dm, "Player [Ann] rolls a 3d6 for a " + total));
		await(() -> logHas(bob, "Player [Ann] rolls a 3d6 for a " + total));
	}

	@Test
	void judgesEntriesReachThePlayers() throws Exception {
		table.dm.addToGameLog("The door creaks.");
		await(() -> logHas(ann, "The door creaks."));
		await(() -> logHas(bob, "The door creaks."));
	}

	@Test
	void playersDialogReachesTheJudge() throws Exception {
		ann.accessStub().addDialogToGameLog(GameLogTokenFactory.buildChatToAllMessage("I open it", "Ann"));
		await(() -> logHas(table.dm, "I open it"));
		await(() -> logHas(bob, "I open it"));
	}
}
