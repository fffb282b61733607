/*
 * Runs the player-side combat command controls during initiative. The constructor binds the space
 * key to the Done button, and intializeCombatCommands hands one action per command to the combat
 * commands view. update shows those controls only while the game is in initiative. It enables them
 * only when the current creature is actionable by this user, and it refreshes the game time
 * display. Each action checks the same conditions again when triggered before it sends its command
 * name and the creature's UIN through the PC stub. Ignored attempts are logged as severe and
 * transport failures as warnings.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class D20OptionsControlPanel_PC extends D20OptionsControlPanel {
    private PC _pc;

    public D20OptionsControlPanel_PC(PC pc) {
        _pc = pc;

        // The trigger looks up the Done button only when space is pressed, so registering it here
        // does not need the combat commands to be initialized yet.
        registerDoneKeyTrigger();
    }

    @Override
    public void intializeCombatCommands() {
        D20Options_CombatCommands cmds = _pc.accessMainView().accessCombatCommands();
        // The name each action passes to its constructor is also the command string sent to the
        // server.
        cmds.init(new DoneAction(), new ChargeAction(), new ReadyAction(), new DelayAction());
    }

    public void recognizeRoll(Dice result) {
    }

    public void update() {
        GenericInitModel game = _pc.accessGame();
        GenericCreatureModel current = game.accessCurrentCreature();
        D20Options_CombatCommands control = _pc.accessMainView().accessCombatCommands();

        boolean busy = game.isInInit();
        control.setVisible(busy);

        // The enabled state is only changed while in initiative; otherwise the controls are hidden
        // anyway.
        if (busy)
            control.setEnabled(null != current && current.isActionable(_pc.accessUsername()));

        // The game returned by accessGame must be a PublicGameModel at runtime, or this cast
        // throws a ClassCastException.
        _pc.accessMainView().accessGameTime().refresh(((PublicGameModel) game).accessTime());
    }

    private class ReadyAction extends CombatCommandAction {
        private ReadyAction() {
            super("Ready");
        }
    }

    private class DelayAction extends CombatCommandAction {
        private DelayAction() {
            super("Delay");
        }
    }

    private class ChargeAction extends CombatCommandAction {
        private ChargeAction() {
            super("Charge");
        }
    }

    private class DoneAction extends CombatCommandAction {
        private DoneAction() {
            super("Done");
        }
    }

    /**
     * Subclasses differ only in their name, which serves as the button label, the tooltip key and
     * the command sent to the server.
     */
    private abstract class CombatCommandAction extends AbstractAction {
        private String commandName;

        protected CombatCommandAction(String name) {
            super(name);
            putValue(SHORT_DESCRIPTION, resolveTooltip(name));
            this.commandName = name;
        }

        /**
         * The initiative, current creature and actionable checks are repeated at click time, so a
         * command is only sent if the state still allows it when the button or key fires.
         */
        public final void actionPerformed(ActionEvent evt) {
            GenericInitModel game = _pc.accessGame();
            if (game.isInInit()) {
                GenericCreatureModel current = game.accessCurrentCreature();
                if (null != current) {
                    if (current.isActionable(_pc.accessUsername())) {
                        try {
                            // For example, ChargeAction sends "Charge" together with the current
                            // creature's UIN.
                            _pc.accessStub().initActionRequested(commandName, current.getUIN());
                        } catch (TransportException te) {
                            // A transport failure is only logged, and the user gets no message.
                            LoggingManager.warn(CombatCommandAction.class, "Failed to request init action", te);
                        }
                    } else
                        logIgnored("not actionable");
                } else
                    logIgnored("no current creature");
            } else
                logIgnored("not in init");
        }

        private void logIgnored(String reason) {
            LoggingManager.severe(CombatCommandAction.class, "Ignoring illegal attempt to control creature " + reason);
        }
    }

    private void registerDoneKeyTrigger() {
        _pc.registerKeyTrigger(new AbstractKeyTrigger(KeyEvent.VK_SPACE) {
            protected void trigger() {
                // doClick goes through the button, so when Done is disabled, pressing space fires
                // no action.
                _pc.accessMainView().accessCombatCommands().accessButton_Done().doClick();
            }
        });
    }
}
