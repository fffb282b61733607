/*
 * Checks two creature library behaviours: that a plug-in jar dropped into judge/plugins is found
 * and later dropped by the library's plug-in locator, and that an overwrite which cannot be
 * written surfaces as an error. The first test reaches the console's private pluginLocator by
 * reflection and drives it with scanForJarChanges, which reports whether the jar set changed since
 * the last scan. The second test stores an Orc, turns its stored file into a directory, and runs a
 * second save on a worker thread. That save's overwrite dialog is answered from the test thread,
 * and the task must fail with a UserVisibleException.
 */
package com.calsatro.d20.dm.console.creature;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplateFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.plugin.api.CreatureImportServices;
import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.ralvavia.plugin.api.ImportMessageLog;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreatureLibraryPluginTest {

	/**
	 * Public and static so it can be created by the class name written into the jar's service
	 * file; it yields exactly one plug-in, named "Sample", that imports no creatures.
	 */
	public static class SampleFactory implements Factory<ImportCreaturePlugin> {
		public List<ImportCreaturePlugin> getPlugins() {
			return Collections.singletonList(new ImportCreaturePlugin() {
				public String getPluginName() {
					return "Sample";
				}

				public List<CreatureTemplate> importCreatures(CreatureImportServices services, ImportMessageLog feedback) {
					return Collections.emptyList();
				}

				public FileFilterForExtension getPluginFileFilter() {
					return new ImportCreaturePlugin_Native.NativeFileFilter();
				}
			});
		}
	}

	/**
	 * A fresh folder per test; JudgeBench.start is given its "c" subfolder as the DM's root.
	 */
	@TempDir
	File temp;

	@Test
	@SuppressWarnings("unchecked")
	void aPluginJarInJudgePluginsIsFoundByTheCreatureLibrary() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		// A one-element array lets the lambda on the event thread hand the built console back to
		// the test thread.
		Console_CreatureLibrary[] library = new Console_CreatureLibrary[1];
		SwingUtilities.invokeAndWait(() -> library[0] = new Console_CreatureLibrary(dm));
		// The locator is a private field read by name, so the cast is unchecked and the field name
		// must match the console's.
		HotFactoryLocator<ImportCreaturePlugin> locator = (HotFactoryLocator<ImportCreaturePlugin>) JudgeBench.get(Console_CreatureLibrary.class, library[0], "pluginLocator");

		// installing a plug-in: its jar is put in judge/plugins
		File plugins = new File("judge/plugins");
		// made is true only if this test created the folder, so the cleanup below removes only a
		// folder it made.
		boolean made = plugins.mkdirs();
		File jar = new File(plugins, "sample-import.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry follows the Java service-provider layout: META-INF/services/ plus the
			// binary name of Factory, then lines naming providers, with lines starting with #
			// ignored.
			out.putNextEntry(new ZipEntry("META-INF/services/" + Factory.class.getName()));
			out.write(("# the library's import plug-ins\n" + SampleFactory.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
		}
		try {
			// The first scan after the jar appears must report a change; the second scan below,
			// with nothing new, must report none.
			assertTrue(locator.scanForJarChanges());
			List<Factory<ImportCreaturePlugin>> factories = locator.getFactories();
			assertEquals(1, factories.size());
			assertEquals("Sample", factories.get(0).getPlugins().get(0).getPluginName());
			assertFalse(locator.scanForJarChanges());
		} finally {
			// Removing the jar in finally keeps a failed assertion from leaving it behind for
			// later runs in the same working directory.
			jar.delete();
			if (made)
				plugins.delete();
		}
		// The next scan notices the jar is gone and the locator then holds no factories.
		assertTrue(locator.scanForJarChanges());
		assertTrue(locator.getFactories().isEmpty());
	}

	/**
	 * Saving a creature under the name and module of a stored one, when the GM agrees to overwrite
	 * it: a store that cannot be written is reported, not passed off as saved.
	 */
	@Test
	void anOverwriteThatCannotBeWrittenIsReported() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		SwingUtilities.invokeAndWait(() -> dm.demandLibraryConsole(Console_CreatureLibrary.class));
		try {
			// The first add stores the Orc; the second add below differs only in its last
			// argument, and that is the call that brings up the overwrite confirmation here.
			CreateCreatureTask.addCreatures(dm, List.of(CreatureTemplateFactory.create("Orc")), false, false);
			StoredCreatureTemplateReference orc = dm.accessStoredCreatures().get(0);
			// the Orc's file can no longer be written
			File stored = new File(new File(dm.accessCampaignConcrete().getStored(), DM.StoredCategory.CREATURE), orc.accessID() + ".obj");
			// A directory at the .obj path makes writing that path fail; the && makes the
			// assertion fail if either the delete or the mkdir does not succeed.
			assertTrue(stored.delete() && stored.mkdir());

			// The save runs on its own thread because it waits on the confirmation dialog, which
			// the test thread has to find and click.
			FutureTask<Void> save = new FutureTask<>(() -> {
				CreateCreatureTask.addCreatures(dm, List.of(CreatureTemplateFactory.create("Orc")), false, true);
				return null;
			});
			new Thread(save).start();
			D20LF.Dlg.ConfirmDialog overwrite = JudgeBench.awaitShowing(D20LF.Dlg.ConfirmDialog.class);
			SwingUtilities.invokeAndWait(overwrite.getButtonYes()::doClick);
			// get rethrows whatever the task threw, wrapped in ExecutionException, so the real
			// failure is its cause.
			ExecutionException failed = assertThrows(ExecutionException.class, save::get);
			assertInstanceOf(UserVisibleException.class, failed.getCause());
		} finally {
			// Every open window is disposed so no dialog or console is left over for the next
			// test.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
		}
	}
}
