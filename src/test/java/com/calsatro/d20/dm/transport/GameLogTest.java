/*
 * Seats a GM and two players, Ann and Bob, on a loopback GameTable before each test and closes it
 * after. It then checks which game logs receive dice rolls, GM entries, dialog, broadcasts, tells
 * and discreet messages. Arrivals are polled with GameTable.await, which fails after ten seconds.
 * Each absence is checked once with logHas, after the expected arrivals.
 */
package com.calsatro.d20.dm.transport;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static com.calsatro.d20.dm.transport.GameTable.logHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.command.PCBroadcastMessageCommand;
import com.calsatro.d20.pc.command.PCSendTellCommand;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dice rolls, game log entries and chat between the GM's log and the players' logs; chat as the
 * players' game log commands send it and the GM relays it.
 */
class GameLogTest {
	/**
	 * Each test gets a new root, so campaigns do not carry over between tests.
	 */
	@TempDir
	File root;

	private GameTable table;
	private PC ann;
	private PC bob;

	@BeforeEach
	void seat() throws Exception {
		// The table is built first because players connect to the port it opens.
		table = new GameTable(root);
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
		// Three six-sided dice give 3 (all ones) to 18 (all sixes).
		assertTrue(total >= 3 && total <= 18);
		// The logged text must hold the exact total the stub returned.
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

	@Test
	void broadcastReachesJudgeAndPlayers() throws Exception {
		new PCBroadcastMessageCommand(ann).execute("hello all");
		await(() -> logHas(table.dm, "[Ann] says: hello all"));
		await(() -> logHas(bob, "[Ann] says: hello all"));
		await(() -> logHas(ann, "[Ann] says: hello all"));
	}

	@Test
	void tellReachesRecipientAndJudgeOnly() throws Exception {
		// Cid joins in this test only, as a third player who must not see the tell.
		PC cid = table.join("Cid", "pw");
		// The first word names the recipient and the rest is the message, as the expected "[Ann]
		// tells [Bob]: meet me" shows.
		new PCSendTellCommand(ann).execute("Bob meet me");
		await(() -> logHas(bob, "[Ann] tells [Bob]: meet me"));
		await(() -> logHas(table.dm, "[Ann] tells [Bob]: meet me"));
		await(() -> logHas(ann, "[Ann] tells [Bob]: meet me"));
		// Checked only after every intended recipient has the tell.
		assertFalse(logHas(cid, "meet me"));
	}

	@Test
	void discreetMessageReachesOnePlayer() throws Exception {
		table.dm.sendDiscreetMessage("Bob", "a whisper");
		await(() -> logHas(bob, "a whisper"));
		assertFalse(logHas(ann, "a whisper"));
	}
}
