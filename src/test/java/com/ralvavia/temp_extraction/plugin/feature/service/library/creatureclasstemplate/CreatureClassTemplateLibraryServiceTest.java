package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreatureClassTemplateLibraryServiceTest {

	@TempDir
	File temp;

	/**
	 * A template stored again after an edit keeps a library id of its own, so a template created
	 * afterwards is not handed the same one.
	 */
	@Test
	void aTemplateCreatedAfterAnEditGetsAnotherLibraryId() throws Throwable {
		DM dm = JudgeBench.start(new File(temp, "c"));
		JudgeBench.window(dm);
		CreatureClassTemplateLibraryService_DM library = dm.accessCreatureClassTemplateLibrary();

		CreatureClassTemplate edited = library.createInStorage();
		library.reloadFromStorage();
		edited.setName("Edited Template");
		library.updateInStorage(edited);

		CreatureClassTemplate created = library.createInStorage();
		assertNotEquals(edited.getIdInLib(), created.getIdInLib());
	}
}
