/*
 * Presents a creature's feats as a one-column table of names and merges two feat sets by name.
 * peekData reads the feat container from a template, and pokeData writes one back.
 * buildListForTable turns the container's array into table rows. merge builds a new container from
 * a base and an injected one without changing either array.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Feats;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

final class MergeableFeats extends MergeableTable<CreatureTemplate_Feats, GenericFeat> {

	private static final Logger LOG = Logger.getLogger(MergeableFeats.class);

	@Override
	public String peekTitle() {
		return "Feats";
	}

	@Override
	protected ArrayList<GenericFeat> buildListForTable(CreatureTemplate_Feats containerObject) {
		// A null array yields an empty row list; otherwise the rows are a resizable copy of the
		// array.
		GenericFeat[] feats = containerObject.getFeats();
		if (null == feats)
			return new ArrayList<GenericFeat>();

		return new ArrayList<GenericFeat>(Arrays.asList(feats));
	}

	@Override
	protected AbstractTableModelBackedByList<GenericFeat> buildTableModel() {
		return new FeatTableModel();
	}

	@Override
	CreatureTemplate_Feats peekData(CreatureTemplate ct) {
		return ct.getFeats();
	}

	@Override
	void pokeData(CreatureTemplate ct, CreatureTemplate_Feats d) {
		ct.setFeats(d);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	/**
	 * Returns a fixed-size view backed by the array, or an empty list for null; merge only reads
	 * it.
	 */
	private static List<GenericFeat> toList(GenericFeat[] feats) {
		return null != feats ? Arrays.asList(feats) : new ArrayList<GenericFeat>(0);
	}

	/**
	 * Weak merge: every base feat is kept in place, and an injected feat is added only when no
	 * unclaimed base feat has the same name.
	 */
	@Override
	CreatureTemplate_Feats merge(CreatureTemplate_Feats base, CreatureTemplate_Feats injected) {
		/*
		 * NOTE: This is a weak application of changes. Just add what's missing, don't touch existing.
		 */

		List<GenericFeat> baseFeats = toList(base.getFeats());
		// bKeepers marks base feats already matched, so each base feat absorbs at most one
		// injected feat; base [Dodge] with injected [Dodge, Dodge] gives [Dodge, Dodge].
		final int B_SIZE = baseFeats.size();
		boolean[] bKeepers = new boolean[B_SIZE];

		List<GenericFeat> injectedFeats = toList(injected.getFeats());
		ArrayList<GenericFeat> injectedKeepers = new ArrayList<GenericFeat>();
		for (GenericFeat injectedFeat : injectedFeats) {
			String name = injectedFeat.getName();

			boolean found = false;
			for (int i = 0; i < B_SIZE; i++) {
				GenericFeat baseFeat = baseFeats.get(i);

				if (!bKeepers[i] && name.equals(baseFeat.getName())) {
					LOG.debug("Absorbing: " + baseFeat + " at index: " + i);
					bKeepers[i] = true;
					found = true;
					break;
				}
			}

			if (!found) {
				injectedKeepers.add(injectedFeat);
			}

		}

		// Base feats come first in their order, followed by unmatched injected feats in theirs.
		ArrayList<GenericFeat> result = new ArrayList<GenericFeat>(baseFeats);
		result.addAll(injectedKeepers);

		CreatureTemplate_Feats resultSpec = new CreatureTemplate_Feats();
		resultSpec.setFeats(result.toArray(new GenericFeat[result.size()]));
		return resultSpec;
	}

	private static class FeatTableModel extends MergeableTableModel<GenericFeat> {

		@Override
		public String[] declareColumns() {
			return new String[] { "Feat Name" };
		}

		@Override
		public Object resolveValue(GenericFeat feat, int col) {
			return feat.getName();
		}

	}

}
