/*
 * Checks that files travel between the GM's app and a player's app over a GameTable that is built
 * fresh for each test in a JUnit temporary folder. A handout the GM stores is read back by a
 * joined player with its type, extension and bytes unchanged. A file the player uploads is written
 * under that player's alias in the GM's campaign. One player is seated before each test and the
 * table is closed after it, so no test sees another's connection.
 */
package com.calsatro.d20.dm.transport;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.pc.PC;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files between the apps: the GM's handouts as a player opens them, and a player's upload.
 */
class HandoutAndUploadTest {
	@TempDir
	File root;

	private GameTable table;
	private PC ann;

	@BeforeEach
	void seat() throws Exception {
		// Each test gets a new table rooted in its own temporary folder, then one player joins it
		// with the password "pw".
		table = new GameTable(root);
		ann = table.join("Ann", "pw");
	}

	@AfterEach
	void close() {
		// Closes the table after every test, so the next test starts with a new one.
		table.close();
	}

	@Test
	void playerFetchesAStoredHandout() throws Exception {
		HandoutTemplate template = new HandoutTemplate();
		template.setName("Letter");
		template.setType(HandoutTemplate.DataType.OTHER);
		template.setFilenameExtension("txt");
		template.assignRawData("Meet at dawn".getBytes(StandardCharsets.UTF_8));
		StoredHandoutReference letter = new StoredHandoutReference(template);
		// The handout must be registered with the GM before the player asks for it, because the
		// player's request is answered from what the GM holds.
		table.dm.addStoredHandout(letter);

		// The identifier is built from the stored reference, so the player asks for exactly the
		// handout the GM registered.
		HandoutData data = ann.provideHandoutData(new HandoutIdentifier(letter));
		assertEquals(HandoutTemplate.DataType.OTHER, data.getType());
		assertEquals("txt", data.getFilenameExtension());
		assertArrayEquals("Meet at dawn".getBytes(StandardCharsets.UTF_8), data.getData());
	}

	@Test
	void playersUploadLandsInTheirFolderOnTheJudgesSide() throws Exception {
		File hero = new File(root, "hero.d20_ctr");
		FileLibrary.writeDataToFile("a hero".getBytes(StandardCharsets.UTF_8), hero);
		ann.accessFileUploader().uploadFile(hero, "d20_ctr", false);

		// The expected path is the campaign root, then "uploads", then the player's alias, then
		// the uploaded file's own name.
		File received = new File(table.dm.accessCampaign().getRoot(), "uploads/Ann/hero.d20_ctr");
		// The upload finishes on the GM's side some time after the call returns, so the test polls
		// for the file before comparing bytes.
		await(received::isFile);
		assertArrayEquals(FileLibrary.getBytesFromSmallFile(hero), FileLibrary.getBytesFromSmallFile(received));
	}
}
