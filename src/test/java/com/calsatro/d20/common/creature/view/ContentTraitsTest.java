/*
 * Builds a Content_Traits view over a creature with two traits on different tabs. It selects the
 * second trait's tab and its first row, clicks Copy, and checks that the copy lands in the view's
 * list of known traits. The private fields _traitsKnown, _table and _buttonCopy are reached by
 * name through JudgeBench.get, so renaming them breaks this test.
 */
package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;

import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentTraitsTest {

	@TempDir
	File temp;

	@Test
	@SuppressWarnings("unchecked")
	void copyTakesTheRowChosenUnderASourceTab() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		template.getTraits().put("Core:Darkvision", trait("Darkvision", "Core"));
		template.getTraits().put("Bestiary:Scent", trait("Scent", "Bestiary"));
		Content_Traits view = new Content_Traits(JudgeBench.start(temp), new CreatureInPlay(template), true);
		// The assertions below see the copy in this list, so it is the view's own live list and
		// not a snapshot.
		List<GenericTrait> known = (List<GenericTrait>) JudgeBench.get(Content_Traits.class, view, "_traitsKnown");
		// Index 1 is whichever trait the view lists second. The test relies only on that trait's
		// tab and name.
		GenericTrait second = known.get(1);

		// The second trait is the first row under its own tab
		JTabbedPane tabs = (JTabbedPane) JudgeBench.find(view, c -> c instanceof JTabbedPane);
		// The test expects the table under this tab to hold this trait as model row 0, so row 0
		// does not mean the first trait of the whole list.
		tabs.setSelectedIndex(tabs.indexOfTab(second.getTab()));
		((MultiSortTable) JudgeBench.get(Content_Traits.class, view, "_table")).setSelectedModelRow(0);
		((AbstractButton) JudgeBench.get(Content_Traits.class, view, "_buttonCopy")).doClick();

		// Two traits plus the copy give 3, and two entries now share the copied trait's name.
		assertEquals(3, known.size());
		assertEquals(2, known.stream().filter(t -> second.getName().equals(t.getName())).count());
	}

	private static GenericTrait trait(String name, String tab) {
		GenericTrait trait = new GenericTrait();
		trait.setName(name);
		trait.setTab(tab);
		return trait;
	}
}
