/*
 * Drives the DM's combat command buttons during initiative. It listens to the DM's game model, and
 * each change to population, active creatures or initiative mode sends it through
 * updateCombatCommands. That method shows the buttons only while in initiative, enables them only
 * when there is a current creature, and then saves the game and maps inline. Each button is an
 * InitAction that hands its name and the current creature's UIN to the DM, and a hotkey fires the
 * Done button.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.command.DMSaveGameAndMapsCommand;
import com.calsatro.d20.dm.game.GameModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class D20OptionsControlPanel_DM extends D20OptionsControlPanel implements GameModelListener {
	private final DM dm;

	public D20OptionsControlPanel_DM(DM dm) {
		this.dm = dm;

		// Registering here makes the three listener callbacks at the end of the class refresh the
		// buttons on every model change.
		this.dm.accessGameNative().addGameModelListener(this);

		initKeyTrigger();
	}

	@Override
	public void intializeCombatCommands() {
		this.dm.accessMainView().accessCombatCommands()
				.init(new InitAction("Done"), new InitAction("Charge"), new InitAction("Ready"), new InitAction("Delay"));
	}

	private void initKeyTrigger() {
		// The hotkey clicks the Done button rather than calling the DM directly, so it goes
		// through the same InitAction path, including its check for a missing creature.
		this.dm.registerKeyTrigger(new AbstractKeyTrigger(CommonHotKeys.Creature.NEXT_INIT) {
			@Override
			protected void trigger() {
				D20OptionsControlPanel_DM.this.dm.accessMainView().accessCombatCommands().accessButton_Done()
						.doClick();
			}
		});
	}

	private void updateCombatCommands(GameModel model) {
		D20Options_CombatCommands commands = this.dm.accessMainView().accessCombatCommands();

		boolean inInit = model.isInInit();
		commands.setVisible(inInit);
		if (inInit) {
			// Enabled state is only set while in initiative; outside it the panel is hidden and
			// keeps its last enabled state.
			commands.setEnabled(this.dm.accessGameNative().accessCurrentCreature() != null);
		}
		// This runs on every model change, whether or not initiative is active.
		DMSaveGameAndMapsCommand.runInline(this.dm);
	}

	@SuppressWarnings("serial")
	private class InitAction extends AbstractAction {
		private final String actionName;

		protected InitAction(String name) {
			super(name);
			putValue(Action.SHORT_DESCRIPTION, resolveTooltip(name));
			actionName = name;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			GenericCreatureModel model = dm.accessGameNative().accessCurrentCreature();
			// A click with no current creature does nothing.
			if (null != model)
				dm.initActionRequested(this.actionName, model.getUIN());
		}
	}

	@Override
	public void populationChanged(AbstractGameModel model) {
		// The cast assumes the DM's game model is always a GameModel; any other subclass would
		// throw ClassCastException.
		updateCombatCommands((GameModel) model);
	}

	@Override
	public void activesChanged(AbstractGameModel model) {
		updateCombatCommands((GameModel) model);
	}

	@Override
	public void initModeChanged(AbstractGameModel model) {
		updateCombatCommands((GameModel) model);
	}
}
