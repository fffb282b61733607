/*
 * Checks two FileLibrary behaviours in a JUnit temporary folder: deleteOrThrow raises IOException
 * where a plain delete would only report failure, and encoding a file name's illegal characters
 * round-trips to the same name.
 */
package com.calsatro.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLibraryTest {

	@TempDir
	File temp;

	@Test
	void deleteOrThrowThrowsWhenNothingWasDeleted() throws IOException {
		File dir = new File(temp, "dir");
		File file = new File(dir, "file.txt");
		// The file is written inside "dir", so the first delete attempt targets a non-empty
		// directory, which must fail and leave it in place.
		FileLibrary.writeDataToFile(new byte[] { 1 }, file);

		assertThrows(IOException.class, () -> FileLibrary.deleteOrThrow(dir));
		assertTrue(dir.isDirectory());
		FileLibrary.deleteOrThrow(file);
		assertFalse(file.exists());
		assertThrows(IOException.class, () -> FileLibrary.deleteOrThrow(file));
	}

	@Test
	void encodedNamesHoldNoIllegalCharacterAndDecodeBack() {
		String name = "Orc: \"Big\" 50% <boss>?";
		String encoded = FileLibrary.encodeIllegalCharacters(name);
		// hasIllegalFileCharacter returns an offending character, here ':', or '\0' when the name
		// has none.
		assertEquals('\0', FileLibrary.hasIllegalFileCharacter(encoded));
		assertEquals(':', FileLibrary.hasIllegalFileCharacter(name));
		assertEquals(name, FileLibrary.decodeIllegalCharacters(encoded));
	}
}
