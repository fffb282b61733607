/*
 * Shows the six ability scores as rows, each with a roll button and a score field paired with its
 * computed modifier. Typing in a score field recomputes its modifier. Unless listener suppression
 * is on, it also commits all six scores into the template and updates the listening contents, so
 * views such as the AC row can pick up a new Dex. A roll button reads its row's score and hands an
 * AbilityRoll to the supplied listener. A missing ability is shown as "-" and stored as
 * CreatureTemplate.NO_ABILITY.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AbilityRollListener;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.document.DocumentAdapter;
import com.lorbenix.jadvanced.document.NumericDocument;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

public class Content_Abilities
extends AbstractCreatureContent
{
	/**
	 * Receives every roll made from the buttons.
	 */
	private final AbilityRollListener listener;
	
	private final ScoreAndMod[] scoreAndMods;
	
	public Content_Abilities(AbstractApp<?> app, CreatureTemplate monster, AbilityRollListener listener, boolean editable){
		super(monster,editable);
		
		this.listener=listener;
		
		monster.getAbilities();
		
		this.scoreAndMods = new ScoreAndMod[6];
		
		setLayout(new GridLayout(6,1,0,2));

		// The byte loop index is the ability index passed to D20Rules.Ability and to getAbility
		// and setAbility.
		for(byte ability=0;ability<this.scoreAndMods.length;ability++){
			JPanel wrapper=PanelFactory.newClearPanel();
			
			JButton button = LAF.Button.common(new RollAbilityAction(ability));
			button.setSize(new Dimension(50, 26));
			wrapper.add(button);
			PanelFactory.fixWidth(wrapper, 50);
			
			JPanel brdrPnl=PanelFactory.newClearPanel(new BorderLayout(3,0));
			brdrPnl.add(wrapper,BorderLayout.WEST);

			// Rows are filled in index order. A row's field listener is attached only after its
			// initial text is set, so construction does not commit while later rows are still
			// null.
			this.scoreAndMods[ability]=new ScoreAndMod(ability,monster,editable);
			brdrPnl.add(this.scoreAndMods[ability],BorderLayout.CENTER);

			add(brdrPnl);
		}
	}

	public void verify()
			throws VerificationException {
		
	}

	@Override
	public void refresh() {
		CreatureTemplate monster=accessCreature();
		
		for(int ii=0;ii<this.scoreAndMods.length;ii++)
			this.scoreAndMods[ii].showAbility(monster);
	}

	@Override
	public void commit(CreatureTemplate monster){
		for(byte ii=0;ii<this.scoreAndMods.length;ii++){
			byte score=readAbility(ii);
			monster.setAbility(ii,score);
		}
	}
	
	private byte readAbility(int ii){
		return this.scoreAndMods[ii].readValue();
	}
	
	@Override
	protected void notifyCreatureContentChangedListener(){
		CreatureTemplate creature=accessCreature();
		commit(creature);
		super.notifyCreatureContentChangedListener();
	}
	
	private class RollAbilityAction
	extends AbstractAction
	{
		private final byte index;
		
		private RollAbilityAction(byte index){
			super(D20Rules.Ability.getName(index));
			this.index=index;
			putValue(Action.SHORT_DESCRIPTION,"Roll an Ability check for "+D20Rules.Ability.getFullName(index));
		}

		@Override
		public void actionPerformed(ActionEvent ae){
			try{
				final byte score=readAbility(this.index);

				// -127 marks a missing ability
				if(score==CreatureTemplate.NO_ABILITY){
					D20LF.Dlg.showInfo((Component)ae.getSource(), "This Creature does not have a "+D20Rules.Ability.getFullName(this.index)+'.');
					return;
				}

				// The roll carries the ability index and the modifier derived from the score, not
				// the score itself.
				AbilityRoll roll=new AbilityRoll(this.index,D20Rules.Ability.getMod(score));

				Content_Abilities.this.listener.recognizeAbilityRoll(roll);
			}catch(NumberFormatException nfe){
				scoreAndMods[this.index].requestFocus();
				D20Sound.beep();
			}
		}
	}
	
	private class ScoreAndMod
	extends JComponent
	{
		private final byte index;
		private final JTextField scoreField;
		private final JTextField modField;
		
		private ScoreAndMod(byte index, CreatureTemplate monster, boolean editable){
			this.index=index;
			this.scoreField = D20LF.T.field("", new NumericDocument(2,true,false), 20, 3);
			// Runs before the document listener is attached, so setting the first text neither
			// updates the modifier nor notifies; updateMod below sets the modifier.
			showAbility(monster);
			this.scoreField.setHorizontalAlignment(SwingConstants.CENTER);
			// Both inserts and removals recompute the modifier, so a setText that replaces
			// existing text removes and then inserts, and notifies twice when not suppressed.
			this.scoreField.getDocument().addDocumentListener(new DocumentAdapter(){
				public void insertUpdate(DocumentEvent e) { 
					updateMod();
					
					if(!Content_Abilities.this.isListenerSuppressed())
						Content_Abilities.this.notifyCreatureContentChangedListener();
				}
				public void removeUpdate(DocumentEvent e) {
					updateMod();
					
					// Removal skips the commit too while suppression is on.
					if(!Content_Abilities.this.isListenerSuppressed())
						Content_Abilities.this.notifyCreatureContentChangedListener();
				}
			});
			
			this.modField = D20LF.T.field("", 20);
			this.modField.setHorizontalAlignment(SwingConstants.CENTER);
			this.modField.setEditable(false);
			this.modField.setFocusable(false);
			updateMod();
			
			if(!editable)
				this.scoreField.setEditable(false);
			
			setLayout(new GridLayout(1,2,3,0));
			
			add(this.scoreField);
			add(this.modField);
		}
		
		/**
		 * Blank text or a lone "-" shows "-". A score above 127 or below 0 is treated as 10. A
		 * modifier of zero or more gets a "+" sign, so zero shows as "+0".
		 */
		private void updateMod(){
			String rawScore=this.scoreField.getText().trim();
			
			if(rawScore.isEmpty() || "-".equals(rawScore)){
				this.modField.setText("-");
			}else{
				int scoreValue=Integer.parseInt(rawScore);
				if(scoreValue>Byte.MAX_VALUE || scoreValue<0)
					scoreValue=10;
					
				int mod=D20Rules.Ability.getMod(scoreValue);
				String modStr=Integer.toString(mod);
				if(mod>=0)
					modStr='+'+modStr;
				this.modField.setText(modStr);
			}
		}
		
		/**
		 * Follows the same rules as updateMod, so the stored value matches the modifier shown:
		 * blank or "-" gives NO_ABILITY, and out-of-range scores become 10. Text that does not
		 * parse raises IllegalStateException.
		 */
		private byte readValue() throws NumberFormatException{
			try{
				String rawScore=this.scoreField.getText().trim();
				
				if(rawScore.isEmpty() || "-".equals(rawScore))
					return CreatureTemplate.NO_ABILITY;
				
				 int scoreValue=Integer.parseInt(rawScore);
				if(scoreValue>Byte.MAX_VALUE || scoreValue<0)
					scoreValue=10;
			
				return (byte)scoreValue;
			}catch(NumberFormatException nfe)
		    {
			   throw new IllegalStateException("ScoreAndMod was never verified");
		    }
		}
		
		/**
		 * NO_ABILITY is shown as "-", the same text readValue maps back to NO_ABILITY.
		 */
		private void showAbility(CreatureTemplate monster){
			byte scoreValue=monster.getAbility(this.index);
			String scoreText=scoreValue!=CreatureTemplate.NO_ABILITY?Byte.toString(scoreValue):"-";
			this.scoreField.setText(scoreText);
		}
	}

}
