/*
 * Registry of chat commands keyed by name, created with a default "high chat" command and with
 * "commands" already registered. parseCommand(String) resolves "/name rest" input by exact name,
 * then by unique prefix. Several prefix matches are reported in the game log and nothing runs.
 * Unknown commands and plain text go to high chat with the whole input. The chosen command and its
 * parameters are handed to D20LF.swingSafe wrapped in a SafeRunCommand.
 */
package com.calsatro.d20.common.command;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CommandCluster {

	private final HashMap<String, CommandTemplate> commandsByName;
	private final CommandTemplate HIGH_CHAT;

	public final static String COMMAND_PREFIX = "/";

	public final static String HEADER_SYSTEM = "SYSTEM >> ";
	
	private final AbstractApp app;

	/**
	 * Create a command cluster instance.
	 * @param app the {@link AbstractApp}
	 * @param highChat the command used for "high chat", which is the default command if no command is given.
	 */
	public CommandCluster(AbstractApp app, CommandTemplate highChat) {
		this.app = app;
		this.commandsByName = new HashMap<String, CommandTemplate>();
		// Registered before HIGH_CHAT is assigned; the constructor does not use HIGH_CHAT, so the
		// order has no effect here.
		registerCommand(new DisplayAllCommandsCommand(this.app, this));
		this.HIGH_CHAT = highChat;
	}

	public void registerCommand(CommandTemplate command) {
		String name = command.getName();
		// A later command with the same name replaces the earlier one and logs a warning.
		CommandTemplate replaced = commandsByName.put(name, command);
		if (replaced != null)
			LoggingManager.warn(CommandCluster.class, "Replacing command " + name);
	}
	
	/**
	 * 
	 * @return an immutable {@link List} of all of the installed {@link CommandTemplate}s.
	 */
	List<CommandTemplate> accessCommands() {
		// The list is a copy in the map's iteration order, not sorted.
		return Collections.unmodifiableList(new ArrayList<CommandTemplate>(this.commandsByName.values()));
	}

	private static String extractCommandName(String commandText) {
		// A bare "/" counts as plain text, not a command.
		if(commandText.equals(COMMAND_PREFIX))
			return null;
		else if(commandText.startsWith(COMMAND_PREFIX)){
			int firstSpace = commandText.indexOf(" ");
			if(firstSpace==-1)
				firstSpace = commandText.length();
			// "/roll 2d6" has its first space at 5, giving substring(1, 5) = "roll"; "/help" has
			// no space and gives "help".
			return commandText.substring(commandText.indexOf(COMMAND_PREFIX)+1, firstSpace);
		}else
			return null;
	}
	
	public void parseCommand(String input) {
		CommandTemplate command;
		String param;
		
		String commandName = extractCommandName(input);
		if(null==commandName) {
			command = this.HIGH_CHAT;
			param = input;
		} else {
			commandName = commandName.toLowerCase();
			// The typed name is lowercased, but keys keep their registered case; a key "Roll"
			// misses here and is found only by the prefix scan below, which lowercases keys.
			command = commandsByName.get(commandName);
			if (command == null) {
				List<CommandTemplate> matches = new ArrayList<CommandTemplate>();
				for (String name : commandsByName.keySet()) {
					// With "commands" registered, "/co" matches it alone and runs it; two matches
					// list both names, sorted, in an error entry and return.
					if (name.toLowerCase().startsWith(commandName)) {
						CommandTemplate match = commandsByName.get(name);
						LoggingManager.info(CommandCluster.class, "Found match: " + name + " for: " + commandName);
						matches.add(match);
					}
				}

				final int numMatches = matches.size();
				if (numMatches == 1) {
					command = matches.get(0);
				} else if (numMatches > 1) {
					// output the commands they matched.
					ArrayList<String> list = new ArrayList<String>(numMatches);
					for (CommandTemplate matchedCommand : matches) {
						list.add(matchedCommand.getName());
					}
					Collections.sort(list);
					StringBuilder sb = new StringBuilder("Multiple matches: ");
					sb.append(ObjectLibrary.formatCollection(list, ", "));

					this.app.accessGameLog().addEntry(GameLogTokenFactory.buildErrorMessage(sb.toString()));
					return;
				}
			}

			// No command was found, so high chat receives the full input, slash included.
			if (command == null) {
				command = this.HIGH_CHAT;
				param = input;
			} else {
				// The offset uses the typed name, so a prefix still cuts correctly: "/co 5" gives
				// 3, and the parameter is "5". "/co" gives null, while "/co " gives an empty
				// string after trimming.
				int paramStart = commandName.length() + 1;
				if(input.length()>paramStart)
					param = input.substring(paramStart).trim();
				else
					param = null;

				// The input is echoed to the game log only when a command was resolved.
				this.app.accessGameLog().addEntry(GameLogTokenFactory.buildInfoMessage("> " + input));
			}
		}
		
		D20LF.swingSafe(new SafeRunCommand(command, param), true );
	}



	private static class SafeRunCommand extends SafeRunnable {
		private final CommandTemplate command;
		private final String param;
		
		private SafeRunCommand(CommandTemplate command, String param) {
			// The description includes the parameter, which reads "null" when there is none.
			super("parseCommand: " + command.getName() + " " + param );
			this.command = command;
			this.param = param;
		}
		
		@Override
		public void safeRun() {
			this.command.execute(this.param);
		}
	}
	
	/**
	 * 
	 * @param name the name of the command to run
	 * @param param any text
	 * @return always false
	 */
	public boolean parseCommand(String name, String param) {
		// Exact, lowercased lookup only: no prefix matching and no echo; unknown names fall back
		// to high chat with param.
		name = name.toLowerCase();
		CommandTemplate command = commandsByName.get(name);

		if (command == null)
			command = this.HIGH_CHAT;
		
		D20LF.swingSafe(new SafeRunCommand(command, param), true );
		
		return false;
	}

}
