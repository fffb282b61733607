package com.calsatro.d20.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Abstract;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.mainmenu.MainMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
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
	 * The main menu starts folded: a point just below its button lies outside the menu, so a press
	 * there reaches the tabletop, as it does once the menu has been opened and folded again.
	 */
	@Test
	void foldedMainMenuCoversOnlyItsButtonRowFromTheStart() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		boolean[] over = new boolean[2];
		SwingUtilities.invokeAndWait(() -> {
			MainMenu menu = dm.accessMenu();
			AbstractButton button = menu.accessMainButton();
			Point below = SwingUtilities.convertPoint(button, 1, button.getHeight() + 10, dm.accessMainView());
			over[0] = menu.isOverMainMenu(below);
			button.doClick();
			button.doClick();
			over[1] = menu.isOverMainMenu(below);
		});
		assertFalse(over[0], "at the start");
		assertFalse(over[1], "opened and folded");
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

	/**
	 * The items tool on the current map: a Ctrl-drag leaves a copy of the pressed item where the
	 * button is let go, and an Alt-drag destroys the items it crosses; each gesture sends the map
	 * to the players once, at the release. Letting go or dragging off the map changes nothing.
	 */
	@Test
	void itemsToolSendsCopiesAndDestructionsToThePlayersAndIgnoresTheSpaceOffTheMap() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		DMMapModel map = new DMMapModel("Vault", "Undercity", new Dimension(10, 10));
		map.addItem(new ItemInPlay(new ItemTemplate()), new Point(2, 2));
		MapInstrument_Abstract[] items = new MapInstrument_Abstract[1];
		SwingUtilities.invokeAndWait(() -> {
			dm.accessMaps().addMapToGame(map);
			dm.demandLibraryConsole(Console_ItemLibrary.class).activate();
			items[0] = dm.accessMapConsoleView().accessCurrentInstrument();
		});
		GenericMapView view = dm.accessMapView();
		Point item = center(view.getCellBounds(2, 2)), free = center(view.getCellBounds(5, 5)), off = new Point(-5000, -5000);
		long sent = broadcasts();

		SwingUtilities.invokeAndWait(() -> {
			items[0].leftPressed(mouse(view, MouseEvent.MOUSE_PRESSED, item, 0));
			items[0].leftReleased(mouse(view, MouseEvent.MOUSE_RELEASED, off, InputEvent.CTRL_DOWN_MASK));
			items[0].leftPressed(mouse(view, MouseEvent.MOUSE_PRESSED, item, 0));
			items[0].leftReleased(mouse(view, MouseEvent.MOUSE_RELEASED, free, InputEvent.CTRL_DOWN_MASK));
		});
		assertEquals(2, map.getItems().size());
		assertEquals(new Point(5, 5), map.getItems().get(1).getLocation());
		assertEquals(sent + 1, broadcasts());

		SwingUtilities.invokeAndWait(() -> {
			items[0].leftPressed(mouse(view, MouseEvent.MOUSE_PRESSED, off, 0));
			items[0].mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, off, InputEvent.ALT_DOWN_MASK));
			items[0].mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, free, InputEvent.ALT_DOWN_MASK));
			items[0].leftReleased(mouse(view, MouseEvent.MOUSE_RELEASED, free, InputEvent.ALT_DOWN_MASK));
		});
		assertEquals(1, map.getItems().size());
		assertEquals(new Point(2, 2), map.getItems().get(0).getLocation());
		assertEquals(sent + 2, broadcasts());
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

	private static MouseEvent mouse(Component view, int id, Point at, int modifiers) {
		return new MouseEvent(view, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1);
	}

	private static Point center(Rectangle cell) {
		return new Point((int) cell.getCenterX(), (int) cell.getCenterY());
	}

	/**
	 * How many times the map has been sent to the players (DMManyMapView.broadcast).
	 */
	private static long broadcasts() {
		return (Long) JudgeBench.get(DMManyMapView.class, null, "broadcastCount");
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
