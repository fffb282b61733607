/*
 * Builds the judge's "Alter" menu of commands that change the creatures selected on the map.
 * buildItems registers each trigger through addTrigger and returns the menu components in display
 * order. Initiative, size and rest come from their own menu objects, which are registered as
 * listeners. Each trigger receives the selected creatures as an array and does one of three
 * things: changes them directly, opens a dialog or wizard first, or hands a card or decision to
 * the DM app. The action classes fetch their own targets and apply one change to each creature,
 * then refresh the map view.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.actioncard.AssignCreatureOwnerCard;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.EditCreatureView;
import com.calsatro.d20.dm.creature.merge.MergeCreatureWizard;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

public final class JudgeMenu_Creature_Alter extends JudgeMenu_Creature_Abstract {

	public JudgeMenu_Creature_Alter(DM app) {
		super(app);
	}
	
	@Override
	protected String declareName() {
		return "Alter";
	}

	@Override
	protected Component[] buildItems() {
		// This trigger is registered through addTrigger, but its component is kept out of the
		// returned array, so it gets no entry of its own here. The Visibility submenu offers the
		// three explicit states instead.
		addTrigger(new ToggleVisibilityCreatureTrigger());
		
		// The null entries fall between groups of related commands, the same convention
		// visibilityMenu uses to mark separators.
		return new Component[] {
				addTrigger(new CreatureTrigger_CreateEffect()),
				initiativeMenu(),
				visibilityMenu(),
				sizeMenu(),
				null,
				D20LF.Mn.menuItem(new CreatureAction_ToggleHoldRelease()),
				restMenu(),
				null,
				addTrigger(new CreatureTrigger_Owner()),
				addTrigger(new CreatureTrigger_Team()),
				addTrigger(new CreatureTrigger_Image()),
				addTrigger(new CreatureTrigger_TopLabel()),
				addTrigger(new CreatureTrigger_BottomLabel()),
				null,
				addTrigger(new CreatureTrigger_Merge()),
				addTrigger(new CreatureTrigger_Replace())
		};
	}
	
	/**
	 * Each submenu builder creates its own menu object and registers it with addListener before
	 * returning its JMenu, so that object stays connected to this menu's updates.
	 */
	private JMenu restMenu() {
		JudgeMenu_Creature_Rest menu = new JudgeMenu_Creature_Rest(accessDM());
		addListener(menu);
		return menu.accessMenu();
	}
	
	private JMenu initiativeMenu() {
		JudgeMenu_Creature_Initiative menu = new JudgeMenu_Creature_Initiative(accessDM());
		addListener(menu);
		return menu.accessMenu();
	}
	
	private JMenu visibilityMenu() {
		JMenu menu = D20LF.Mn.menu("Visibility");
		
		Action[] actions ={
			new CreatureAction_Visible(), 
			new CreatureAction_Invisible(), 
			new CreatureAction_Dynamic()};
		
		// None of the three actions is null, so this loop adds no separator and yields three items
		// in a fixed order.
		for (int i = 0; i < actions.length; i++) {
			if(actions[i] == null)
				menu.addSeparator();
			
			menu.add(D20LF.Mn.menuItem(actions[i]));
		}
		
		return menu;		
	}
	
	private JMenu sizeMenu() {
		JudgeMenu_Creature_Size menu = new JudgeMenu_Creature_Size(accessDM());
		addListener(menu);
		return menu.accessMenu();
	}
	
	private class CreatureTrigger_Owner extends CreatureTrigger_Abstract {

		private CreatureTrigger_Owner() { 
			super("Owner", JudgeHotKeys.Creature.OWNER, accessDM());
			// Raising the target limit to the ceiling lets a multi-creature selection reach
			// trigger; Merge is the one trigger here that skips this call.
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] creatures) {
			// The whole selection goes to a single card as a list, so one owner choice covers
			// every selected creature.
			AssignCreatureOwnerCard card = new AssignCreatureOwnerCard(accessDM(), toList(creatures));
			accessApp().demandCard(card);
		}
	}
	
	private class CreatureTrigger_Team extends CreatureTrigger_Abstract {

		private CreatureTrigger_Team() {
			super("Team", accessDM());
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] creatures) {
			accessDM().demandDecision(new TeamDecisionVC(creatures));
		}

		/**
		 * A dialog that edits the team of every creature in the selection at once; plays is fixed
		 * at construction, while teamCombo exists only after buildContent_Body runs.
		 */
		private class TeamDecisionVC extends DecisionVC {

			private final AbstractCreatureInPlay[] plays;
			
			private JComboBox teamCombo;
			
			private TeamDecisionVC(
					AbstractCreatureInPlay[] plays) {
				super("Change Team");
				this.plays = plays;
			}

			@Override
			protected JComponent buildContent_Body() {
				teamCombo = D20LF.Spcl.comboTeam();
				
				// The combo starts on the first creature's team, using the team number directly as
				// the combo index; every element is assumed to be a CreatureInPlay.
				CreatureInPlay play = (CreatureInPlay) plays[0];
				teamCombo.setSelectedIndex(play.getTemplate().getTeam());
				
				// With two or more creatures no single name fits, so the label reads "Assign Team
				// for multiple".
				String who = (plays.length == 1) ? play.getName() : "multiple";
				
				JComponent form = D20LF.Pnl.labeled("Assign Team for " + who, teamCombo);
				form.setBorder(D20LF.Brdr.padded(4));
				
				return form;
			}
	
			@Override
			public void commit() {
				// The selected index is cast to a byte and written as the team. For example,
				// choosing index 3 sets team 3 on every creature, overwriting whatever teams they
				// had before.
				for(int i = 0; i < plays.length; i += 1){
					((CreatureInPlay) plays[i]).getTemplate().setTeam((byte)teamCombo.getSelectedIndex());
				}
				// The refresh makes the new teams show on the map.
				accessDM().accessMapView().refresh();
			}

			@Override
			public void cleanup() {
				
			}
			
		}
	}
	
	private class CreatureTrigger_Merge extends CreatureTrigger_Abstract {

		private CreatureTrigger_Merge() {
			super("Merge...", accessDM()); 
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] jobs) {
			DM app = accessDM();
			// Only the first creature is used, because this trigger never raises its target limit.
			CreatureInPlay play = (CreatureInPlay) jobs[0];
			
			// Any active effect blocks the merge with a message, and the wizard is never shown.
			if(play.hasEffects()) {
				D20LF.Dlg.showInfo(accessDM().accessMapView(), "Merging is not allowed on a Creature with active Effects. Please cancel all Effects on this Creature and try again.");
				return;
			}
			
			MergeCreatureWizard job = new MergeCreatureWizard(app, play);
			job.showDialog(app.accessFrame());
		}
	}
	
	private class CreatureTrigger_Replace extends CreatureTrigger_Abstract {
		
		CreatureTrigger_Replace() {
			super("Bulk Replace...", accessDM());
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] jobs) {
			DM app = accessDM();
			GenericMapView view = app.accessMapView();
			
			//ask for confirmation for each creature being replaced that has active effects
			for(AbstractCreatureInPlay creature:jobs) {
				if(creature.hasEffects()) {
					if(!D20LF.Dlg.showConfirmation(view, "At least one of the Creatures being replaced has an active Effect.\n\nTo avoid the potential consequences of any debuffs you should remove all effects on the Creature(s) first and do a Replace. Do you wish to proceed anyway?"))
						return;
				}
			}
			
			BulkCreatureReplaceWRP job = new BulkCreatureReplaceWRP(app, jobs);
			job.showDialog(view);
			
			// The creature library console is opened only when the replace dialog was not
			// cancelled.
			if(!job.isCancelled()) {
				accessDM().demandLibraryConsole(Console_CreatureLibrary.class);
			}
			
		}
	}
	
	private class CreatureTrigger_BottomLabel extends CreatureTrigger_AbstractLabel {
		
		CreatureTrigger_BottomLabel(){
			super("Bottom", JudgeHotKeys.Creature.BOTTOM_LABEL);
		}
		
		protected CreatureLabel read(AbstractCreatureInPlay creature) {
			return creature.getTemplate().getBottomLabel();
		}
		
		protected void write(CreatureLabel label, AbstractCreatureInPlay creature) {
			creature.getTemplate().setBottomLabel(label);
		}
	}
	
	private class CreatureTrigger_TopLabel extends CreatureTrigger_AbstractLabel {
		
		CreatureTrigger_TopLabel(){
			super("Top", JudgeHotKeys.Creature.TOP_LABEL);
		}
		
		protected CreatureLabel read(AbstractCreatureInPlay creature) {
			return creature.getTemplate().getTopLabel();
		}
			
		protected void write(CreatureLabel label, AbstractCreatureInPlay creature) {
			creature.getTemplate().setTopLabel(label);
		}
	}

	/**
	 * Shared logic for editing the top and bottom labels; subclasses supply only read and write
	 * for their own label slot, and name holds the dialog prefix, such as "Top".
	 */
	private abstract class CreatureTrigger_AbstractLabel extends CreatureTrigger_Abstract {

		private final String name;
		
		CreatureTrigger_AbstractLabel(String name_label, KeyStroke accelerator_opt){
			super(name_label + " Label", accelerator_opt, accessDM());
			this.name = name_label;
			assignMaxTargetsToCeiling();
		}

		
		protected abstract CreatureLabel read(AbstractCreatureInPlay creature);
		
		protected abstract void write(CreatureLabel label, AbstractCreatureInPlay creature);
		
		@Override
		protected final void trigger(AbstractCreatureInPlay[] jobs) {
			
			//build the label from the jobs
			CreatureLabel label = null;
			for(AbstractCreatureInPlay job:jobs) {
				
				if(null==label) {
					label = new CreatureLabel(read(job));
				}
				else {
					CreatureLabel current = read(job);
					if(label.getMode() != current.getMode()) {  //mode must match to be considered for merge
						label.setMode(CreatureLabel.Mode.Off);
					}
					
					label.setCustom(LAF.longestSubstring(label.getCustom(), current.getCustom()));
				}
				
			}
			
			// The dialog opens already filled with the folded label, so a mixed selection begins
			// from what the creatures have in common.
			CreatureLabel.CreatureLabelWRP job = new CreatureLabel.CreatureLabelWRP(name, label);
			GenericMapView view = accessDM().accessMapView();
			job.showDialog(view);
			
			if(!job.isCancelled()) {
				label = job.getResult();
				
				//should write the same label information to each creature in selection
				for(AbstractCreatureInPlay creature:jobs) {
					// Each creature receives its own new CreatureLabel built from the result, so
					// no two creatures share one label object.
					write(new CreatureLabel(label), creature);
				}
				
				view.refresh();
			}
		}
	}

	private class CreatureTrigger_Image extends CreatureTrigger_Abstract {

		CreatureTrigger_Image(){
			super("Image", accessDM());
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] jobs) {
			DM app = accessDM();
			
			GenericMapView view = app.accessMapView();
			// The chooser is built with the map view as its parent and shown modally from there; a
			// cancelled choice leaves every image unchanged.
			CategoryEntityChooserView chooser = EditCreatureView.buildChooser(app, view);
			chooser.showDialog(view);
			
			if(!chooser.isCancelled()) {
				
				short id = chooser.getSelectedID();
				
				for(AbstractCreatureInPlay creature:jobs) {
					// One image ID is applied to every creature in the selection.
					creature.getTemplate().setImageID(id);
				}
				
				// The population-changed notice is sent here instead of the map refresh that the
				// other triggers use.
				app.accessGameNative().notifyPopulationChanged();
			}
		}
	}
	
	private class ToggleVisibilityCreatureTrigger extends CreatureTrigger_Abstract {
		
		private ToggleVisibilityCreatureTrigger() {
			super("Visibility", JudgeHotKeys.Creature.VISIBILITY, accessDM());
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			// The next state comes only from the first creature's mask: NONE goes to FOW, FOW goes
			// to ALL, and anything else goes to NONE. For example, if the first creature is FOW
			// and the second is NONE, both become ALL.
			int visibilityMask = ((CreatureInPlay)targets[0]).getVisibilityMask();
			int newMask = DM.MASK_NONE;
			
			//toggle mask based on old value.
			if(visibilityMask == DM.MASK_NONE) {
				newMask = DM.MASK_FOW;
			}
			else if(visibilityMask == DM.MASK_FOW) {
				newMask = DM.MASK_ALL;
			}
			else {
				newMask = DM.MASK_NONE;
			}
			
			//assign new mask...
			for(int ind=0; ind<targets.length; ind+=1) {
				((CreatureInPlay)targets[ind]).setVisibilityMask(newMask);
			}
			
			//announce the new visibility state
			DM map = (DM)accessApp();
			// The message names the new state, counts the creatures when more than one is
			// selected, and explains who can see them; it is built from the same three cases as
			// the mask itself.
			StringBuffer msgBuilder = new StringBuffer();
			
			if(newMask == DM.MASK_NONE) {
				msgBuilder.append("VISIBLE");
			}
			else if(newMask == DM.MASK_ALL) {
				msgBuilder.append("INVISIBLE");
			}
			else {
				msgBuilder.append("DYNAMIC (Fog of War)");
			}
			msgBuilder.append("\n--------------------------------------\nSelected ");
			if(targets.length >1) {
				msgBuilder.append(targets.length).append(" Creatures are now ");
			}
			else {
				msgBuilder.append("Creature is now ");
			}
			
			if(newMask == DM.MASK_NONE) {
				msgBuilder.append("visible to all Players.");
			}
			else if(newMask == DM.MASK_ALL) {
				msgBuilder.append("invisible to all Players, except Owners.");
			}
			else {
				msgBuilder.append("invisible if completely covered by Fog of War, except to Owners.");
			}
			
			map.displaySystemMessage(msgBuilder.toString());
			// After the message is shown, a repaint redraws the map so the new visibility appears
			// at once.
			map.accessMapView().repaint();
		}
	}

	private class CreatureAction_Dynamic extends CreatureAction {
		
		private CreatureAction_Dynamic(){
			this.putValue(NAME, "Dynamic");
			this.putValue(SHORT_DESCRIPTION, "Creature is visible unless 100% covered by Fog of War");
		}
		
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_FOW);
		}
	}
	
	private class CreatureAction_Invisible extends CreatureAction {
		
		private CreatureAction_Invisible(){
			this.putValue(NAME, "Invisible");
			this.putValue(SHORT_DESCRIPTION, "Creature is always invisible to everyone but the owner");
		}
		
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_ALL);
		}
	}

	private class CreatureAction_Visible extends CreatureAction {
		
		private CreatureAction_Visible(){
			this.putValue(NAME, "Visible");
			this.putValue(SHORT_DESCRIPTION, "Creature is always visible to everyone");
		}
		
		protected void actOnTarget(CreatureInPlay target) {
			target.setVisibilityMask(DM.MASK_NONE);
		}
	}
	
	private class CreatureAction_ToggleHoldRelease extends CreatureAction {
		
		private CreatureAction_ToggleHoldRelease(){
			this.putValue(NAME, "Hold / Release");
		}
		
		protected void actOnTarget(CreatureInPlay target) {
			// Each target flips its own hold state, so in a mixed selection held creatures are
			// released and free ones are held.
			target.setImmobilized(!target.isImmobilized());
		}
	}

	/**
	 * The base for the menu-item actions. actionPerformed asks the menu's target for the selected
	 * creatures and passes each one to actOnTarget.
	 */
	private abstract class CreatureAction extends AbstractAction {

		public final void actionPerformed(ActionEvent evt) {
			DM app = (DM)accessApp();

			try {
				// Every target is cast to CreatureInPlay. If anything throws, the error is logged
				// and the remaining targets are skipped, but the map refresh below still runs.
				AbstractCreatureInPlay[] targets = accessTarget().accessTargets(app);
				for(int ind=0; ind<targets.length; ind+=1) {
					actOnTarget((CreatureInPlay)targets[ind]);
				}
			}	
			catch( Exception exc ) {
				LoggingManager.severe(CreatureAction.class, "Unexpected exception", exc);
			}

			app.accessMapView().refresh();
		}
		
		protected abstract void actOnTarget(CreatureInPlay target);
	}

	private class CreatureTrigger_CreateEffect extends CreatureTrigger_Abstract {

		private CreatureTrigger_CreateEffect() { 
			super("Effect", JudgeHotKeys.Creature.EFFECT, accessDM()); 
			// A minimum of zero targets lets an effect be created even when no creature is
			// selected.
			assignMinTargets(0); //allowed to create effects on zero targets
			assignMaxTargetsToCeiling();
		}
		
		@Override
		protected void trigger(AbstractCreatureInPlay[] targets) {
			DM app = accessDM();
			
			// The decision starts from a new SpecialAbility and the value 0L, and the selected
			// creatures are assigned as its targets before it is handed to the app.
			DecisionVC_UseSpecialAbility decision = DecisionVC_UseSpecialAbility.buildSpecialAbility(app, 0L, new SpecialAbility());

			// The array is copied into a list in selection order, because assignTargets takes a
			// list.
			ArrayList list = new ArrayList<AbstractCreatureInPlay>(targets.length);
			for(int ind=0; ind<targets.length; ind+=1) {
				list.add(targets[ind]);
			}

			decision.assignTargets(list);
			app.demandDecision(decision);
		}
	}
}
