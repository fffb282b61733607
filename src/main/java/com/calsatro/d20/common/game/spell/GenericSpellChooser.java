/*
 * Panel that lists every spell of a universe in a table and lets the user pick several. When OK is
 * pressed, the number picked must lie within the given bounds, inclusive, before the selection is
 * stored for the caller.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;
import java.awt.Dimension;

public class GenericSpellChooser extends D20OKCancelReadyPanel {
	private final GenericSpellTable table;
	private final int minCount, maxCount;

	/**
	 * Stays null until OK is accepted and is not changed by a rejected attempt.
	 */
	private GenericSpell[] selectedSpells;

	public GenericSpellChooser(AbstractApp app, SpellUniverse universe, int minSpellsRequired, int maxSpellsAllowed) {
		this.minCount = minSpellsRequired;
		this.maxCount = maxSpellsAllowed;

		table = new GenericSpellTable(universe);

		setLayout(new BorderLayout());
		add(LAF.Area.sPane(this.table), BorderLayout.CENTER);

		setPreferredSize(new Dimension(300, 300));
	}

	public String getTitle() {
		return "Spell Chooser";
	}

	@Override
	protected void recognizePressedOK() throws VerificationException {
		GenericSpell[] spells = table.accessSelectedSpells();
		if (spells.length < this.minCount)
			throw new VerificationException("Select at least " + this.minCount + " spells");
		if (spells.length > this.maxCount)
			throw new VerificationException("Select at most " + this.maxCount + " spells");
		this.selectedSpells = spells;
	}

	public GenericSpell[] accessSelectedSpells() {
		return this.selectedSpells;
	}
}
