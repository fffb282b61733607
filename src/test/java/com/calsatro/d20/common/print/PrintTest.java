/*
 * Prints a creature through PrintHandler on its own thread and reads the HTML page written into
 * the system temp folder. The test polls every 100 ms, up to 100 times, for a file named after the
 * creature. The page must hold the name, the ability row and no unfilled ${ placeholder.
 */
package com.calsatro.d20.common.print;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintTest {

	@TempDir
	File temp;

	@Test
	void aPrintedCreatureFillsTheShippedTemplate() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		CreatureTemplate ogre = new CreatureTemplate();
		ogre.setName("Ogre Mage");
		ogre.setHP((short) 37);
		// Ability index 0 is what the page shows under STR, as the later assert on 21 expects.
		ogre.setAbility((byte) 0, (byte) 21);

		String before = System.getProperty("java.io.tmpdir");
		File printed = null;
		// the page is written to a temp file and handed to the browser, which this machine lacks
		Thread print = new Thread(() -> PrintHandler.print(null, dm, ogre));
		print.start();
		for (int i = 0; i < 100 && printed == null; i++) {
			Thread.sleep(100);
			// The name Ogre Mage is looked for with its space turned into an underscore, as the
			// prefix Ogre_Mage_.
			File[] found = new File(before).listFiles((dir, name) -> name.startsWith("Ogre_Mage_") && name.endsWith(".html"));
			if (found != null && found.length > 0)
				printed = found[0];
		}
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		// Null here means all 100 polls, about 10 s, passed without a page appearing.
		assertNotNull(printed);
		String page = new String(Files.readAllBytes(printed.toPath()));
		// The file is deleted before the content asserts, so a failing assert still leaves no page
		// behind.
		printed.delete();
		assertTrue(page.contains("<h1>Ogre Mage</h1>"), page);
		assertTrue(page.contains("<th>STR</th><td>21</td>"), page);
		assertFalse(page.contains("${"), page);
	}
}
