/*
 * Extends the shared preference model with DM-only settings. Each setting is held under a string
 * key through the base class's assignBoolean and assignObject, and read back through typed
 * accessors that cast the stored object. The constructor seeds defaults for most keys. Map
 * definitions are deep-cloned both when stored and when returned, so callers never share the
 * stored instance. The damage-reveal mode is checked against DamageReveal.CHOICES and falls back
 * to "All".
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.console.createmap.CreateMapDefinition;
import com.calsatro.d20.dm.console.mapwizard.MapWizardDefinition;
import com.lorbenix.common.logging.LoggingManager;

public final class D20PreferencesModel_DM extends D20PreferencesModel {
	/**
	 * These strings are the keys under which the base model holds each value, so renaming one
	 * changes which stored entry is read.
	 */
	public static final String KEY_AUTO_BROADCAST = "autoBroadcast";
	public static final String KEY_CONFIRM_MOVES = "confirmMoves";
	public static final String KEY_SHOW_ROLLS = "showRolls";
	public static final String KEY_COUNT_EXTRA = "countExtra";
	public static final String KEY_AUTO_SAVE_ON_INIT = "autoSaveOnInit";
	public static final String KEY_CONFIRM_DLC_DELETE = "confirmDlcDelete";
	public static final String KEY_CONFIRM_MAP_DISCARD = "confirmMapDiscard";
	public static final String KEY_CONFIRM_POLYGON_DELETE = "confirmPolygonDelete";
	public static final String KEY_CONFIRM_TILE_DELETE = "confirmTileDelete";
	public static final String KEY_DAMAGE_REVEAL = "damageReveal";
	public static final String KEY_SHOW_ROTATED_PIC = "showRotatedPic";
	public static final String KEY_SHOW_ROTATED_ARROW = "showRotatedArrow";
	public static final String KEY_ROTATE_INVERTED = "invertedRotate";
	public static final String KEY_DELETE_AFTER_IMPORT = "deleteAfterImport";
	public static final String KEY_PROMPT_FOW = "promptFogOfWar";
	public static final String KEY_AUTO_ACCEPT_FOW = "autoAcceptFogOfWar";
	@Deprecated
	public static final String KEY_CREATE_MAP = "createMap";
	@Deprecated
	private static final String KEY_CREATE_MAP_DEFINITION = "createMapDefinition";
	private static final String KEY_MAP_WIZARD_DEFINITION = "mapWizardDefinition";
	public static final String KEY_IMPORT_CTR_IMG = "createCreatureImage";
	public static final String KEY_ADDITIONAL_RULES = "additionalRules";
	public static final String KEY_TRUSTED_PLAYERS = "trustedPlayers";
	/**
	 * The value under this key is an Integer number of seconds, written only through
	 * pokeTrustedPlayerDelay in this class.
	 */
	public static final String KEY_TRUSTED_PLAYERS_DELAY = "trustedPlayersDelay";
	public static final String KEY_OVERRIDE_CTR_MODULE = "overrideCtrModule";
	public static final String KEY_OVERRIDDEN_CTR_MODULE = "overriddenCtrModule";
	public static final String KEY_PAINT_CELLS_ABOVE = "paintCellsAbove";
    public static final String KEY_EASY_FOW = "easyFOW";
    public static final String KEY_USE_NEW_MARKETPLACE = "useNewMarketplace";

	public D20PreferencesModel_DM() {
		assignBoolean(KEY_AUTO_BROADCAST, false);
		assignBoolean(KEY_CONFIRM_MOVES, true);
		assignBoolean(KEY_SHOW_ROLLS, true);
		assignBoolean(KEY_COUNT_EXTRA, true);
		assignBoolean(KEY_AUTO_SAVE_ON_INIT, false);
		// Stored as a String, and it must match one of DamageReveal.CHOICES, or accessDamageReveal
		// falls back to "All".
		assignObject(KEY_DAMAGE_REVEAL, "All");
		assignBoolean(KEY_SHOW_ROTATED_PIC, true);
		assignBoolean(KEY_SHOW_ROTATED_ARROW, false);
		assignBoolean(KEY_ROTATE_INVERTED, false);
		assignBoolean(KEY_CONFIRM_DLC_DELETE, true);
		assignBoolean(KEY_DELETE_AFTER_IMPORT, false);
		assignBoolean(KEY_CONFIRM_MAP_DISCARD, true);
		assignBoolean(KEY_CONFIRM_POLYGON_DELETE, true);
		assignBoolean(KEY_CONFIRM_TILE_DELETE, true);
		
		assignBoolean(KEY_PROMPT_FOW, true);
		assignBoolean(KEY_AUTO_ACCEPT_FOW, false);
		assignBoolean(KEY_TRUSTED_PLAYERS, false);
		assignBoolean(KEY_OVERRIDE_CTR_MODULE, false);
		assignBoolean(KEY_PAINT_CELLS_ABOVE, true);
		assignBoolean(KEY_EASY_FOW, true);
		assignBoolean(KEY_USE_NEW_MARKETPLACE, true);

		// Definitions are seeded with fresh default objects; the peek methods below also re-seed
		// them if they are found null later.
		assignObject(KEY_CREATE_MAP_DEFINITION, new CreateMapDefinition());
		assignObject(KEY_MAP_WIZARD_DEFINITION, new MapWizardDefinition());
		assignObject(KEY_IMPORT_CTR_IMG, new D20PreferenceModel_ImportCreatureImage());
		assignObject(KEY_ADDITIONAL_RULES, new D20PreferenceModel_AdditionalRules());
		assignObject(KEY_OVERRIDDEN_CTR_MODULE, "");
		// Goes through the setter so the non-negative clamp applies; the default delay is 5
		// seconds.
		pokeTrustedPlayerDelay(5);
	}

	public boolean areCellsPaintedAbove() {
		return accessBoolean(KEY_PAINT_CELLS_ABOVE);
	}
	
	public boolean arePlayersTrusted(){
		return accessBoolean(KEY_TRUSTED_PLAYERS);
	}
	
	public int peekTrustedPlayerDelay(){
		// The cast relies on pokeTrustedPlayerDelay having autoboxed the int into an Integer.
		return ((Integer) accessObject(KEY_TRUSTED_PLAYERS_DELAY)).intValue();
	}
	
	public boolean useNewMarketplace(){
		return accessBoolean(KEY_USE_NEW_MARKETPLACE);
	}
	
	public void pokeTrustedPlayerDelay(int seconds){
		// Negative delays become 0: -3 stores 0, and 7 stores 7.
		seconds=Math.max(seconds, 0);
		assignObject(KEY_TRUSTED_PLAYERS_DELAY, seconds);
	}

	public String accessDamageReveal() {
		// A single catch handles both a stored value that is not a String (ClassCastException) and
		// one that matches no choice; a null mode matches nothing, so it also ends in "All".
		try {
			String mode = (String) accessObject(KEY_DAMAGE_REVEAL);
			for (String choice : DamageReveal.CHOICES) {
				if (choice.equals(mode))
					return mode;
			}
			throw new Exception("Invalid mode");
		} catch (Exception e) {
			// The raw value is read again here so the warning shows exactly what was stored.
			LoggingManager.warn(D20PreferencesModel_DM.class, "Recovering bad value for: " + accessObject(KEY_DAMAGE_REVEAL), e);
			return "All";
		}
	}
	
	@Deprecated
	public D20PreferenceModel_CreateMap accessCreateMap() {
		// The constructor seeds no default under KEY_CREATE_MAP, so this returns whatever the base
		// model holds for that key.
		return (D20PreferenceModel_CreateMap) accessObject(KEY_CREATE_MAP);
	}
	
	@Deprecated
	public CreateMapDefinition peekCreateMapDefinition() {
		// A missing definition is repaired by storing a fresh default before the copy is returned.
		CreateMapDefinition definition = (CreateMapDefinition) accessObject(KEY_CREATE_MAP_DEFINITION);
		if(null==definition){
			definition = new CreateMapDefinition();
			pokeCreateMapDefinition(definition);
		}
		// The caller gets a copy, so edits reach the preferences only through
		// pokeCreateMapDefinition.
		return definition.deepClone();
	}
	
	@Deprecated
	public void pokeCreateMapDefinition(CreateMapDefinition definition){
		// The argument is cloned on the way in, so later changes to the caller's object are not
		// seen.
		assignObject(KEY_CREATE_MAP_DEFINITION, definition.deepClone());
	}
	
	public MapWizardDefinition peekMapWizardDefinition(){
		MapWizardDefinition definition = (MapWizardDefinition) accessObject(KEY_MAP_WIZARD_DEFINITION);
		if(null==definition){
			definition = new MapWizardDefinition();
			pokeMapWizardDefinition(definition);
		}
		// Same lazy repair and copy-out as peekCreateMapDefinition.
		return definition.deepClone();
	}
	
	public void pokeMapWizardDefinition(MapWizardDefinition definition){
		// Cloned on the way in, so the caller's later edits do not reach the stored definition.
		assignObject(KEY_MAP_WIZARD_DEFINITION, definition.deepClone());
	}

	public D20PreferenceModel_ImportCreatureImage accessImportCreatureImage() {
		// Unlike the map definitions, this returns the stored instance itself, so its setters
		// change the preference directly.
		return (D20PreferenceModel_ImportCreatureImage) accessObject(KEY_IMPORT_CTR_IMG);
	}
	
	public D20PreferenceModel_AdditionalRules peekAdditonalRules() {
		// Also returns the stored instance, not a copy.
		return (D20PreferenceModel_AdditionalRules) accessObject(KEY_ADDITIONAL_RULES);
	}
	
	public String peekOverriddenCtrModule() {
		return (String) accessObject(KEY_OVERRIDDEN_CTR_MODULE);
	}
	
	public void pokeOverriddenCtrModule(String name) {
		assignObject(KEY_OVERRIDDEN_CTR_MODULE, name);
	}
}
