/*
 * Shows a creature's special abilities grouped under use headings. Abilities that still have uses
 * can be clicked, and edit and delete buttons appear when the controller allows them.
 * mimicCreature stores a serialization deep copy of the template and rebuilds the list, and
 * resolveAbilities returns another deep copy, so callers never share the stored object. Use, edit
 * and delete requests all go to the controller, and the view never changes its own copy.
 * assignControl must come before mimicCreature renders any ability, because each entry asks the
 * controller whether editing is allowed.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class SpecialAbilitiesView extends JComponent {
	private final AbstractApp app;

	/**
	 * Set through assignControl and needed by every AbilityView as it is built.
	 */
	private SpecialAbilitiesController controller;

	private JComponent container;
	/**
	 * One scroll pane is reused on every rebuild; only its viewport view is swapped.
	 */
	private JScrollPane scroll;

	/**
	 * The view's private copy from the last mimicCreature call.
	 */
	private CreatureTemplate_Abilities abilities;

	public SpecialAbilitiesView(AbstractApp app) {
		this.app = app;

		buildLayout();
	}

	public void assignControl(SpecialAbilitiesController ctrl) {
		this.controller = ctrl;
	}

	private void buildLayout() {
		JComponent panel = PanelFactory.newClearPanel();
		panel.setBorder(D20LF.Brdr.padded(2));
		this.container = panel;

		// Starts with an empty placeholder and is added to the container only when a template has
		// abilities. It scrolls vertically only, so long lists scroll instead of widening the
		// view.
		this.scroll = LAF.Area.sPane(new JPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		setLayout(new BorderLayout());
		add(this.container, BorderLayout.CENTER);
	}

	public void mimicCreature(CreatureTemplate_Abilities template) {
		// Must be called on the Swing event thread, because it rebuilds live components.
		D20LF.throwIfNotEventThread();

		// Deep clone
		this.abilities = (CreatureTemplate_Abilities) ObjectLibrary.deepCloneUsingSerialization(template);

		// Clears the previous list or "no abilities" label, so repeated calls do not stack
		// content.
		this.container.removeAll();

		if (template.countAbilities() > 0) {
			// LinkedHashMap to retain order of the uses
			LinkedHashMap<String, List<SpecialAbility>> usesListings = new LinkedHashMap<String, List<SpecialAbility>>();
			// One entry per use name in NAMES order, with index i passed as the use to
			// accessAbilities; empty lists are kept here and skipped when rendering.
			for (short i = 0; i < SpecialAbility.Uses.NAMES.length; i++)
				usesListings.put(SpecialAbility.Uses.NAMES[i], template.accessAbilities(i));

			JComponent list = buildAbilityList(usesListings);
			this.container.add(list, BorderLayout.CENTER);
		} else
			this.container.add(D20LF.L.labelDecision("No special abilities"), BorderLayout.CENTER);

		// Needed because children change after the component may already be on screen.
		this.container.validate();
		this.container.repaint();
	}

	/**
	 * Each non-empty group adds a bold heading, a 2-pixel strut, and its abilities separated by
	 * 1-pixel struts. A 4-pixel strut follows whenever any later entry exists, even an empty one.
	 * With group A holding two abilities and group B one, the order is heading A, 2, ability, 1,
	 * ability, 4, heading B, 2, ability.
	 */
	private JComponent buildAbilityList(LinkedHashMap<String, List<SpecialAbility>> colAbilities) {
		Box holder = Box.createVerticalBox();

		for (Iterator<Map.Entry<String, List<SpecialAbility>>> i = colAbilities.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, List<SpecialAbility>> e = i.next();
			List<SpecialAbility> col = e.getValue();

			if (!col.isEmpty()) {
				String usesName = e.getKey().toString();
				JLabel uses = D20LF.L.labelCommon((" " + usesName), 2, 16);
				JComponent usesPanel = PanelFactory.newHuggingPanel(D20LF.F.goBold(uses));

				holder.add(usesPanel);
				holder.add(Box.createVerticalStrut(2));

				for (Iterator<SpecialAbility> j = col.iterator(); j.hasNext();) {
					SpecialAbility ability = j.next();
					holder.add(new AbilityView(ability));

					if (j.hasNext())
						holder.add(Box.createVerticalStrut(1));
				}

				if (i.hasNext())
					holder.add(Box.createVerticalStrut(4));
			}
		}

		// Saves the scroll position before swapping the view and restores it after, so a refresh
		// after a use or edit does not jump back to the top.
		Rectangle viewport = this.scroll.getViewport().getViewRect();
		this.scroll.setViewportView(PanelFactory.newHuggingPanelN(holder));
		this.scroll.getViewport().setViewPosition(viewport.getLocation());

		return this.scroll;
	}

	public CreatureTemplate_Abilities resolveAbilities() {
		return (CreatureTemplate_Abilities) ObjectLibrary.deepCloneUsingSerialization(this.abilities);
	}

	private class AbilityView extends D20LF.FixWidthPanel {
		private final SpecialAbility ability;

		private AbilityView(SpecialAbility ability) {
			super(10);
			this.ability = ability;

			String heading = " " + ability.toString();
			JLabel statement = D20LF.L.label(heading, 2, D20LF.F.common(14f));
			if (app.showTooltips()) {
				String tooltipText = "Use" + heading;
				statement.setToolTipText(tooltipText);
			}

			// Only abilities with uses left become clickable with a hand cursor; spent ones show
			// as plain text.
			if (this.ability.hasUseLeft()) {
				// Installs itself on the label, so clicking it uses the ability
				new ButtonMimicAdapter(statement, new UseAbilityAction());
				statement.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			setLayout(new BorderLayout());
			setBackground(new Color(220, 220, 225));

			// Asked once per ability at build time, so a change in editability shows only after
			// the next mimicCreature.
			if (controller.isSpecialAbilityEditable()) {
				add(LAF.Button.edit(new EditAbilityAction()), BorderLayout.WEST);
				add(LAF.Button.miniXInWrapper(new DeleteAbilityAction()), BorderLayout.EAST);
			}
			add(statement, BorderLayout.CENTER);

			Border innerPadding = BorderFactory.createEmptyBorder(2, 4, 2, 2);
			setBorder(innerPadding);
		}

		private class UseAbilityAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Deep clone
				SpecialAbility clone = (SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
				// The controller gets a deep copy, so changes to it never reach the ability shown
				// here.
				controller.useSpecialAbility(app, clone);
			}
		}

		private class DeleteAbilityAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = ability.getName();
				String message = "Delete " + name + "?";

				boolean delete = D20LF.Dlg.showConfirmation(AbilityView.this, message);
				// Runs only after the user confirms, and passes the displayed ability itself
				// rather than a copy.
				if (delete)
					controller.deleteSpecialAbility(app, ability);
			}
		}

		private class EditAbilityAction extends AbstractAction {
			private EditAbilityAction() {
				super("E");
				putValue(SHORT_DESCRIPTION, "Edit " + ability.formatTooltip());
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.editSpecialAbility(app, ability);
			}
		}
	}

	public interface SpecialAbilitiesController {
		void deleteSpecialAbility(AbstractApp app, SpecialAbility ability);
		void useSpecialAbility(AbstractApp app, SpecialAbility ability);
		void editSpecialAbility(AbstractApp app, SpecialAbility ability);

		boolean isSpecialAbilityEditable();
	}
}
