/*
 * Starts a DM workbench in a temporary folder and opens the rules library at its creature class
 * template section on the Swing thread. On the JavaFX thread it then types into the library's
 * focused filter field, once while a BlockerTask bound to the library's blocker is running and
 * once after it has ended. A latch lets the test choose when the task ends. Every open window is
 * disposed in the end, whether the test passes or fails.
 */
package com.evrenix.jfx.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.Console_CreatureClassTemplateLibrary;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockerRegionTest {
	@TempDir
	File temp;

	/**
	 * In the creature class template library, the focused filter field takes no keys while a
	 * task runs, and takes them again once it has ended.
	 */
	@Test
	void theFocusedFilterTakesNoKeysWhileATaskRuns() throws Throwable {
		// Keeps the JavaFX runtime running when its last window closes, so the FX thread stays
		// usable for the steps below and for later tests.
		Platform.setImplicitExit(false);
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		try {
			// invokeAndWait returns only after the gump is shown and its section activated, so the
			// FX steps below start after that.
			SwingUtilities.invokeAndWait(() -> {
				FixedTabGump rules = dm.accessMenu().accessRulesLibrary();
				dm.accessTabletop().demandGump(rules);
				rules.activateSection(Console_CreatureClassTemplateLibrary.class);
			});
			// One-element arrays let lambdas run on the FX thread hand values back, since a lambda
			// can only capture effectively final locals.
			BlockerRegion[] blocker = new BlockerRegion[1];
			TextField[] filter = new TextField[1];
			JFXThread.runSafeWait(() -> {
				blocker[0] = dm.accessCreatureClassTemplateLibrary().getBlocker();
				// lookup returns the first node under the blocker that matches the CSS selector;
				// that node is taken to be the filter.
				filter[0] = (TextField) blocker[0].lookup(".text-field");
				filter[0].requestFocus();
			});
			CountDownLatch release = new CountDownLatch(1);
			// performTask blocks until release is counted down, so the blocker is still blocked
			// while "a" is typed.
			blocker[0].bindTo(new BlockerTask() {
				@Override
				protected void performTask() {
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
			String[] typed = new String[2];
			// typed[0] holds the field's text just after the key; it should stay empty.
			JFXThread.runSafeWait(() -> typed[0] = type(filter[0], "a"));
			release.countDown();
			// Polls until the blocker no longer reports blocked, so "b" is typed only after the
			// task has ended.
			while (blocker[0].isBlocekd())
				Thread.sleep(50);
			JFXThread.runSafeWait(() -> typed[1] = type(filter[0], "b"));
			assertEquals("", typed[0], "while the task runs");
			assertEquals("b", typed[1], "after the task");
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}

	/**
	 * Fires the key at the scene's focus owner rather than at the field itself, so the key goes
	 * wherever focus really is, as a keystroke would, and reads the field's text afterwards.
	 */
	private static String type(TextField field, String key) {
		Event.fireEvent(field.getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_TYPED, key, key, KeyCode.UNDEFINED, false, false, false, false));
		return field.getText();
	}
}
