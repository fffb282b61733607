package com.calsatro.d20.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.plugin.Factory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.ralvavia.plugin.Plugin;
import com.ralvavia.plugin.PluginAbout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
	@TempDir
	File temp;

	/**
	 * The plugin library's Up and Down buttons move the selected row past the row shown next to
	 * it, also when the saved order still holds a plugin whose jar was removed.
	 */
	@Test
	void upAndDownMoveRowsPastTheRowsShownAfterAPluginIsRemoved() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		PluginLifecycle lifecycle = new PluginLifecycle(dm);
		lifecycle.start();
		lifecycle.add("1", jar(First.class), null);
		lifecycle.add("2", jar(Second.class), null);
		lifecycle.add("3", jar(Third.class), null);
		// new plugins go to the top: Third, Second, First
		lifecycle.remove(List.of(lifecycle.asList().get(1)), null);
		List<InstalledPlugin> shown = lifecycle.asList();

		assertTrue(lifecycle.moveUp(Map.of(1, shown.get(1))));
		assertEquals(List.of("First", "Third"), names(lifecycle.asList()));
		assertFalse(lifecycle.moveDown(Map.of(1, shown.get(0))));
		assertEquals(List.of("First", "Third"), names(lifecycle.asList()));
	}

	private static List<String> names(List<InstalledPlugin> rows) {
		List<String> names = new ArrayList<>();
		for (InstalledPlugin row : rows)
			names.add(row.peekPlugin().aboutPlugin().getName());
		return names;
	}

	/**
	 * A plugin jar that holds only its service file: the factory it names is the test's own class,
	 * which makes one plugin of itself.
	 */
	private static byte[] jar(Class<?> factory) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("META-INF/services/" + Factory.class.getName()));
			out.write(factory.getName().getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public static class First implements Factory<Plugin<?>>, Plugin<Object> {
		public List<Plugin<?>> getPlugins() {
			return List.of(this);
		}

		public PluginAbout aboutPlugin() {
			return new PluginAbout(getClass().getSimpleName(), "1", "test");
		}
	}

	public static final class Second extends First {
	}

	public static final class Third extends First {
	}
}
