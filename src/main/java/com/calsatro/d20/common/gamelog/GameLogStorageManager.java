/*
 * Keeps the list of game log subscription models, persists it as XML in the app's fixed preference
 * folder, and turns each model into a game log gump whose pane observes the app's game log. Call
 * loadGameLogStorageModels before accessInitialGumps so the gumps reflect saved or default models.
 * New gumps add their model to the same list, which saveGameLogStorageModels writes out.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameLogStorageManager {
	private final AbstractApp app;
	/**
	 * Insertion order is kept, so initial gumps are built in load order.
	 */
	private final ArrayList<EnhancedGameLogSubscriptionModel> models;
	private static final String DEFAULT_NAME = "Untitled";
	
	public GameLogStorageManager(AbstractApp app)
	{
		this.app = app;
		models = new ArrayList<EnhancedGameLogSubscriptionModel>();
	}
	
	public File getPrefFile()
	{
		return new File(app.getFixedPrefFolder(), "gamelogsubscriptions.dat");
	}
	
	/**
	 * Removal matches with the model's equals; a model not in the list is logged as severe and
	 * otherwise ignored.
	 */
	public void removeModel(EnhancedGameLogSubscriptionModel model) {
		if(!models.remove(model)) {
			LoggingManager.severe(GameLogStorageManager.class, "Failed to remove nonexistent model: " + model);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadGameLogStorageModels() {
		File prefFile = getPrefFile();
		// A missing file or a failed read leaves the current list untouched, because the cast and
		// clear come after XML.fromXML succeeds.
		if(prefFile.exists()) {
			try {
				ArrayList<EnhancedGameLogSubscriptionModel> loaded = (ArrayList<EnhancedGameLogSubscriptionModel>) XML.fromXML(prefFile);
				models.clear();
				models.addAll(loaded);
				LoggingManager.info(GameLogStorageManager.class, "Loaded Gamelog storage models");
			} catch(Exception e) {
				LoggingManager.severe(GameLogStorageManager.class, "Failed to load Gamelog storage models", e);
			}
		}
		// Defaults are added whenever nothing was loaded, including a saved file holding an empty
		// list.
		if(models.isEmpty()) {
			populateDefaultModels();
		}
	}
	
	private void populateDefaultModels() {
		// 'All' is subscribed to every channel type
		EnhancedGameLogSubscriptionModel allModel = new EnhancedGameLogSubscriptionModel();
		allModel.setName("All");
		for(String channel : GameLogEntry.Type.CHANNELS) {
			allModel.addChannel(channel);
		}
		models.add(allModel);
		
		// 'Game' gets all in-game channels
		EnhancedGameLogSubscriptionModel gameModel = new EnhancedGameLogSubscriptionModel();
		gameModel.setName("Game");
		// These removals act on whatever channels a fresh model starts with.
		gameModel.removeChannel("OOC");
		gameModel.removeChannel("Tells");
		gameModel.removeChannel("System");
		models.add(gameModel);
		
		// 'Chat' gets only OOC and tells
		EnhancedGameLogSubscriptionModel chatModel = new EnhancedGameLogSubscriptionModel();
		// Unlike the Game model, Chat is emptied first so it ends up with exactly these two
		// channels.
		chatModel.clearSubscriptions();
		chatModel.setName("Chat");
		chatModel.addChannel("OOC");
		chatModel.addChannel("Tells");
		models.add(chatModel);
	}
	
	public final void saveGameLogStorageModels() {
		File prefFile = getPrefFile();
		try {
			// Errors are logged rather than thrown, so callers cannot tell whether the save
			// succeeded.
			XML.toXML(models, prefFile);
		} catch(Exception e) {
			LoggingManager.severe(GameLogStorageManager.class, "Failed to save gamelog storage models", e);
		}
	}
	
	private String generateUniqueName() {
		String name = DEFAULT_NAME;
		int i=1;
		// The check is exact and case-sensitive. If "Untitled" and "Untitled 1" exist, the loop
		// yields "Untitled 2".
		while(isSubscriptionNameOccupied(name)) {
			name = DEFAULT_NAME + " " + i++;
		}
		return name;
	}

	public boolean isSubscriptionNameOccupied(String name) {
		for(EnhancedGameLogSubscriptionModel model : models) {
			if(model.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	private EnhancedGameLogSubscriptionModel createNewModel() {
		EnhancedGameLogSubscriptionModel model = new EnhancedGameLogSubscriptionModel();
		model.setName(generateUniqueName());
		return model;
	}
	
	private EnhancedGameLogGump buildGump(EnhancedGameLogSubscriptionModel model) {
		EnhancedGameLogGump gump = app.accessMenu().buildGameLogGump(model);
		// Registering the pane as an observer is what lets the gump receive game log updates.
		app.accessGameLog().addObserver(gump.accessGameLogPane());
		return gump;
	}
	
	public List<EnhancedGameLogGump> accessInitialGumps() {
		List<EnhancedGameLogGump> list = new ArrayList<EnhancedGameLogGump>();
		
		for(EnhancedGameLogSubscriptionModel model : models) {
			list.add(buildGump(model));
		}
		return list;
	}
	
	public void spawnNewGump() {
		EnhancedGameLogSubscriptionModel model = createNewModel();
		// The model joins the list before the gump is built, so later unique names see it; nothing
		// is saved here.
		models.add(model);
		EnhancedGameLogGump gump = buildGump(model);
		app.accessTabletop().demandGump(gump);
	}
	
	/**
	 * Follows the same steps as spawnNewGump but also hands the gump back to the caller.
	 */
	public EnhancedGameLogGump spawnAndReturnNewGump() {
		EnhancedGameLogSubscriptionModel model = createNewModel();
		models.add(model);
		EnhancedGameLogGump gump = buildGump(model);
		app.accessTabletop().demandGump(gump);
		return gump;
	}
}
