package com.calsatro.common.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Finds the Factory classes of plug-in jars: the jars in a directory, one jar file, or a jar
 * held in memory. Each jar gets a class loader of its own, and its factories are the classes it
 * names in META-INF/services/com.calsatro.common.plugin.Factory. scanForJarChanges() loads the
 * jars again when they have changed, so plug-ins can be swapped while the program runs.
 */
public class HotFactoryLocator<T> {

	private static final String SERVICE_FILE = "META-INF/services/" + Factory.class.getName();

	private final File directory;
	private final File jar;
	private final String byteKey;
	private final byte[] jarData;

	private String lastState;
	private ArrayList<Factory<T>> factories = new ArrayList<Factory<T>>();
	private List<URLClassLoader> loaders = new ArrayList<URLClassLoader>();

	/**
	 * Locates the factories of the jars in the directory.
	 */
	public HotFactoryLocator(String directory) {
		this(new File(directory), null, null, null);
	}

	/**
	 * Locates the factories of one jar file.
	 */
	public HotFactoryLocator(File jar) {
		this(null, jar, null, null);
	}

	/**
	 * Locates the factories of a jar held in memory, known by byteKey.
	 */
	public HotFactoryLocator(String byteKey, byte[] jarData) {
		this(null, null, byteKey, jarData);
	}

	private HotFactoryLocator(File directory, File jar, String byteKey, byte[] jarData) {
		this.directory = directory;
		this.jar = jar;
		this.byteKey = byteKey;
		this.jarData = jarData;
	}

	/**
	 * Loads the factories again if the jars have changed (been added, removed, replaced) since the
	 * last scan; the first scan counts as a change when there is any jar.
	 * 
	 * @return whether the factories were loaded again
	 */
	public synchronized boolean scanForJarChanges() {
		final List<File> jars = jars();
		final StringBuilder state = new StringBuilder();
		for (File file : jars) {
			state.append(file.getAbsolutePath()).append('|').append(file.lastModified()).append('|').append(file.length()).append('\n');
		}
		if (jarData != null) {
			state.append(byteKey).append('|').append(Arrays.hashCode(jarData));
		}
		final String current = state.toString();
		if (current.equals(lastState == null ? "" : lastState)) {
			lastState = current;
			return false;
		}
		lastState = current;
		final List<URLClassLoader> previous = loaders;
		loaders = new ArrayList<URLClassLoader>();
		final ArrayList<Factory<T>> loaded = new ArrayList<Factory<T>>();
		for (File file : jars) {
			loadFactories(file, loaded);
		}
		if (jarData != null) {
			try {
				final File copy = File.createTempFile("plugin" + byteKey, ".jar");
				copy.deleteOnExit();
				FileLibrary.writeDataToFile(jarData, copy);
				loadFactories(copy, loaded);
			} catch (IOException e) {
				LoggingManager.warn(HotFactoryLocator.class, "Failed to store plugin " + byteKey, e);
			}
		}
		factories = loaded;
		for (URLClassLoader old : previous) {
			try {
				old.close();
			} catch (IOException e) {
				LoggingManager.warn(HotFactoryLocator.class, "Failed to close plugin class loader", e);
			}
		}
		return true;
	}

	/**
	 * The factories found by the last scan (scanning first if there was none).
	 */
	public synchronized ArrayList<Factory<T>> getFactories() {
		if (lastState == null) {
			scanForJarChanges();
		}
		return new ArrayList<Factory<T>>(factories);
	}

	private List<File> jars() {
		final List<File> jars = new ArrayList<File>();
		if (jar != null && jar.isFile()) {
			jars.add(jar);
		}
		if (directory != null) {
			for (File file : FileLibrary.getDirectoryContent(directory, false, null)) {
				if (file.getName().toLowerCase().endsWith(".jar")) {
					jars.add(file);
				}
			}
		}
		return jars;
	}

	@SuppressWarnings("unchecked")
	private void loadFactories(File file, List<Factory<T>> loaded) {
		try {
			final List<String> classNames = readServiceFile(file);
			if (classNames.isEmpty()) {
				LoggingManager.warn(HotFactoryLocator.class, "No factories named in plugin: " + file.getAbsolutePath());
				return;
			}
			final URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() },
					HotFactoryLocator.class.getClassLoader());
			loaders.add(loader);
			for (String className : classNames) {
				try {
					final Class<?> type = Class.forName(className, true, loader);
					loaded.add((Factory<T>) type.getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					LoggingManager.warn(HotFactoryLocator.class, "Failed to create factory " + className + " of " + file.getName(), e);
				} catch (LinkageError e) {
					LoggingManager.warn(HotFactoryLocator.class, "Failed to load factory " + className + " of " + file.getName(), e);
				}
			}
		} catch (IOException e) {
			LoggingManager.warn(HotFactoryLocator.class, "Failed to read plugin: " + file.getAbsolutePath(), e);
		}
	}

	private static List<String> readServiceFile(File file) throws IOException {
		final List<String> classNames = new ArrayList<String>();
		final JarFile jarFile = new JarFile(file);
		try {
			final ZipEntry entry = jarFile.getEntry(SERVICE_FILE);
			if (entry == null) {
				return classNames;
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				final int comment = line.indexOf('#');
				line = (comment < 0 ? line : line.substring(0, comment)).trim();
				if (line.length() > 0) {
					classNames.add(line);
				}
			}
		} finally {
			jarFile.close();
		}
		return classNames;
	}
}
