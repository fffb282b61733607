package com.calsatro.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.lorbenix.common.logging.LoggingManager;

/**
 * Helpers for files and directories: reading and writing, copying, deleting or renaming (or
 * throwing), listing, digests, and names that are safe on every file system.
 */
public final class FileLibrary {

	/**
	 * Characters that no file name may hold on some file system; below ' ' all are illegal too.
	 */
	private static final String ILLEGAL_CHARACTERS = "\\/:*?\"<>|";

	/**
	 * Starts the escape that encodeIllegalCharacters writes: ESCAPE and two hex digits.
	 */
	private static final char ESCAPE = '%';

	private FileLibrary() {
		// NO INSTANTIATION OF CLASS
	}

	// ------------------------------------------------------------------ reading and writing

	/**
	 * The whole content of a file that fits in memory.
	 */
	public static byte[] getBytesFromSmallFile(File file) throws IOException {
		final InputStream in = new FileInputStream(file);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.max(16, file.length()));
		ObjectLibrary.pipeStreams(in, bytes, 8192, true);
		return bytes.toByteArray();
	}

	/**
	 * Writes data as the whole content of file, creating its directory if missing.
	 */
	public static void writeDataToFile(byte[] data, File file) throws IOException {
		ensurePathExists(file);
		final OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * The lines of a UTF-8 text file, trimmed, leaving out blank lines and those that start with
	 * commentChar.
	 */
	public static String[] readLinesFromFile(File file, char commentChar) throws IOException {
		final List<String> lines = new ArrayList<String>();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && line.charAt(0) != commentChar) {
					lines.add(line);
				}
			}
		} finally {
			reader.close();
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Writes the lines as the UTF-8 text of file, one a line.
	 */
	public static void writeLinesToFile(String[] lines, File file) throws IOException {
		ensurePathExists(file);
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		try {
			for (String line : lines) {
				out.println(line);
			}
		} finally {
			out.close();
		}
		if (out.checkError()) {
			throw new IOException("Failed to write " + file.getAbsolutePath());
		}
	}

	public static void writeObjectToFile(Object obj, File file) throws IOException {
		ensurePathExists(file);
		final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(obj);
		} finally {
			out.close();
		}
	}

	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Adds the properties stored in file to props; a missing file adds none, and one that can't
	 * be read is logged.
	 */
	public static void loadProperties(Properties props, File file) {
		if (!file.isFile()) {
			return;
		}
		try {
			final InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LoggingManager.warn(FileLibrary.class, "Failed to read properties: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Stores props in file, with comment (if not null) as its header.
	 */
	public static void storeProperties(Properties props, File file, String comment) throws IOException {
		ensurePathExists(file);
		final OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, comment);
		} finally {
			out.close();
		}
	}

	/**
	 * Whether the file starts as a zip archive does.
	 */
	public static boolean isFileZipped(File file) throws IOException {
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] magic = new byte[4];
			int read = 0;
			int count;
			while (read < magic.length && (count = in.read(magic, read, magic.length - read)) > 0) {
				read += count;
			}
			return read == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------ copying

	/**
	 * Copies the content of source to destination, replacing it, and creating its directory if
	 * missing.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		ensurePathExists(destination);
		ObjectLibrary.pipeStreams(new FileInputStream(source), new FileOutputStream(destination), 8192, true);
	}

	/**
	 * Copies the files of source into destination (created if missing), and with recursive set
	 * the subdirectories too.
	 */
	public static void copyDirectory(File source, File destination, boolean recursive) throws IOException {
		if (!source.isDirectory()) {
			throw new IOException("Not a directory: " + source.getAbsolutePath());
		}
		validateDirectory(destination);
		for (File child : listOrThrow(source)) {
			if (child.isDirectory()) {
				if (recursive) {
					copyDirectory(child, new File(destination, child.getName()), true);
				}
			} else {
				copyFile(child, new File(destination, child.getName()));
			}
		}
	}

	/**
	 * Writes the parts one after the other into destination, after what it holds if append is
	 * set, else in place of it.
	 */
	public static void concatFiles(File destination, File[] parts, boolean append) throws IOException {
		ensurePathExists(destination);
		final OutputStream out = new FileOutputStream(destination, append);
		try {
			for (File part : parts) {
				ObjectLibrary.pipeStreams(new FileInputStream(part), out, 8192, false);
			}
		} finally {
			out.close();
		}
	}

	// ------------------------------------------------------------------ directories

	/**
	 * Creates the directories that the file is to be in, if missing (not the file itself).
	 */
	public static void ensurePathExists(File file) throws IOException {
		final File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			validateDirectory(parent);
		}
	}

	/**
	 * Returns dir/name, or throws when its canonical path leaves dir, as a name such as "../x"
	 * does. The separator is appended before comparing, so a sibling such as "res2" is not inside
	 * "res".
	 */
	public static File resolveInside(File dir, String name) throws IOException {
		final File target = new File(dir, name);
		final String base = dir.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(base) && !targetPath.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("Entry " + name + " lies outside " + dir.getAbsolutePath());
		}
		return target;
	}

	/**
	 * Creates the directory if missing.
	 * 
	 * @throws IOException if it is not a directory afterwards
	 */
	public static void validateDirectory(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
		}
	}

	/**
	 * The files (not the directories) in dir that filter accepts (all with a null filter), with
	 * recursive set also those in its subdirectories at any depth.
	 */
	public static List<File> getDirectoryContent(File dir, boolean recursive, FilenameFilter filter) {
		final List<File> content = new ArrayList<File>();
		collectContent(dir, recursive, filter, content);
		return content;
	}

	private static void collectContent(File dir, boolean recursive, FilenameFilter filter, List<File> content) {
		final File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				if (recursive) {
					collectContent(child, true, filter, content);
				}
			} else if (filter == null || filter.accept(dir, child.getName())) {
				content.add(child);
			}
		}
	}

	/**
	 * The directories right inside dir.
	 */
	public static List<File> getDirectorySubdirectories(File dir) {
		final List<File> subdirectories = new ArrayList<File>();
		final File[] children = dir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					subdirectories.add(child);
				}
			}
		}
		return subdirectories;
	}

	private static File[] listOrThrow(File dir) throws IOException {
		final File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Unable to list directory: " + dir.getAbsolutePath());
		}
		return children;
	}

	// ------------------------------------------------------------------ deleting and renaming

	/**
	 * Deletes the file or empty directory.
	 * 
	 * @throws IOException if it was not deleted, also if it wasn't there
	 */
	public static void deleteOrThrow(File file) throws IOException {
		if (!file.delete()) {
			throw new IOException("Unable to delete: " + file.getAbsolutePath());
		}
	}

	/**
	 * Deletes the file, or the directory with all it holds.
	 * 
	 * @throws IOException naming the first thing that could not be deleted
	 */
	public static void deleteEntireTreeOrThrow(File root) throws IOException {
		if (root.isDirectory()) {
			deleteTreeContentsOrThrow(root);
		}
		deleteOrThrow(root);
	}

	/**
	 * Deletes all that the directory holds, keeping the directory.
	 */
	public static void deleteTreeContentsOrThrow(File dir) throws IOException {
		if (!dir.isDirectory()) {
			return;
		}
		for (File child : listOrThrow(dir)) {
			deleteEntireTreeOrThrow(child);
		}
	}

	/**
	 * Deletes as much of the tree as it can.
	 * 
	 * @return whether all of it is gone
	 */
	public static boolean deleteEntireTree(File root) {
		final File[] children = root.isDirectory() ? root.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteEntireTree(child);
			}
		}
		return root.delete() || !root.exists();
	}

	/**
	 * Renames (moves) from to to, replacing a file that is there.
	 * 
	 * @throws IOException if the file was not moved
	 */
	public static void renameOrThrow(File from, File to) throws IOException {
		if (!from.exists()) {
			throw new IOException("Unable to rename missing file: " + from.getAbsolutePath());
		}
		if (to.isFile() && !from.equals(to)) {
			deleteOrThrow(to);
		}
		if (!from.renameTo(to)) {
			throw new IOException("Unable to rename " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
		}
	}

	// ------------------------------------------------------------------ digests

	/**
	 * The MD5 digest of the file's content, as lower-case hex.
	 */
	public static String md5File(File file) throws IOException {
		return digestFile(file, "MD5");
	}

	/**
	 * The SHA-256 digest of the file's content, as lower-case hex.
	 */
	public static String sha256File(File file) throws IOException {
		return digestFile(file, "SHA-256");
	}

	private static String digestFile(File file, String algorithm) throws IOException {
		final MessageDigest digest = ObjectLibrary.digester(algorithm);
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return ObjectLibrary.hexEncodeBytes(digest.digest());
	}

	// ------------------------------------------------------------------ names

	/**
	 * The extension of the file's name, without the dot; "" if it has none.
	 */
	public static String getExtension(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The name without its extension (the last dot and what follows it).
	 */
	public static String snipExtension(String name) {
		final int dot = name.lastIndexOf('.');
		final int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return dot > separator ? name.substring(0, dot) : name;
	}

	/**
	 * The first character of name that a file name may not hold, or '\0' if there is none.
	 */
	public static char hasIllegalFileCharacter(String name) {
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (isIllegal(c)) {
				return c;
			}
		}
		return '\0';
	}

	/**
	 * name with every character that a file name may not hold replaced by replacement.
	 */
	public static String replaceIllegalCharacters(String name, char replacement) {
		final StringBuilder buffer = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			buffer.append(isIllegal(c) ? replacement : c);
		}
		return buffer.toString();
	}

	/**
	 * name made fit for a file name: every illegal character, and the escape '%' itself, becomes
	 * '%' and two hex digits; decodeIllegalCharacters turns it back.
	 */
	public static String encodeIllegalCharacters(String name) {
		final StringBuilder buffer = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (isIllegal(c) || c == ESCAPE) {
				buffer.append(ESCAPE).append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Undoes encodeIllegalCharacters; a '%' not followed by two hex digits stays as it is.
	 */
	public static String decodeIllegalCharacters(String name) {
		final StringBuilder buffer = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (c == ESCAPE && i + 2 < name.length() && Character.digit(name.charAt(i + 1), 16) >= 0
					&& Character.digit(name.charAt(i + 2), 16) >= 0) {
				buffer.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private static boolean isIllegal(char c) {
		return c < ' ' || ILLEGAL_CHARACTERS.indexOf(c) >= 0;
	}

	/**
	 * Zip archives of files and directories.
	 */
	public static final class ZipUtil {

		private ZipUtil() {
			// NO INSTANTIATION OF CLASS
		}

		/**
		 * Writes a new archive of the files in dir, named by their paths below dir ('/'
		 * separated), with recursive set also those in its subdirectories.
		 */
		public static void addDirectoryToArchive(File archive, File dir, boolean recursive) throws IOException {
			ensurePathExists(archive);
			final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
			try {
				addEntries(out, dir, "", recursive);
			} finally {
				out.close();
			}
		}

		private static void addEntries(ZipOutputStream out, File dir, String prefix, boolean recursive) throws IOException {
			final File[] children = listOrThrow(dir);
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					if (recursive) {
						addEntries(out, child, prefix + child.getName() + '/', true);
					}
				} else {
					out.putNextEntry(new ZipEntry(prefix + child.getName()));
					ObjectLibrary.pipeStreams(new FileInputStream(child), out, 8192, false);
					out.closeEntry();
				}
			}
		}

		/**
		 * Writes every file of the archive below dir, keeping the paths.
		 */
		public static void extractAllFilesFromArchive(File archive, File dir) throws IOException {
			final ZipFile zip = new ZipFile(archive);
			try {
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
					final ZipEntry entry = entries.nextElement();
					final File target = resolveInside(dir, entry.getName());
					if (entry.isDirectory()) {
						validateDirectory(target);
					} else {
						ensurePathExists(target);
						ObjectLibrary.pipeStreams(zip.getInputStream(entry), new FileOutputStream(target), 8192, true);
					}
				}
			} finally {
				zip.close();
			}
		}

		/**
		 * @throws ZipException if the archive has no such entry
		 */
		public static byte[] extractFileBytesFromArchive(File archive, String entryName) throws IOException {
			final ZipFile zip = new ZipFile(archive);
			try {
				final ZipEntry entry = zip.getEntry(entryName);
				if (entry == null) {
					throw new ZipException("No entry " + entryName + " in " + archive.getAbsolutePath());
				}
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectLibrary.pipeStreams(zip.getInputStream(entry), bytes, 8192, true);
				return bytes.toByteArray();
			} finally {
				zip.close();
			}
		}
	}
}
