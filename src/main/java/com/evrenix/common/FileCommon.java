package com.evrenix.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.calsatro.common.FileLibrary;

/**
 * The file helpers under the names that the evrenix code calls; the work is FileLibrary's.
 */
public final class FileCommon {

	private FileCommon() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * Opens a file for reading lines.
	 */
	public interface BufferedReaderProvider {

		BufferedReader provide(File file) throws IOException;
	}

	/**
	 * A provider that reads files as UTF-8.
	 */
	public static BufferedReaderProvider BuffereReaderProvider_UTF_8() {
		return new BufferedReaderProvider() {
			public BufferedReader provide(File file) throws IOException {
				return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			}
		};
	}

	/**
	 * @see FileLibrary#deleteOrThrow(File)
	 */
	public static void deleteOrThrow(File file) throws IOException {
		FileLibrary.deleteOrThrow(file);
	}

	/**
	 * @see FileLibrary#renameOrThrow(File, File)
	 */
	public static void renameOrThrow(File from, File to) throws IOException {
		FileLibrary.renameOrThrow(from, to);
	}
}
