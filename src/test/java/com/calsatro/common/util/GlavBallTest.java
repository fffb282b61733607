/*
 * Packs a small folder into a GlavBall archive and reads it back, first from the file and then
 * from memory. The tests check progress reports, entry order, single-entry and full unpacking, and
 * that a pack stopped before it starts throws and leaves no archive behind.
 */
package com.calsatro.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressAdapter;

class GlavBallTest {

	@TempDir
	File temp;

	/**
	 * Builds a folder with one small XML entry and one 100000-byte entry, then packs it. With two
	 * files, progress is expected once per file: 50, then 100 percent.
	 */
	private File packSample() throws IOException {
		File dir = new File(temp, "content");
		FileLibrary.writeDataToFile("<creature/>".getBytes(StandardCharsets.UTF_8), new File(dir, "creature/orc.d20_ctr"));
		FileLibrary.writeDataToFile(new byte[100000], new File(dir, "RES/maps/cave.png"));
		File ball = new File(temp, "out.d20_map");
		final List<Float> progress = new ArrayList<Float>();
		GlavBall.packDirToFile(dir, ball, new Stoppable(), new ProgressAdapter() {
			public void updateProgress(float percent) {
				progress.add(percent);
			}
		});
		assertEquals(List.of(50f, 100f), progress);
		return ball;
	}

	@Test
	void anArchiveReadsBackWhatWasPacked() throws IOException {
		File packed = packSample();
		// The packed result must not be recognised as a zip file.
		assertFalse(FileLibrary.isFileZipped(packed));

		GlavBall fromFile = new GlavBall(packed, 1);
		// The expected order matches plain string order, in which uppercase 'R' sorts before
		// lowercase 'c'.
		assertEquals(List.of("RES/maps/cave.png", "creature/orc.d20_ctr"), fromFile.getFileKeys());
		assertEquals("<creature/>", new String(fromFile.unpackToMemory("creature/orc.d20_ctr"), StandardCharsets.UTF_8));
		File out = new File(temp, "unpacked");
		fromFile.unpackAllToDir(out, new Stoppable(), null);
		assertArrayEquals(new byte[100000], Files.readAllBytes(new File(out, "RES/maps/cave.png").toPath()));
		fromFile.close();

		GlavBall inMemory = new GlavBall(Files.readAllBytes(packed.toPath()));
		assertArrayEquals(new byte[100000], inMemory.unpackToMemory("RES/maps/cave.png"));
		assertThrows(IOException.class, () -> inMemory.unpackToMemory("missing"));
	}

	@Test
	void aStoppedPackThrowsAndLeavesNoArchive() throws IOException {
		File dir = new File(temp, "content");
		FileLibrary.writeDataToFile(new byte[1], new File(dir, "a"));
		File ball = new File(temp, "stopped.d20_ctr");
		Stoppable stopped = new Stoppable();
		stopped.signalDeath();
		// A Stoppable already signalled before the call must make packing throw
		// DeathSignaledException.
		assertThrows(Stoppable.DeathSignaledException.class, () -> GlavBall.packDirToFile(dir, ball, stopped, null));
		assertFalse(ball.exists());
		// Four bytes that only begin like a zip entry are rejected with IOException.
		assertThrows(IOException.class, () -> new GlavBall(new byte[] { 'P', 'K', 3, 4 }));
	}
}
