/*
 * Non-modal dialog in which the game master edits a creature, either one in play or a plain
 * template. It builds on the inspection view: content panels work on a working copy, the portrait
 * opens an image chooser, and the items panel is the DM inventory panel. On OK, six panels are
 * verified, then every registered panel commits into the original's template, and for an in-play
 * creature the creature is sent out and the game and map are refreshed. Attack, skill, spell, save
 * and ability requests reach the DM only when the creature is found in the current game; otherwise
 * a dialog says it is only a template.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.AbstractCreatureContent;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.creature.view.InspectCreatureView;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class EditCreatureView extends InspectCreatureView {
	
	private final DM dm;
	private final CreatureInPlay creaturePlay;
	/**
	 * Used only in the window title.
	 */
	private final String moduleName;

	/**
	 * establishListeners runs last, linking content panels so that changes in one update the
	 * dependent ones.
	 */
	public EditCreatureView(DM dm, CreatureInPlay creaturePlay, String moduleName) {
		super(dm, creaturePlay, false);
		this.dm = dm;
		this.creaturePlay = creaturePlay;
		this.moduleName = moduleName;
		
		setModal(false);			
		
		setLayout(new BorderLayout());
		add(buildContent(), BorderLayout.CENTER);
		
		establishListeners();
	}
	
	/**
	 * Installs a cancel button whose action only disposes the window, so cancelling commits
	 * nothing.
	 */
	protected void prepareEnhancedWindowContent(Component content) {
		super.prepareEnhancedWindowContent(content);

		JButton cancel = new JButton(new CancelAction());
		setButton_Cancel(cancel);
	}
	
	private class CancelAction extends AbstractAction{
		private CancelAction() {
			super("HiddenCancel");
		}
		public void actionPerformed(ActionEvent e) {
			disposeWindow();
		}
	}

	protected boolean isTemplateEditable() {
		return true;
	}

	/**
	 * Portrait is a 128 by 128 status view of the working copy that acts as a button: a click runs
	 * Clicker to pick a new image, and the tooltip appears only when the DM has tooltips enabled.
	 */
	protected JComponent buildContent_Pic() {
		_contentCreatureStatus = new CreatureStatusView(dm, _creatureWorkingCopy, false);
		new ButtonMimicAdapter(_contentCreatureStatus, new Clicker());
		_contentCreatureStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
		if(dm.showTooltips())
			_contentCreatureStatus.setToolTipText("Click to change image");
		
		_contentCreatureStatus.setPreferredSize(new Dimension(128,128));
		
		JPanel panel = PanelFactory.newClearPanel();
		panel.add(_contentCreatureStatus, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Lists entries under the "CTR" category from the resource store; if the read fails, the error
	 * is logged and shown, and the chooser opens over an empty list instead of failing.
	 */
	public static CategoryEntityChooserView buildChooser(DM dm, JComponent relation) {
		Collection element;
		try {
			element = dm.accessRES().getListing("CTR");
		}
		catch(IOException ioe) {
			String error = "Failed to get entity listing";
			LoggingManager.warn(Clicker.class, error ,ioe);
			D20LF.Dlg.showError(relation, error +" - see log");
			element = new ArrayList();
		}

		return new CategoryEntityChooserView(dm, "CTR", element);
	}

	/**
	 * The picked image ID goes only to the clicked status view; it reaches the template when
	 * commitTemplate copies it on OK.
	 */
	private class Clicker implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			CategoryEntityChooserView chooser = buildChooser(dm, EditCreatureView.this);
			
			chooser.showDialog(EditCreatureView.this);
			if(!chooser.isCancelled()){
				CreatureStatusView view = (CreatureStatusView) e.getSource();
				view.assignImageID(chooser.getSelectedID());
			}
		}
	}

	/**
	 * The items panel edits the working copy's template; the immediate flag is not used.
	 */
	protected Content_Items buildContent_Items(boolean immediate) {
		return new DMContent_Items(this.dm, this._creatureWorkingCopy.getTemplate(), this.creaturePlay);
	}
	
	/**
	 * Writes into the original creature's template, not the working copy: the image ID first, then
	 * each registered content panel commits its values, and last the version is stamped with the
	 * current application version.
	 */
	private void commitTemplate() throws VerificationException {
		final CreatureTemplate template = _creatureOriginal.getTemplate();	
		template.setImageID(_contentCreatureStatus.getImageID());
		Iterator iterator = accessRegisteredContent();
		while(iterator.hasNext()){
			((AbstractCreatureContent) iterator.next()).commit(template);
		}	
		template.setVersion(D20.VERSION);
	}

	/**
	 * Only name, module name, HP, AC, speed and abilities are verified; a failure throws before
	 * anything is committed, while other panels commit without checks.
	 */
	protected void recognizePressedOK() throws Exception {
		try{
			_contentName.verify();
			_contentModuleName.verify();
			_contentHP.verify();
			_contentAC.verify();
			_contentSpeed.verify();
			_contentAbilities.verify();
			
			//commit regardless
			commitTemplate();
			
			// creaturePlay is null when a bare template is edited, and then nothing is sent or
			// refreshed.
			if(creaturePlay!=null){
				dm.accessChannels().sendCreature(creaturePlay);
				dm.accessGameNative().notifyPopulationChanged();
				dm.accessMapView().refresh();
			}
			
		}
		catch(VerificationException ve){
			// Verification failures pass through unchanged; any other error is logged and wrapped,
			// so callers only ever see VerificationException.
			throw ve;
		}
		catch(Exception e){
			LoggingManager.severe(EditCreatureView.class, "Unexpected error", e);
			throw new VerificationException("Unexpected error",e);
		}
	}

	
	/**
	 * Returns the original's template, which holds the committed edits after OK.
	 */
	public CreatureTemplate getTemplate(){
		return _creatureOriginal.getTemplate();
	}
	
	
	
	public String getTitle() {
		return "Edit " + moduleName + " Creature";
	}
	
	protected void establishListeners(){
		
		_contentClasses.addListeningContent(this._contentSpells);
		_contentClasses.addListeningContent(this._contentOverrideBAB);
		_contentAbilities.addListeningContent(this._contentAC);
		_contentAbilities.addListeningContent(this._contentSkills);
		_contentMaxDexBonus.addListeningContent(this._contentAC);
		_contentSize.addListeningContent(this._contentAC);
	}

	/**
	 * True only when creaturePlay exists and the game still finds a creature with its UIN; a
	 * creature removed from the game counts as a template.
	 */
	private boolean isInGame() {
		return (this.creaturePlay != null && dm.accessGameNative().accessCreatureByUIN(this.creaturePlay.getUIN()) != null);
	}
	
	public void recognizeAttack(DeclaredCreatureAttack plan) {
		if(isInGame())
			dm.recognizeAttack(plan);
		else
			D20LF.Dlg.showInfo(this, "Attack rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
	}
	public void recognizeSkillRoll(GenericSkill plan) {
		if(isInGame())
			dm.recognizeSkillRoll(creaturePlay, plan);
		else
			D20LF.Dlg.showInfo(this, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
	}
	public void recognizeSpellBeingCast(SpellBeingCast bcs) {
		if(isInGame()){
			// OK is triggered before the spell is cast from the working copy.
			doClick_OK();
			dm.recognizeSpellBeingCast(_creatureWorkingCopy, bcs);
		}
		else
			D20LF.Dlg.showInfo(this, "Spell Casting is not available because this is just a Creature Template.  Drag this Template to the game first.");

	}
	
	public void recognizeSavingThrow(SavingThrow st){
		if(isInGame()){
			dm.recognizeSave(creaturePlay, st);
		}
		else
			D20LF.Dlg.showInfo(this, "Rolling Saving Throws is not available because this is just a Creature Template.  Drag this Template to the game first.");
	}
	
	public void recognizeAbilityRoll(AbilityRoll ar) {
		if(isInGame()){
			dm.recognizeAbilityRoll(creaturePlay, ar);
		}
		else
			D20LF.Dlg.showInfo(this, "Rolling Abilities is not available because this is just a Creature Template.  Drag this Template to the game first.");
	}

	/**
	 * Returns the working copy's UIN when in game, otherwise 0.
	 */
	protected long accessUINForUsingSpecialAbilities() {
		return isInGame()?this._creatureWorkingCopy.getUIN():0;
	}
}
