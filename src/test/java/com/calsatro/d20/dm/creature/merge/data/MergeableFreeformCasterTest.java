/*
 * Checks merging of free-form caster spell lists. caster builds a capability that knows and has
 * memorized one level-1 spell. The test merges twice, as repeated clicks would, and expects the
 * result to list both spells once each, in base-then-incoming order. Both source capabilities must
 * keep their own lists unchanged.
 */
package com.calsatro.d20.dm.creature.merge.data;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MergeableFreeformCasterTest {

	private static CreatureCapability_FreeformCaster caster(String spell) {
		CreatureCapability_FreeformCaster caster = new CreatureCapability_FreeformCaster();
		// Mutable ArrayLists are used so that a merge writing into the source lists would succeed
		// and then show up in the assertions on base and injected, rather than throwing.
		caster.getSpellsKnown().put((byte) 1, new ArrayList<>(List.of(spell)));
		caster.getSpellsMemorized().put((byte) 1, new ArrayList<>(List.of(spell)));
		return caster;
	}

	@Test
	void mergingAddsTheIncomingSpellsAndLeavesBothCreaturesAsTheyWere() {
		CreatureCapability_FreeformCaster base = caster("Sleep");
		CreatureCapability_FreeformCaster injected = caster("Shield");
		MergeableFreeformCaster data = new MergeableFreeformCaster();

		// each click on the merge button merges the two again
		data.merge(base, injected);
		// Only the second result is checked: if the first merge had added Shield to base, this one
		// would list Shield twice.
		CreatureCapability_FreeformCaster merged = data.merge(base, injected);

		assertEquals(List.of("Sleep", "Shield"), merged.getSpellsKnown().get((byte) 1));
		assertEquals(List.of("Sleep", "Shield"), merged.getSpellsMemorized().get((byte) 1));
		assertEquals(List.of("Sleep"), base.getSpellsKnown().get((byte) 1));
		assertEquals(List.of("Sleep"), base.getSpellsMemorized().get((byte) 1));
		assertEquals(List.of("Shield"), injected.getSpellsMemorized().get((byte) 1));
	}
}
