package com.calsatro.d20.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GM's window as DM builds it past the licence check, and the tools of its main menu.
 */
class JudgeWindowTest {
	@TempDir
	File temp;

	private final List<Throwable> uncaught = new ArrayList<>();

	@Test
	void windowBuildsAndEveryGumpAndConsoleOfTheMenuOpens() throws Throwable {
		Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> uncaught.add(fault));
		DM dm = JudgeBench.start(new File(temp, "c"));
		assertTrue(JudgeBench.window(dm).isShowing());
		assertTrue(dm.accessMapView().isShowing());

		assertEquals(List.of("Active Effects", "Core Dice", "Decision", "Downloads", "Draw Tools", "Game Log", "Game Tools", "Library", "Options",
				"Roster"), JudgeBench.openEachGump(dm));
		assertEquals(List.of(), uncaught);
	}

	/**
	 * Create in the creature library stores a new creature under a name that no creature of its
	 * module holds yet (CreateCreatureTask.findUniqueName).
	 */
	@Test
	void creatureLibraryCreateNamesEachNewCreatureApart() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		AbstractButton[] create = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			dm.demandLibraryConsole(Console_CreatureLibrary.class);
			create[0] = find(dm.accessMenu().accessLibrary().accessGumpContent(), "Create");
			create[0].doClick();
		});
		awaitCreatures(dm, 1);
		SwingUtilities.invokeAndWait(create[0]::doClick);
		awaitCreatures(dm, 2);

		List<String> names = new ArrayList<>();
		for (StoredCreatureTemplateReference creature : dm.accessStoredCreatures())
			names.add(creature.getCreatureName());
		names.sort(null);
		assertEquals(List.of("Unknown", "Unknown 1"), names);
	}

	@AfterEach
	void closeWindows() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		// a library or fog-of-war filter saves the preferences into the campaign folder 1.5 s after
		// it changes (FilterWriter's timer): let that save end before the folder is deleted
		Thread.sleep(1600);
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static void awaitCreatures(DM dm, int count) throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (dm.accessStoredCreatures().size() < count && System.currentTimeMillis() < until)
			Thread.sleep(50);
	}

	private static AbstractButton find(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isShowing())
				return (AbstractButton) child;
			AbstractButton found = child instanceof Container ? find((Container) child, text) : null;
			if (null != found)
				return found;
		}
		return null;
	}
}
