/*
 * Adds a one-line annotation field for the creature's quick notes below the notes text that the
 * superclass manages. accessText and assignText point the superclass's text at the template's
 * notes. refresh and commit first run the superclass's work for the notes, then handle the quick
 * notes. Annotations are stored trimmed.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;

import javax.swing.JTextField;

public class Content_Notes extends Content_AbstractText {
	private final JTextField _annotationField;

	public Content_Notes(final AbstractApp<?> app, CreatureTemplate template, boolean editable) {
		super(template, editable);

		_annotationField = D20LF.T.field(accessCreature().getQuickNotes(), 14);
		showQuickNotes(template);

		// Placed at SOUTH, so the superclass's content keeps the rest of the space.
		add(D20LF.Pnl.labeled(" Annotation", _annotationField), BorderLayout.SOUTH);
	}

	protected String accessText() {
		return accessCreature().getNotes();
	}

	protected void assignText(CreatureTemplate c, String content) {
		c.setNotes(content);
	}

	@Override
	public void refresh() {
		super.refresh();
		showQuickNotes(accessCreature());
	}

	private void showQuickNotes(CreatureTemplate c) {
		_annotationField.setText(c.getQuickNotes());
	}

	@Override
	public void commit(CreatureTemplate c) {
		// The notes are committed first, then the trimmed annotation.
		super.commit(c);

		c.setQuickNotes(_annotationField.getText().trim());
	}
}
