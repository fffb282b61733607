package com.evrenix.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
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
}
