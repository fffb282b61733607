package com.calsatro.d20.dm.transport;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.AuthenticationException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GM hosts a game and players join it over TCP as the launcher connects them.
 */
class JoinGameTest {
	@TempDir
	File root;

	/**
	 * DMAuthenticator refuses a wrong session password (both apps hash it alike), a reserved alias
	 * and a name in use, and admits the player who gives the password.
	 */
	@Test
	void authenticatorRefusesWrongPasswordReservedAliasAndNameInUse() throws Exception {
		GameTable table = new GameTable(root);
		try {
			table.dm.accessAuthenticator().setSessionPassword("open sesame");
			AuthenticationException wrong = assertThrows(AuthenticationException.class, () -> table.join("Ann", "guess"));
			assertEquals("Invalid session password. Contact the Judge for a valid password.", wrong.getMessage());
			AuthenticationException reserved = assertThrows(AuthenticationException.class, () -> table.join("GM", "open sesame"));
			assertEquals("Choose a different alias because 'GM' is reserved.", reserved.getMessage());
			table.join("Ann", "open sesame");
			await(() -> GameTable.logHas(table.dm, "Player [Ann] has joined the Game."));
			AuthenticationException inUse = assertThrows(AuthenticationException.class, () -> table.join("ann", "open sesame"));
			assertTrue(inUse.getMessage().startsWith("Choose a different alias because 'ann' is already in use."), inUse.getMessage());
		}
		finally {
			table.close();
		}
	}

	/**
	 * A joined player is announced in the GM's game log and both apps list the participants.
	 */
	@Test
	void joinedPlayerIsAnnouncedAndListed() throws Exception {
		GameTable table = new GameTable(root);
		try {
			PC ann = table.join("Ann", "pw");
			await(() -> GameTable.logHas(table.dm, "Player [Ann] has joined the Game."));
			await(() -> ann.accessParticipants().containsPlayer("Ann"));
			assertEquals(GameTable.JUDGE, ann.accessParticipants().getJudge().getName());
			assertFalse(table.dm.accessParticipants().accessPlayer("Ann") == null);
		}
		finally {
			table.close();
		}
	}

	/**
	 * A player who quits is announced and listed as inactive by the GM and the other players.
	 */
	@Test
	void leavingPlayerIsAnnouncedAndListedInactive() throws Exception {
		GameTable table = new GameTable(root);
		try {
			PC ann = table.join("Ann", "pw");
			PC bob = table.join("Bob", "pw");
			await(() -> bob.accessParticipants().containsPlayer("Ann"));
			table.leave(ann);
			await(() -> GameTable.logHas(table.dm, "Player [Ann] has left the Game."));
			await(() -> !table.dm.accessParticipants().accessPlayer("Ann").isActive());
			await(() -> !bob.accessParticipants().accessPlayer("Ann").isActive());
		}
		finally {
			table.close();
		}
	}
}
