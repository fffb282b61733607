package com.evrenix.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.time.Duration;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipperTest {

	/**
	 * A stored entry written twice fails on close; the archive must still be usable from other
	 * threads afterwards.
	 */
	@Test
	void failedEntryCloseReleasesTheArchive(@TempDir Path dir) throws Exception {
		Zipper zipper = new Zipper(new File(dir.toFile(), "a.zip"), Zipper.UNCOMPRESSED);
		for (int i = 0; i < 2; i++) {
			OutputStream out = zipper.outputStreamFor("entry.txt");
			out.write('x');
			if (i == 0) {
				out.close();
			} else {
				assertThrows(ZipException.class, out::close);
			}
		}
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> zipper.entryExists("other.txt")));
		zipper.revert();
	}

	/**
	 * An archive cut short (its directory at the end lost) is refused when opened, and the file is
	 * left as it was instead of being replaced by an archive of only the new entry.
	 */
	@Test
	void truncatedArchiveIsRefusedAndLeftAsItWas(@TempDir Path dir) throws Exception {
		File file = new File(dir.toFile(), "a.zip");
		Zipper zipper = new Zipper(file);
		OutputStream out = zipper.outputStreamFor("old.txt");
		out.write("kept".getBytes());
		out.close();
		zipper.close();
		byte[] whole = Files.readAllBytes(file.toPath());
		byte[] truncated = Arrays.copyOf(whole, whole.length - 10);
		Files.write(file.toPath(), truncated);

		assertThrows(ZipException.class, () -> {
			Zipper reopened = new Zipper(file);
			OutputStream added = reopened.outputStreamFor("new.txt");
			added.write('x');
			added.close();
			reopened.close();
		});
		assertArrayEquals(truncated, Files.readAllBytes(file.toPath()));
	}
}
