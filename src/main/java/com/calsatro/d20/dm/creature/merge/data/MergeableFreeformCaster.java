/*
 * Shows a freeform caster's known spells as level and name rows, and merges two caster
 * capabilities level by level. buildListForTable flattens the level-to-names map into one row per
 * spell. merge compares known spells at each level and collects the injected spells the base
 * lacks. It carries over injected memorized entries only for those new spells. The result is built
 * from copies of the base maps, so no input list is changed, and it takes its template from base.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

final class MergeableFreeformCaster extends MergeableTable<CreatureCapability_FreeformCaster, FreeformRow> {

	private static final Logger LOG = Logger.getLogger(FreeformRow.class);

	@Override
	public String peekTitle() {
		return "Freeform Spells";
	}

	@Override
	protected ArrayList<FreeformRow> buildListForTable(CreatureCapability_FreeformCaster containerObject) {
		ArrayList<FreeformRow> rows = new ArrayList<FreeformRow>();

		// Rows follow the HashMap's iteration order, so levels need not appear sorted; a level
		// mapped to null contributes no rows.
		HashMap<Byte, ArrayList<String>> map = containerObject.getSpellsKnown();
		for (Map.Entry<Byte, ArrayList<String>> entry : map.entrySet()) {
			Byte level = entry.getKey();

			ArrayList<String> spells = entry.getValue();
			if (null == spells)
				continue;

			for (String spellName : spells) {
				rows.add(new FreeformRow(level, spellName));
			}
		}

		return rows;
	}

	@Override
	protected AbstractTableModelBackedByList<FreeformRow> buildTableModel() {
		return new FreeformTableModel();
	}

	@Override
	CreatureCapability_FreeformCaster peekData(CreatureTemplate ct) {
		return ct.getFreeformCasting();
	}

	@Override
	void pokeData(CreatureTemplate ct, CreatureCapability_FreeformCaster d) {
		ct.setFreeformCasting(d);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	CreatureCapability_FreeformCaster merge(CreatureCapability_FreeformCaster base, CreatureCapability_FreeformCaster injected) {
		HashMap<Byte, ArrayList<String>> mapBaseKnown = base.getSpellsKnown();
		HashMap<Byte, ArrayList<String>> mapInjectedKnown = injected.getSpellsKnown();
		// The injected memorized map is copied because matched entries are removed from it below,
		// and removing from the original would alter the injected object.
		HashMap<Byte, ArrayList<String>> mapInjectedMemorized = copyLevels(injected.getSpellsMemorized());

		HashMap<Byte, ArrayList<String>> mapAdditionsToKnown = new HashMap<Byte, ArrayList<String>>();
		HashMap<Byte, ArrayList<String>> mapAdditionsToMemorized = new HashMap<Byte, ArrayList<String>>();

		// loop through each level to reconcile changes
		for (byte level = 0; level <= 9; level++) {
			Byte BIG_LEVEL = level;
			List<String> baseKnown = mapBaseKnown.get(BIG_LEVEL);
			if (null == baseKnown)
				baseKnown = Collections.emptyList();

			List<String> injectedKnown = mapInjectedKnown.get(BIG_LEVEL);

			if (null != injectedKnown) {// don't do this if missing injected

				// now qualify each spell inside
				final int B_SIZE = baseKnown.size();
				// Each base spell absorbs at most one injected spell of the same name, so injected
				// duplicates beyond the base count become additions.
				boolean[] bKeepers = new boolean[B_SIZE];

				for (String spellName : injectedKnown) {

					boolean found = false;
					for (int i = 0; i < B_SIZE; i++) {

					String knownSpellName = baseKnown.get(i);

						if (!bKeepers[i] && spellName.equals(knownSpellName)) {
							LOG.debug("Absorbing: " + knownSpellName + " at index: " + i);
							bKeepers[i] = true;
							found = true;
							break;
						}
					}

					if (!found) {
						ArrayList<String> additions = mapAdditionsToKnown.get(BIG_LEVEL);
						if (additions == null) {
							additions = new ArrayList<String>();
							mapAdditionsToKnown.put(BIG_LEVEL, additions);
						}

						// spellName is the culprit
						additions.add(spellName);

						// A memorized entry moves only with a spell newly added to known, one
						// occurrence per addition: injected known [Fireball, Fireball] with
						// memorized [Fireball] adds two known and one memorized Fireball.
						ArrayList<String> injectedMemorizedLevel = mapInjectedMemorized.get(BIG_LEVEL);
						if (null != injectedMemorizedLevel && injectedMemorizedLevel.contains(spellName)) {
							injectedMemorizedLevel.remove(spellName);
							ArrayList<String> additionsMemorized = mapAdditionsToMemorized.get(BIG_LEVEL);
							if (null == additionsMemorized) {
								additionsMemorized = new ArrayList<String>();
								mapAdditionsToMemorized.put(BIG_LEVEL, additionsMemorized);
							}
							LOG.debug("Adding existing memorized spell: " + spellName + " at level: " + level);
							additionsMemorized.add(spellName);
						}
						
					}
				}
			}

		}

		// Build map of all spells known by combining bases and injections
		HashMap<Byte, ArrayList<String>> newKnown = copyLevels(base.getSpellsKnown());
		
		// Both result maps start as copies of the base maps, so additions are appended after
		// existing spells at each level without touching the base's lists.
		HashMap<Byte, ArrayList<String>> newMemorized = copyLevels(base.getSpellsMemorized());
		
		// First check to see if there were additions for any level, and add
		// then (the new arrays will probably already exist from base)
		for (Map.Entry<Byte, ArrayList<String>> pair : mapAdditionsToKnown.entrySet()) {
			Byte level = pair.getKey();
			ArrayList<String> existingSpellsAtThisLevel = newKnown.get(level);
			// A level the base lacks, or maps to null after copyLevels, gets a new list before the
			// additions go in.
			if (null == existingSpellsAtThisLevel) {
				existingSpellsAtThisLevel = new ArrayList<String>();
				newKnown.put(level, existingSpellsAtThisLevel);
			}

			ArrayList<String> injectedSpellsAtThisLevel = pair.getValue();
			LOG.debug("Adding level " + level + " known spells: " + ObjectLibrary.formatCollection(injectedSpellsAtThisLevel, ", "));
			existingSpellsAtThisLevel.addAll(injectedSpellsAtThisLevel);
		}

		for (Map.Entry<Byte, ArrayList<String>> pair : mapAdditionsToMemorized.entrySet()) {
			Byte level = pair.getKey();
			ArrayList<String> existingSpellsAtThisLevelM = newMemorized.get(level);
			if (null == existingSpellsAtThisLevelM) {
				existingSpellsAtThisLevelM = new ArrayList<String>();
				newMemorized.put(level, existingSpellsAtThisLevelM);
			}

			ArrayList<String> injectedSpellsAtThisLevel = pair.getValue();
			LOG.debug("Adding level " + level + " memorized spells: " + ObjectLibrary.formatCollection(injectedSpellsAtThisLevel, ", "));
			existingSpellsAtThisLevelM.addAll(injectedSpellsAtThisLevel);
		}

		CreatureCapability_FreeformCaster result = new CreatureCapability_FreeformCaster();
		// Only base's template is carried over; injected's is never read.
		result.assignTemplate(base.accessTemplate());
		result.setSpellsKnown(newKnown);
		result.setSpellsMemorized(newMemorized);

		return result;
	}

	/**
	 * Puts each level into a new ArrayList so later appends and removals don't reach the source; a
	 * null level list stays null.
	 */
	private static HashMap<Byte, ArrayList<String>> copyLevels(HashMap<Byte, ArrayList<String>> src) {
		HashMap<Byte, ArrayList<String>> copy = new HashMap<Byte, ArrayList<String>>();
		for (Map.Entry<Byte, ArrayList<String>> e : src.entrySet()) {
			copy.put(e.getKey(), null == e.getValue() ? null : new ArrayList<String>(e.getValue()));
		}
		return copy;
	}

	@Override
	protected void initializeTable(MultiSortTable table) {
		// Caps the level column at 24 pixels; Col.LVL must match the position of "Lvl" in
		// declareColumns.
		TableColumn colLevel = table.getColumnModel().getColumn(Col.LVL);
		colLevel.setMaxWidth(24);
	}

	private static class FreeformTableModel extends MergeableTableModel<FreeformRow> {

		@Override
		public String[] declareColumns() {
			return new String[] { "Lvl", "Spell Known" };
		}

		@Override
		public Object resolveValue(FreeformRow row, int col) {
			// Any column index beyond the two declared shows a "?" placeholder.
			switch (col) {
			case Col.LVL:
				return row._level;
			case Col.NAME:
				return row._spellName;
			default:
				return "?";
			}
		}
	}

	/**
	 * Column indices, in the same order as the names returned by declareColumns.
	 */
	private static interface Col {
		public static final int LVL = 0;
		public static final int NAME = 1;
	}

}
