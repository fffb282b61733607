/*
 * Builds the spells tab for one spellcasting class. Subclasses supply the content and the Edit and
 * Rest handlers, and may override the Spell List handler, which does nothing by default. Each
 * buildContent call returns a new tab whose content and command buttons call back into this
 * console.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.TabbedStackContent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * The spells tab of one spellcasting class: the class's own content, with Edit and Rest commands
 * when the creature may be edited, and a Spell List command when asked for. Casting goes to the
 * listener.
 */
public abstract class SpellCasterConsole {
	protected final SpellBeingCastListener _listener;

	protected SpellCasterConsole(SpellBeingCastListener listener) {
		this._listener = listener;
	}

	protected abstract JComponent buildContent();

	protected abstract void recognizeEdit();

	protected abstract void recognizeRest();

	protected void recognizeSpellList() {
	}

	public final TabbedStackContent buildContent(String name, boolean editable) {
		// This two-argument form never offers Spell List.
		return buildContent(name, false, editable);
	}

	public final TabbedStackContent buildContent(final String name, final boolean showSpellList, final boolean editable) {
		return new TabbedStackContent() {
			public String getName() {
				return name;
			}

			@Override
			protected JComponent buildContent() {
				// The call is qualified to reach the console's abstract method. Unqualified, it
				// would recurse into this override.
				return SpellCasterConsole.this.buildContent();
			}

			@Override
			public JComponent[] buildCommands() {
				ArrayList<JComponent> commands = new ArrayList<JComponent>();
				if (showSpellList)
					commands.add(LAF.Button.common(new AbstractAction("Spell List") {
						public void actionPerformed(ActionEvent e) {
							recognizeSpellList();
						}
					}));
				if (editable) {
					commands.add(LAF.Button.common(new AbstractAction("Edit") {
						public void actionPerformed(ActionEvent e) {
							recognizeEdit();
						}
					}));
					commands.add(LAF.Button.common(new AbstractAction("Rest") {
						public void actionPerformed(ActionEvent e) {
							recognizeRest();
						}
					}));
				}
				// With neither Spell List nor editing there are no commands, so null is returned
				// instead of an empty array.
				return commands.isEmpty() ? null : commands.toArray(new JComponent[0]);
			}
		};
	}
}
