package com.calsatro.d20.common.live.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check of a Content Folder that CreateNewProductWRP and EditProductArea run before the folder
 * is packed and uploaded.
 */
class CreateNewProductWRPTest {
	@TempDir
	File folder;

	@Test
	void plainFileBesideACategoryIsRefused() throws Exception {
		Path category = Files.createDirectories(folder.toPath().resolve("CTR"));
		Files.write(category.resolve("orc.png"), new byte[] { 1 });
		CreateNewProductWRP.validateFolder(folder);

		Files.write(folder.toPath().resolve("notes.txt"), new byte[] { 1 });
		assertThrows(UserVisibleException.class, () -> CreateNewProductWRP.validateFolder(folder));
	}

	/** The wizard's specifier, which names the product, may hold '/' for its folders. */
	@Test
	void specifierTakesSlashesButRefusesAnIllegalCharacterAfterOne() throws Exception {
		assertEquals("maps/dungeon", CreateNewProductWRP.resolveFileSpecifier(new JTextField(" maps\\dungeon ")));
		assertThrows(UserVisibleException.class, () -> CreateNewProductWRP.resolveFileSpecifier(new JTextField("maps/dungeon:old")));
	}
}
