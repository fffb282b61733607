/*
 * Lets the creature merge screen combine the class lists of two creature templates rather than
 * only pick one side. The rows are the template's classes, each shown with its name and level. The
 * merge walks the right-hand list in order and pairs each entry with a left-hand class of the same
 * name. It keeps the higher level of each pair, and left-hand classes with no partner are appended
 * at the end.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class MergeableClasses extends MergeableBox<CreatureTemplate_Classes, GenericCreatureClass> {

	/**
	 * Log4j Logger for this class
	 */
	private static final Logger LOG = Logger.getLogger(MergeableClasses.class);

	@Override
	protected List<GenericCreatureClass> buildRows(final CreatureTemplate_Classes data) {
		// Each entry of this list becomes one labeled row, built by buildRow below.
		return data.accessClasses();
	}

	@Override
	protected JComponent buildRow(final GenericCreatureClass row) {
		return buildLabeledValueRow(row.getName(), Byte.toString(row.getLevel()), row);
	}

	@Override
	CreatureTemplate_Classes peekData(final CreatureTemplate template) {
		return template.getClasses();
	}

	@Override
	void pokeData(final CreatureTemplate template, final CreatureTemplate_Classes data) {
		template.setClasses(data);
	}

	@Override
	public String peekTitle() {
		return "Classes";
	}

	@Override
	MergeOp[] supportedOps() {
		// Offering Merge makes the merge view start on Merge and lets the decision buttons cycle
		// through it.
		return CAN_MERGE;
	}

	/**
	 * Example: left [Fighter 5, Rogue 2] and right [Fighter 3, Wizard 1] give [Fighter 5, Wizard
	 * 1, Rogue 2]. Right-hand order comes first, then the leftovers from the left.
	 */
	@Override
	CreatureTemplate_Classes merge(final CreatureTemplate_Classes leftData, final CreatureTemplate_Classes rightData) {
		// A working copy, so removing matched entries leaves the list returned by accessClasses
		// untouched.
		final List<GenericCreatureClass> existingList = new ArrayList<GenericCreatureClass>(leftData.accessClasses());
		final List<GenericCreatureClass> mergedList = new ArrayList<GenericCreatureClass>();

		for (final GenericCreatureClass incomingClass : rightData.accessClasses()) {

			boolean foundExistingMatch = false;

			final Iterator<GenericCreatureClass> loop = existingList.iterator();
			while (loop.hasNext()) {


				final GenericCreatureClass existingClass = loop.next();

				final String incomingName = incomingClass.getName();

				// Names must match exactly, case included; a null incoming name throws here.
				if (incomingName.equals(existingClass.getName())) {
					LOG.debug("Found match for existing Class: "+incomingName);
					// A strictly higher left level wins, and a tie keeps the right-hand class.
					if (existingClass.getLevel()>incomingClass.getLevel()) {
						LOG.debug("Incoming Class has > level");
						mergedList.add(existingClass);
					} else {
						LOG.debug("Incoming Class has <= level");
						mergedList.add(incomingClass);
					}
					foundExistingMatch = true;
				}

				// Only the first same-named left entry is consumed, so a duplicate name on the
				// right can pair with a later left entry or be added unmatched.
				if (foundExistingMatch) {
					loop.remove();
					break;
				}
			}

			if (!foundExistingMatch) {
				mergedList.add(incomingClass);
				LOG.debug("No match for existing Class: "+incomingClass.getName());
			}
		}

		LOG.debug("Adding "+existingList.size()+" unmatched incoming Classes");

		//remaining from left
		mergedList.addAll(existingList);


		// The result is a new container, so neither input template's classes object is reused.
		final CreatureTemplate_Classes result = new CreatureTemplate_Classes();
		result.assignClasses(mergedList);
		return result;
	}

}
