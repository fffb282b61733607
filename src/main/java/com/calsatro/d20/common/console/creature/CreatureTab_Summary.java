/*
 * Shows a creature's description and notes as plain text in a read-only, vertically scrolling text
 * area. requestContent creates the area and then calls refresh, so refresh can only run after
 * requestContent.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CreatureTab_Summary extends CreatureTab_Abstract {
	private JTextArea textArea;

	@Override
	public JComponent requestContent() {
		this.textArea = D20LF.T.info("", 20);
		this.textArea.setFont(D20LF.F.common(16));

		refresh();

		textArea.setEditable(false);
		textArea.setBorder(D20LF.Brdr.padded(2));
		final JScrollPane sPane = D20LF.Spcl.sPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		{
			final JPanel raw = PanelFactory.newClearPanel(new BorderLayout(0, 4));
			raw.add(sPane, BorderLayout.CENTER);
			return raw;
		}
	}

	@Override
	public void refresh() {
		// A blank or whitespace-only description is replaced by a fixed message, and notes are
		// added under a heading only when they are non-empty.
		final StringBuilder details = new StringBuilder();

		final CreatureTemplate template = this.accessCreature().getTemplate();
		String desc = template.getDescription().trim();
		if (desc.isEmpty())
			desc = "This Creature has no description.";

		details.append(desc);

		final String notes = template.getNotes();
		if (!notes.isEmpty()) {
			details.append("\n\n*** NOTES ***\n");
			details.append(notes);
		}

		this.textArea.setText(details.toString());
		// Moves the caret to the start so the view opens at the top rather than at the end of the
		// new text.
		this.textArea.setCaretPosition(0);
	}

	@Override
	public String declareName() {
		return "Story";
	}
}
