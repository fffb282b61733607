package com.calsatro.d20.dm.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.res.server.RESEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Manage Images wizard's reorganize page, which lays the category's images out as a tree and
 * on Next gives each its key from where it sits in that tree.
 */
class ReorganizeImageItemsPageTest {

	@Test
	void nextLeavesTheKeysOfImagesNotMovedAsTheyWere() throws Exception {
		LAF.initLookAndFeel();
		Constructor<RESEntity> entity = RESEntity.class.getDeclaredConstructor(String.class, String.class, short.class, String.class);
		entity.setAccessible(true);
		ReorganizeImageItemsPage page = new ReorganizeImageItemsPage(null);
		FolderTreeNode root = new FolderTreeNode(new ResFolder("Creatures", true));
		for (String key : new String[] { "a.png", "orc/b.png" })
			JudgeBench.call(ReorganizeImageItemsPage.class, page, "addEntity", entity.newInstance("CTR", key, (short) 1, ""), root);

		List<RESEntity> collected = new ArrayList<>();
		JudgeBench.call(ReorganizeImageItemsPage.class, page, "collectEntities", root, collected, null);
		assertEquals("a.png", collected.get(0).getFilenameKey());
		assertEquals("orc/b.png", collected.get(1).getFilenameKey());
		assertFalse(collected.get(0).isMoved() || collected.get(1).isMoved());
	}
}
