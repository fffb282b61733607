/*
 * Posts every command registered in its cluster, as sorted names, in one info entry in the game
 * log. CommandCluster creates one in its constructor, so each cluster has it under "commands".
 */
package com.calsatro.d20.common.command;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DisplayAllCommandsCommand implements CommandTemplate {
	private static final String commandName = "commands";
	private final CommandCluster cluster;
	private final AbstractApp app;

	DisplayAllCommandsCommand(AbstractApp app, CommandCluster cluster) {
		this.app = app;
		this.cluster = cluster;
	}

	public String getName() {
		return commandName;
	}

	/**
	 * The parameters are ignored.
	 */
	public void execute(String parameters) {
		List<CommandTemplate> installed = this.cluster.accessCommands();
		ArrayList<String> list = new ArrayList<String>();
		for (CommandTemplate command : installed) {
			list.add(command.getName());
		}
		// Natural String order puts "?" before letters, e.g. "?, commands, help".
		Collections.sort(list);
		StringBuilder sb = new StringBuilder("Installed commands: ");
		sb.append(ObjectLibrary.formatCollection(list, ", "));

		this.app.accessGameLog().addEntry(GameLogTokenFactory.buildInfoMessage(sb.toString()));
	}

}
