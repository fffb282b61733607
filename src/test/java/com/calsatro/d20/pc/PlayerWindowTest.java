/*
 * Builds the player's window through PlayerBench, which hosts a GM on loopback and joins a player
 * to it, and checks that the window and its menus work. One test opens each gump of the menu while
 * a default uncaught-exception handler collects failures from any thread. The other checks that a
 * game log tab adds its pane to the image provider's listeners and removes it when the tab closes.
 * After each test the handler is cleared, the bench is closed and every window is disposed on the
 * event thread.
 */
package com.calsatro.d20.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.dm.JudgeBench;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's window as PC builds it past the licence check, joined to a GM's window.
 */
class PlayerWindowTest {
	@TempDir
	File temp;

	private PlayerBench bench;

	/**
	 * The handler fills this list from whichever thread fails, and the first test expects it to be
	 * empty at the end.
	 */
	private final List<Throwable> uncaught = new ArrayList<>();

	@Test
	void windowBuildsAndEveryGumpAndConsoleOfTheMenuOpens() throws Throwable {
		// The handler is set before the bench is built, so faults raised while the window is built
		// are counted too.
		Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> uncaught.add(fault));
		bench = new PlayerBench(new File(temp, "c"), "Ann");
		assertTrue(bench.window().isShowing());
		assertTrue(bench.pc.accessMapView().isShowing());

		// openEachGump returns the titles of what it opened, and they are expected in this order.
		assertEquals(List.of("Core Dice", "Decision", "Game Log", "Game Tools", "Options", "Roster"), JudgeBench.openEachGump(bench.pc));
		assertEquals(List.of(), uncaught);
	}

	/**
	 * A subscription tab of the game log takes the images that arrive until it is closed.
	 */
	@Test
	void closedGameLogTabNoLongerTakesImageUpdates() throws Throwable {
		bench = new PlayerBench(new File(temp, "c"), "Ann");
		bench.window();
		PC pc = bench.pc;
		// The private listeners field is read by reflection, so the test can see registration
		// directly.
		List<?> listeners = (List<?>) JudgeBench.get(PCImageProvider.class, pc.accessImageProvider(), "listeners");
		// Spawning and closing the tab are Swing work, so both run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			EnhancedGameLogGump tab = pc.accessGameLogStorageManager().spawnAndReturnNewGump();
			assertTrue(listeners.contains(tab.accessGameLogPane()));
			tab.accessFrame().closeGroupedGump(tab);
			assertFalse(listeners.contains(tab.accessGameLogPane()));
		});
	}

	@AfterEach
	void close() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The bench stays null if its constructor threw, and then there is nothing to close.
		if (null != bench)
			bench.close();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}
}
