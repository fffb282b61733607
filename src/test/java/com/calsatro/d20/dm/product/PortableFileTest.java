/*
 * Round-trips campaign content through the product export files. A GM app in one folder exports a
 * creature or a map with ExportStoredCreatureLogic or ExportStoredMapLogic. A second app in
 * another folder then reads the written file as a GlavBall, imports its resources and extracts the
 * stored object, which is compared with what went out. The creature test also carries a token
 * image through the resource server and compares its bytes, and the map test checks fog-of-war
 * grid cells and a fog polygon. A third test exports with a Stoppable that was signalled
 * beforehand and expects DeathSignaledException.
 */
package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Silver;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.res.server.RESServer;
import com.calsatro.res.server.ResWiring;
import com.ralvavia.plugin.api.ImageImportService;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortableFileTest {

	/**
	 * The exporting and importing apps live in the From and To folders under this directory, so
	 * each has its own campaign.
	 */
	@TempDir
	File temp;

	@Test
	void aCreatureExportedToD20CtrImportsBackEqual() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "From"));
		CreatureTemplate orc = new CreatureTemplate();
		orc.setName("Orc Chieftain");
		orc.setHP((short) 42);
		// its token image, imported into the campaign's creature images (no open gumps to refresh)
		byte[] png = Files.readAllBytes(new File("res/img/d20pro-16.png").toPath());
		// Gives the importer the source app's resource server and resource location; the refresh
		// hook is left empty.
		ImageImportService service = new ImageImportService() {
			public RESServer accessRES() {
				return dm.accessRES();
			}

			public File getRESLocation() {
				return dm.getRESLocation();
			}

			public void recognizeResourceRefresh() {
			}
		};
		ImageImportUtil image = new ImageImportUtil(service, "CTR", "orc", "Monsters", ".png");
		// resolve is called before getFile, which then names where the PNG bytes go.
		// importCategoryImage runs only once that file holds them, and its result becomes the
		// creature's image ID.
		image.resolve();
		Files.write(image.getFile().toPath(), png);
		orc.setImageID(image.importCategoryImage());
		// A reduction of 5 against silver, which must format back as "5/silver" after import.
		orc.setDR(new CreatureDamageReduction(5, new LinkedHashSet<>(Collections.singleton(new CreatureAttackQuality_Silver())), false));
		StoredCreatureTemplateReference stored = new StoredCreatureTemplateReference(orc);
		dm.addStoredCreature(stored);

		ProductBlueprintModel blueprint = new ProductBlueprintModel();
		blueprint.setCreatures(Collections.singletonList(stored.getID()));
		File out = new File(temp, "out");
		out.mkdirs();
		// The Stoppable here is never signalled, so the export can run through and write the file.
		new ExportStoredCreatureLogic().export(dm, blueprint, out, new ProgressAdapter(), new Stoppable());
		// The file is expected under creature/, named after the creature, with the .d20_ctr
		// extension.
		File exported = new File(out, "creature/Orc Chieftain.d20_ctr");
		assertTrue(exported.isFile());

		DM other = JudgeBench.start(new File(temp, "To"));
		GlavBall ball = new GlavBall(exported, 1);
		// The wiring returned here is passed to extraction. The imported creature's image ID must
		// then resolve, in the second app, to a file holding the original bytes.
		ResWiring wiring = other.accessRES().importCategoryEntities(ball, other.getCryptPacket(), false);
		List<StoredCreatureTemplateReference> imported = Console_CreatureLibrary.extractCreaturesFromBall(other, null, ball, wiring, false);
		assertEquals(1, imported.size());
		// Index 0 is taken as the imported creature.
		CreatureTemplate back = other.accessStoredCreatures().get(0).accessObject();
		assertEquals("Orc Chieftain", back.getName());
		assertEquals(42, back.getHP());
		assertEquals("5/silver", back.getDR().formatDR());
		assertArrayEquals(png, Files.readAllBytes(other.accessRES().getEntityFile("CTR", back.getImageID()).toPath()));
	}

	@Test
	void aMapExportedToD20MapImportsBackWithItsFogOfWar() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "From"));
		DMMapModel cave = new DMMapModel("Cave", "Module", new Dimension(12, 8));
		cave.establishEasyFOW(true);
		// Fog covers every cell except [2][3], so the checks on [2][2] and [2][3] show that single
		// cells survive the round trip.
		cave.peekEasyFOW()[2][3] = false;
		// A triangle with corners (0,0), (4,0) and (4,3); its sloped side is y = 0.75x.
		Polygon fog = Polygon.instance();
		fog.addKnot(0, 0, 1);
		fog.addKnot(4, 0, 2);
		fog.addKnot(4, 3, 3);
		fog.close();
		cave.getFOWPolygons().add(fog);
		StoredMapReference stored = new StoredMapReference(cave);
		dm.addStoredMap(stored);

		ProductBlueprintModel blueprint = new ProductBlueprintModel();
		blueprint.setMaps(Collections.singletonList(stored.getID()));
		File out = new File(temp, "out");
		out.mkdirs();
		new ExportStoredMapLogic().export(dm, blueprint, out, new ProgressAdapter(), new Stoppable());
		// Map exports go under maps/, named after the map, with the .d20_map extension.
		File exported = new File(out, "maps/Cave.d20_map");
		assertTrue(exported.isFile());

		DM other = JudgeBench.start(new File(temp, "To"));
		GlavBall ball = new GlavBall(exported, 1);
		ResWiring wiring = other.accessRES().importCategoryEntities(ball, other.getCryptPacket(), false);
		assertEquals(1, Console_MapLibrary.extractMapsFromBall(other, null, ball, wiring, false).size());
		DMMapModel back = other.accessStoredMaps().get(0).accessObject();
		assertEquals("Cave", back.getName());
		assertEquals(new Dimension(12, 8), back.getSize());
		assertTrue(back.peekEasyFOW()[2][2]);
		assertFalse(back.peekEasyFOW()[2][3]);
		assertEquals(1, back.getFOWPolygons().size());
		// At x = 3 the sloped side is at y = 2.25, so (3,1) is inside; at x = 1 it is at 0.75, so
		// (1,2) is outside.
		assertTrue(back.getFOWPolygons().get(0).isPointInPolygon(3, 1));
		assertFalse(back.getFOWPolygons().get(0).isPointInPolygon(1, 2));
	}

	/**
	 * Cancel pressed while a product's package is built stops the export as a cancel, which
	 * UploadProductLogic ends quietly, not as a failure to export.
	 */
	@Test
	void anExportStoppedByTheUserEndsAsACancel() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "From"));
		StoredMapReference stored = new StoredMapReference(new DMMapModel("Cave", "Module", new Dimension(12, 8)));
		dm.addStoredMap(stored);
		ProductBlueprintModel blueprint = new ProductBlueprintModel();
		blueprint.setMaps(Collections.singletonList(stored.getID()));
		Stoppable stopped = new Stoppable();
		// The stop is signalled before export is called, so export must end by throwing rather
		// than return.
		stopped.signalDeath();
		assertThrows(Stoppable.DeathSignaledException.class, () -> new ExportStoredMapLogic().export(dm, blueprint, temp, new ProgressAdapter(), stopped));
	}
}
