/*
 * Builds the judge's "Alter" menu, whose items change the creatures in the current target. Plain
 * actions loop over the target, change each creature, and then refresh the map. Triggers instead
 * receive the target array and usually open a dialog, decision or card that applies the change
 * later. The rest, initiative and size submenus are separate menu objects registered as listeners
 * of this one, in the same way the base class registers its own target updater. Most changes go to
 * each creature's template, followed by a map refresh or a population-changed notice.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.actioncard.AssignCreatureOwnerCard;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.creature.EditCreatureView;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

public final class JudgeMenu_Creature_Alter extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Alter(DM dm) {
		super(dm);
	}

    @Override
    protected String declareName() {
        return "Alter";
    }

    @Override
	protected Component[] buildItems() {
		// The visibility trigger's return value is not placed in the item array below, so this
		// menu gets no entry for it; the Visibility submenu covers the same ground with separate
		// actions.
		addTrigger(new ToggleVisibilityCreatureTrigger());

		// Each null here becomes a separator in the base class, which splits the menu into four
		// groups.
		return (new Component[] { addTrigger(new CreatureTrigger_CreateEffect()), initiativeMenu(),
                visibilityMenu(), sizeMenu(), null,
				D20LF.Mn.menuItem(new CreatureAction_ToggleHoldRelease()),
				restMenu(), null,
				addTrigger(new CreatureTrigger_Owner()),
				addTrigger(new CreatureTrigger_Team()),
				addTrigger(new CreatureTrigger_Image()),
				addTrigger(new CreatureTrigger_TopLabel()),
				addTrigger(new CreatureTrigger_BottomLabel()), null,
				addTrigger(new CreatureTrigger_Replace()) });
	}

	private JMenu restMenu() {
		JudgeMenu_Creature_Rest rest = new JudgeMenu_Creature_Rest(accessDM());
		// The submenu is registered as a listener of this menu, just as the base class registers
		// its TargetUpdater.
		addListener(rest);
		return rest.accessMenu();
	}

	private JMenu initiativeMenu() {
		JudgeMenu_Creature_Initiative init = new JudgeMenu_Creature_Initiative(accessDM());
		addListener(init);
		return init.accessMenu();
	}

	private JMenu visibilityMenu() {
		JMenu vis = D20LF.Mn.menu("Visibility");

		// The entries map Visible to MASK_NONE, Invisible to MASK_ALL and Dynamic to MASK_FOW.
		Action[] actions = { new CreatureAction_Visible(), new CreatureAction_Invisible(), new CreatureAction_Dynamic() };
		for (int a = 0; a < actions.length; a++) {
			if (actions[a] == null)
				vis.addSeparator();
			vis.add(D20LF.Mn.menuItem(actions[a]));
		}

		return vis;
	}

	private JMenu sizeMenu() {
		JudgeMenu_Creature_Size sizeMenu = new JudgeMenu_Creature_Size(accessDM());
		addListener(sizeMenu);
		return sizeMenu.accessMenu();
	}

	/**
	 * Shared loop for plain menu actions: each subclass supplies only the change for a single
	 * creature.
	 */
	private abstract class CreatureAction extends AbstractAction {
		protected abstract void actOnTarget(CreatureInPlay target);

		@Override
		public final void actionPerformed(ActionEvent e) {
			DM dm = (DM) accessApp();
			try {
				// If no target has been assigned yet, accessTarget() returns null. The resulting
				// exception is caught and logged, and in that case no creature changes.
				AbstractCreatureInPlay[] targets = accessTarget().accessTargets(dm);
				for (int a = 0; a < targets.length; a++)
					actOnTarget((CreatureInPlay) targets[a]);
			} catch (Exception ex) {
				// An exception stops the loop, so creatures after the failing one keep their old
				// state.
				LoggingManager.severe(CreatureAction.class, "Unexpected exception", ex);
			}
			// This sits outside the try, so the map refreshes even when the loop failed partway.
			dm.accessMapView().refresh();
		}
	}

	private class CreatureAction_ToggleHoldRelease extends CreatureAction {

		private CreatureAction_ToggleHoldRelease() {
			putValue(AbstractAction.NAME, "Hold / Release");
		}

		@Override
		protected void actOnTarget(CreatureInPlay target) {
			// Each creature flips on its own. With one held and one free creature selected, the
			// held one is released and the free one is held.
			target.setImmobilized(!target.isImmobilized());
		}
	}

	private class CreatureAction_Visible extends CreatureAction {
		private CreatureAction_Visible() {
			putValue(AbstractAction.NAME, "Visible");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Creature is always visible to everyone");
		}

		@Override
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_NONE);
		}
	}

	private class CreatureAction_Invisible extends CreatureAction {
		private CreatureAction_Invisible() {
			putValue(AbstractAction.NAME, "Invisible");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Creature is always invisible to everyone but the owner");
		}

		@Override
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_ALL);
		}
	}

	private class CreatureAction_Dynamic extends CreatureAction {
		private CreatureAction_Dynamic() {
			putValue(AbstractAction.NAME, "Dynamic");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Creature is visible unless 100% covered by Fog of War");
		}

		@Override
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_FOW);
		}
	}

	/**
	 * Cycles the visibility of all targets through NONE, then FOW, then ALL, then back to NONE.
	 * Every target gets the value that follows the first target's current mask. Example: if the
	 * first target is FOW and the second is NONE, both become ALL.
	 */
	private class ToggleVisibilityCreatureTrigger extends CreatureTrigger_Abstract {
		private ToggleVisibilityCreatureTrigger() {
			super("Visibility", JudgeHotKeys.Creature.VISIBILITY, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			// This reads targets[0], so it relies on at least one target being present.
			int visibilityMask = ((CreatureInPlay) targets[0]).getVisibilityMask();
			int newVis;

			if (visibilityMask == DM.MASK_NONE)
				newVis = DM.MASK_FOW;
			else if (visibilityMask == DM.MASK_FOW)
				newVis = DM.MASK_ALL;
			else
				newVis = DM.MASK_NONE;

			for (int a = 0; a < targets.length; a++)
				((CreatureInPlay) targets[a]).setVisibilityMask(newVis);

			DM dm = (DM) accessApp();
			// Print message
			StringBuffer message = new StringBuffer();
			if (newVis == DM.MASK_NONE)
				message.append("VISIBLE");
			else if (newVis == DM.MASK_ALL)
				message.append("INVISIBLE");
			else
				message.append("DYNAMIC (Fog of War)");
			// Example: two creatures switched to NONE give "VISIBLE", a dashed rule, then
			// "Selected 2 Creatures are now visible to all Players."
			message.append("\n--------------------------------------\nSelected ");
			if (targets.length > 1)
				message.append(targets.length).append(" Creatures are now ");
			else
				message.append("Creature is now ");

			if (newVis == DM.MASK_NONE) {
				message.append("visible to all Players.");
			} else if (newVis == DM.MASK_ALL) {
				message.append("invisible to all Players, except Owners.");
			} else {
				message.append("invisible if completely covered by Fog of War, except to Owners.");
			}

			dm.displaySystemMessage(message.toString());
			dm.accessMapView().repaint();
		}
	}

	private class CreatureTrigger_Owner extends CreatureTrigger_Abstract {
		private CreatureTrigger_Owner() {
			super("Owner", JudgeHotKeys.Creature.OWNER, accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			// The owner change itself happens in the card, which receives all targets as a list.
			AssignCreatureOwnerCard card = new AssignCreatureOwnerCard(accessDM(), toList(targets));
			accessApp().demandCard(card);
		}
	}

	private class CreatureTrigger_Image extends CreatureTrigger_Abstract {
		CreatureTrigger_Image() {
			super("Image", accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			DM dm = accessDM();

			GenericMapView view = dm.accessMapView();
			// The same chooser used by the creature editor.
			CategoryEntityChooserView imageChooserWRP = EditCreatureView.buildChooser(dm, view);

			imageChooserWRP.showDialog(view);

			// On cancel no creature changes.
			if (false == imageChooserWRP.isCancelled()) {// Update Creatures
				short newImage = imageChooserWRP.getSelectedID();

				for (AbstractCreatureInPlay abstractPlay : targets) {
					// The new image ID is written to each target's template. The population notice
					// below then tells the game that the creatures changed.
					abstractPlay.getTemplate().setImageID(newImage);
				}

				dm.accessGameNative().notifyPopulationChanged();
			}
		}
	}

	private class CreatureTrigger_TopLabel extends CreatureTrigger_AbstractLabel {
		CreatureTrigger_TopLabel() {
			super("Top", JudgeHotKeys.Creature.TOP_LABEL);
		}

		@Override
		protected CreatureLabel read(AbstractCreatureInPlay play) {
			return play.getTemplate().getTopLabel();
		}

		@Override
		protected void write(CreatureLabel newValue, AbstractCreatureInPlay play) {
			play.getTemplate().setTopLabel(newValue);
		}
	}

	private class CreatureTrigger_BottomLabel extends CreatureTrigger_AbstractLabel {
		CreatureTrigger_BottomLabel() {
			super("Bottom", JudgeHotKeys.Creature.BOTTOM_LABEL);
		}

		@Override
		protected CreatureLabel read(AbstractCreatureInPlay play) {
			return play.getTemplate().getBottomLabel();
		}

		@Override
		protected void write(CreatureLabel newValue, AbstractCreatureInPlay play) {
			play.getTemplate().setBottomLabel(newValue);
		}
	}

	/**
	 * Base for label editing. It merges the targets' labels into one starting value, shows the
	 * label dialog, and writes the result back through the subclass's read and write hooks.
	 */
	private abstract class CreatureTrigger_AbstractLabel extends CreatureTrigger_Abstract {
		private final String labelName;

		protected abstract CreatureLabel read(AbstractCreatureInPlay play);

		protected abstract void write(CreatureLabel newValue, AbstractCreatureInPlay play);

		CreatureTrigger_AbstractLabel(String labelName, KeyStroke accelerator) {
			super(labelName + " Label", accelerator, accessDM());

			this.labelName = labelName;
			assignMaxTargetsToCeiling();
		}

		@Override
		protected final void trigger(AbstractCreatureInPlay[] targets) {
			CreatureLabel previousLabel = null;
			for (AbstractCreatureInPlay play : targets) {
				if (null == previousLabel) {
					// A new label is built from the first creature's label, so the setMode and
					// setCustom calls below act on that new object and not on the object read
					// returns.
					previousLabel = new CreatureLabel(read(play));
				} else {
					CreatureLabel currentLabel = read(play);
					// Get match for Mode
					if (previousLabel.getMode() != currentLabel.getMode()) {
						// If any creature's mode differs from the running value, the mode becomes
						// Off; after that it only stays Off if later creatures also use Off.
						previousLabel.setMode(CreatureLabel.Mode.Off);
					}

					// Get longest substring for Custom
					String subString = LAF.longestSubstring(previousLabel.getCustom(), currentLabel.getCustom());
					// The custom text is narrowed pairwise through LAF.longestSubstring against
					// each further creature.
					previousLabel.setCustom(subString);
				}
			}

			CreatureLabel.CreatureLabelWRP wrp = new CreatureLabel.CreatureLabelWRP(labelName, previousLabel);

			GenericMapView view = accessDM().accessMapView();

			wrp.showDialog(view);

			if (false == wrp.isCancelled()) {// Update Creatures
				CreatureLabel newLabel = wrp.getResult();

				for (AbstractCreatureInPlay play : targets) {
					// Each creature gets its own new label object built from the result, so no two
					// creatures hold the same instance.
					CreatureLabel clonedLabel = new CreatureLabel(newLabel);
					write(clonedLabel, play);
				}

				view.refresh();
			}
		}
	}

	private class CreatureTrigger_Team extends CreatureTrigger_Abstract {
		private CreatureTrigger_Team() {
			super("Team", accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			// The change only takes effect when the decision commits.
			accessDM().demandDecision(new TeamDecisionVC(targets));
		}

		private class TeamDecisionVC extends DecisionVC {
			private final AbstractCreatureInPlay[] plays;

			private TeamDecisionVC(AbstractCreatureInPlay[] plays) {
				super("Change Team");

				this.plays = plays;
			}

			private JComboBox teamCombo;

			@Override
			protected JComponent buildContent_Body() {
				teamCombo = D20LF.Spcl.comboTeam();

				CreatureInPlay play = (CreatureInPlay) plays[0];

				// The team value is used directly as the combo index, so team numbers must match
				// the order of the combo's entries.
				teamCombo.setSelectedIndex(play.getTemplate().getTeam());

				// One creature is named in the prompt; several are shown as "multiple".
				String subject = (plays.length == 1)?play.getName():"multiple";
				JComponent pnl = D20LF.Pnl.labeled("Assign Team for " + subject, teamCombo);
				pnl.setBorder(D20LF.Brdr.padded(4));
				return pnl;
			}

			@Override
			public void commit() {
				for (int a = 0; a < plays.length; a++) {
					CreatureInPlay play = (CreatureInPlay) plays[a];
					// The selected index is written as a byte team to every target, including any
					// whose team differed from the first.
					play.getTemplate().setTeam((byte) teamCombo.getSelectedIndex());
				}
				accessDM().accessMapView().refresh();
			}

			@Override
			public void cleanup() {
			}

		}
	}

	private class CreatureTrigger_CreateEffect extends CreatureTrigger_Abstract {
		private CreatureTrigger_CreateEffect() {
			super("Effect", JudgeHotKeys.Creature.EFFECT, accessDM());
			// The minimum is zero, so an effect can be built even with no creature selected; the
			// list passed below is then empty.
			assignMinTargets(0);
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			DM dm = accessDM();
			SpecialAbility sa = new SpecialAbility();
			// Starts from a new, empty SpecialAbility; the decision view lets the judge fill it in
			// and apply it to the listed targets.
			DecisionVC_UseSpecialAbility vc = DecisionVC_UseSpecialAbility.buildSpecialAbility(dm, 0L, sa);

			ArrayList<AbstractCreatureInPlay> list = new ArrayList<>(targets.length);
			for (int a = 0; a < targets.length; a++) {
				list.add(targets[a]);
			}

			vc.assignTargets(list);

			dm.demandDecision(vc);
		}
	}

	/**
	 * Bulk-replaces the stats of every target with a creature template dragged in from the
	 * library.
	 */
	private class CreatureTrigger_Replace extends CreatureTrigger_Abstract {

		CreatureTrigger_Replace() {
			super("Replace", accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(final AbstractCreatureInPlay[] targets) {
			// One confirmation is shown for each target that has effects. Declining any of them
			// aborts before the window opens, and confirming all of them (for example three times)
			// goes ahead.
			for (AbstractCreatureInPlay play : targets) {
				if(play.hasEffects()){
					boolean proceed = 
						D20LF.Dlg.showConfirmation(accessDM().accessMapView(), 
							"At least one of the Creatures being replaced has an active Effect.\n\n"
							+ "To avoid the potential consequences of any debuffs you should remove all effects on the Creature(s) first and do a Replace."
							+ " Do you wish to proceed anyway?");
					if(!proceed)
						return;
				}
			}

			// A small window whose label accepts a dropped creature template.
			class ReplaceWRP extends MGWindowReadyPanel {

				ReplaceWRP() {
					HTMLTooltip tooltip = new HTMLTooltip();
					tooltip.append("Drag a Creature from").br().append("the Library here.");
					tooltip.br().br().append("Its stats will be copied").br().append("to the replaced Creatures.");
					tooltip.br().br().append("Please be mindful.");

					JLabel box = LAF.Label.dialog(tooltip.toString());
					box.setTransferHandler(new Xfer());

					JComponent pnl = LAF.Area.color(Color.BLACK);
					pnl.add(box);

					setLayout(new BorderLayout());
					add(pnl);

					setPreferredSize(new Dimension(200, 200));
				}

				@Override
				public String getTitle() {
					return "Bulk Replace";
				}

				class Xfer extends TransferHandler {
					@Override
					public boolean canImport(TransferHandler.TransferSupport support) {
						// A drop is accepted only when it offers
						// CreatureTemplateTransferable.FLAVOR.
						for (DataFlavor flavor : support.getDataFlavors()) {
							if (CreatureTemplateTransferable.FLAVOR.equals(flavor))
								return true;
						}

						return false;
					}

					@Override
					public boolean importData(TransferHandler.TransferSupport support) {
						if (false == canImport(support))
							return false;

						Transferable t = support.getTransferable();

						try {
							if (t.isDataFlavorSupported(CreatureTemplateTransferable.FLAVOR)) {
								// Each target's template mimics the incoming template, resolved
								// through the creature class binder.
								CreatureTemplate incoming = (CreatureTemplate) t.getTransferData(CreatureTemplateTransferable.FLAVOR);
								
								DM dm = accessDM();
								CreatureClassBinder binder = dm.accessBinder_CreatureClass();
								
								for(AbstractCreatureInPlay play:targets)
									play.getTemplate().mimic(incoming, binder);
								
								dm.accessGameNative().notifyPopulationChanged();
								
								dm.accessMapView().clearFloat();
							}
						} catch (Exception ex) {
							// On failure the user hears a beep and sees an error; the details are
							// only logged.
							D20Sound.beep();
							D20LF.Dlg.showError(ReplaceWRP.this, "If this problem persists please contact support");
							LoggingManager.warn(Xfer.class, "Failed to import: " + t, ex);
						}

						// Close
						disposeWindow();
						return false;
					}

				}
			}

			new ReplaceWRP().showDialog(accessDM().accessMapView());

			// After the window is shown, the creature library console is requested so that a
			// creature can be dragged from it into the window.
			accessDM().demandLibraryConsole(Console_CreatureLibrary.class);

		}

	}
}
