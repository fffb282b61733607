/*
 * Provides a toggle button, also bound to the TOGGLE_COMBAT hot key, that switches the game
 * between initiative (combat) and free movement. Its selected state is read from the game only
 * once, at construction. Each press flips the game's in-init flag, plays a sound on the GM and
 * PCs, logs a message, repaints the maps and starts a BroadcastGameTask. When initiative is
 * entered, the user is then offered a new initiative roll if any creatures are active.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.BroadcastGameTask;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.init.ConfirmInitiativeWRP;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class CombatToggleArea extends JComponent
    {
    private final DM dm;

    private final JToggleButton toggleButton;

    private static final String
    	DROPPING_OUT_MSG = "[== Dropping out of initiative.  Free movement. ==]",
    	ENTERING_MSG = "[== Entering initiative.  Only top creature in the CreatureBar may move. ==]";

    public CombatToggleArea(final DM dmc)
        {
        this.dm = dmc;
        
        this.toggleButton = LAF.ToggleButton.png("exploreOrInit", new ToggleCombatAction());
        this.dm.registerKeyTrigger(JudgeHotKeys.Map.TOGGLE_COMBAT, this.toggleButton);
        GameModel game= this.dm.accessGameNative();
        this.toggleButton.setSelected(game.isInInit());
        
        setLayout(new BorderLayout());
        add(this.toggleButton, BorderLayout.CENTER);
        }
    
    private class ToggleCombatAction extends AbstractAction
        {
        private ToggleCombatAction()
            {putValue(Action.SHORT_DESCRIPTION, "Toggle between combat and free mode " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_COMBAT));}

        @Override
        public void actionPerformed(final ActionEvent evt)
            {
        	GameModel game= CombatToggleArea.this.dm.accessGameNative();
        	// The new value comes from the game model, not from the button's selected state, so
        	// the model stays the source of truth.
        	boolean newValue= ! game.isInInit();
			game.setInInit(newValue);
            if(newValue)
            	{
            	playAndLog((byte) 35,ENTERING_MSG);
            	// Runs after playAndLog has already started the broadcast, so the initiative
            	// prompt comes after players are told combat began.
            	confirmInitiative(game);
            	}
            else
            	{
            	playAndLog((byte) 36,DROPPING_OUT_MSG);
            	}
            }

		private void playAndLog(byte sound, final String msg)
			{
			CombatToggleArea.this.dm.playSoundOnGMandPCs(sound);
            CombatToggleArea.this.dm.addToGameLog(msg);
            CombatToggleArea.this.dm.accessMaps().repaint();
            
            CombatToggleArea.this.dm.accessMaps().repaint();
            
            new BroadcastGameTask(CombatToggleArea.this.dm);
			}

		private void confirmInitiative(GameModel game)
			{
			// The roll prompt appears only when there are active creatures; otherwise the user is
			// just told none are active, and the game stays in initiative.
			boolean hasActiveCreatures= ! game.accessActiveCreatures_DisplayOrder().isEmpty();
			if(hasActiveCreatures)
				{
				// Declining keeps the existing initiative order; accepting opens
				// ConfirmInitiativeWRP over the map console view.
				boolean editInitiative= D20LF.Dlg.showConfirmation(CombatToggleArea.this.dm.accessMainView(), "Roll new initiative?");
				if(editInitiative)
					{
					ConfirmInitiativeWRP wrp= new ConfirmInitiativeWRP(CombatToggleArea.this.dm);
					wrp.showDialog(CombatToggleArea.this.dm.accessMapConsoleView());
					}
				}
			else
				{D20LF.Dlg.showInfo(CombatToggleArea.this.toggleButton, "You have entered Iinitiative but no Creatures are currently Active.");}
			}
        }
    }
