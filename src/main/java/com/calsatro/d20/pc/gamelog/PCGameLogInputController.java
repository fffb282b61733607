/*
 * Supplies the PC app's game-log input panel with its commands, all bound to one PC instance, and
 * names the broadcast command as the default for plain input. The broadcast command is built once
 * in the constructor, so the default command is the same object that heads every list from
 * defineCommands. The other four commands are built anew on each call. The network-busy indicator
 * is never requested.
 */
package com.calsatro.d20.pc.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.command.DisplayHelpCommand;
import com.calsatro.d20.common.command.DisplayHelpCommandShortcut;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.command.PCBroadcastMessageCommand;
import com.calsatro.d20.pc.command.PCRollDiceCommand;
import com.calsatro.d20.pc.command.PCSendTellCommand;

import java.util.ArrayList;
import java.util.List;

public class PCGameLogInputController implements EnhancedGameLogInputPanel.Controller {

	private final PC _pc;
	/**
	 * Kept as a field so that defineCommands and defineDefaultCommand hand out the same instance
	 * rather than two separate broadcast commands.
	 */
	private final CommandTemplate _broadcastCommand;

	public PCGameLogInputController(PC pc) {
		_pc = pc;
		_broadcastCommand = new PCBroadcastMessageCommand(_pc);
	}

	@Override
	public AbstractApp accessApp() {
		return this._pc;
	}

	@Override
	public List<CommandTemplate> defineCommands() {
		List<CommandTemplate> commands = new ArrayList<CommandTemplate>();

		commands.add(_broadcastCommand);

		commands.add(new PCRollDiceCommand(_pc));

		commands.add(new PCSendTellCommand(_pc));

		commands.add(new DisplayHelpCommand(_pc));

		commands.add(new DisplayHelpCommandShortcut(_pc));

		return commands;
	}

	@Override
	public CommandTemplate defineDefaultCommand() {
		return this._broadcastCommand;
	}

	@Override
	public boolean showNetworkBusy() {
		return false;
	}

}
