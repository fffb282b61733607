/*
 * Keeps user preferences in one string-keyed map holding Boolean flags and three sub-models for
 * units, fast skills and image dimensions. The constructor seeds the defaults, and each typed
 * sub-model accessor recreates, stores and returns a default if its entry is missing, logging a
 * warning. setPrefs merges an incoming map over these defaults, so keys it lacks keep their seeded
 * values.
 */
package com.calsatro.d20.common.options;

import com.calsatro.res.RESImageShaper;
import com.lorbenix.common.logging.LoggingManager;

import java.util.HashMap;
import java.util.Map;

public class D20PreferencesModel {
	public static final String KEY_FULL_SCREEN = "fullScreen";
	public static final String KEY_SOUND_ON = "soundOn";
	public static final String KEY_SHOW_ID_ON = "imageIDOn" ;
	public static final String KEY_AUTOSCROLL = "autoscroll";
	public static final String KEY_MOUSEZOOM = "mousezoom";
	public static final String KEY_ALLOW_HINTS = "allowHints";
	public static final String KEY_CONFIRM_EXIT = "confirmExit";
	public static final String KEY_OPAQUE_GUMP = "opaqueGump";
	public static final String KEY_SHOW_CREATURE_BORDER = "showCreatureBorder";
	public static final String KEY_SHOW_GENERAL_ADVANCED = "showGeneralAdvanced";
	public static final String KEY_SHOW_GAME_TIME = "showGameTime";
	public static final String KEY_DECLARE_ATTACKS_ONE_CLICK = "declareAttacksOneClick";
	public static final String KEY_SHOW_CREATURE_MENU_BUTTON = "showCreatureMenuButton";
	public static final String KEY_SHOW_TOOLTIP = "showTooltips";
	public static final String KEY_MAX_IMAGE_DIM = "maxImgDim";
	public static final String KEY_ALT_SOUND = "altSound";
	public static final String KEY_NATIVE = "nativeFileChooser";
	/**
	 * These two keys are private, so outside code reaches their values only through accessUnits,
	 * accessFastSkills or the raw map.
	 */
	private static final String KEY_UNITS = "units";
	private static final String KEY_FAST_SKILLS = "fastSkills";
	/**
	 * DICE_DIR gets no default here, so accessObject returns null for it until something assigns
	 * it.
	 */
	public static final String DICE_DIR = "diceDir";

	/**
	 * getPrefs hands out this same instance, so changes through it affect every accessor.
	 */
	private final HashMap<String, Object> prefs = new HashMap<String, Object>();

	public D20PreferencesModel(){
		assignBoolean(KEY_FULL_SCREEN, false);
		assignBoolean(KEY_SOUND_ON, true);
		assignBoolean(KEY_SHOW_ID_ON,false);
		assignBoolean(KEY_AUTOSCROLL,false);
		assignBoolean(KEY_MOUSEZOOM,true);
		assignBoolean(KEY_ALLOW_HINTS,true);
		assignBoolean(KEY_NATIVE, false);
		assignBoolean(KEY_CONFIRM_EXIT,true);
		assignBoolean(KEY_OPAQUE_GUMP,false);
		assignBoolean(KEY_SHOW_CREATURE_BORDER,true);
		assignBoolean(KEY_SHOW_GENERAL_ADVANCED,false);
		assignBoolean(KEY_SHOW_GAME_TIME,true);
		assignBoolean(KEY_DECLARE_ATTACKS_ONE_CLICK,true);
		assignBoolean(KEY_SHOW_CREATURE_MENU_BUTTON,true);
		assignBoolean(KEY_SHOW_TOOLTIP,true);
		assignBoolean(KEY_ALT_SOUND,false);
		
		assignObject(KEY_UNITS, new D20PreferenceModel_Units());
		assignObject(KEY_FAST_SKILLS, new D20PreferenceModel_FastSkills());
		assignObject(KEY_MAX_IMAGE_DIM, new RESImageShaper());
	}
	
	public final void assignObject(String key, Object value){
		// Replaces any earlier value under the key; a stored null is then treated as missing by
		// the typed accessors.
		prefs.put(key, value);
	}
	
	public final Object accessObject(String key){
		return prefs.get(key);
	}
	
	
	public final boolean accessBoolean(String key){
		// An absent key reads as false; a present key must hold a Boolean or the cast throws
		// ClassCastException, and one mapped to null throws NullPointerException on unboxing.
		if(!prefs.containsKey(key))
			return false;
		
		return ((Boolean)prefs.get(key)).booleanValue();
	}
	public final void assignBoolean(String key, boolean value){
		prefs.put(key, new Boolean(value));
	}
	
	public final D20PreferenceModel_Units accessUnits(){
		// Null comes back both for a missing key and for a stored null, and either case is
		// repaired the same way.
		D20PreferenceModel_Units units = (D20PreferenceModel_Units)accessObject(KEY_UNITS);
		if(null==units){
			LoggingManager.warn(D20PreferencesModel.class, "D20PreferenceModel_Units was null");
			units = new D20PreferenceModel_Units();
			assignObject(KEY_UNITS, units);
		}
		return units;
	}
	
	public final D20PreferenceModel_FastSkills accessFastSkills(){
		D20PreferenceModel_FastSkills model = (D20PreferenceModel_FastSkills)accessObject(KEY_FAST_SKILLS);
		if(null==model){
			LoggingManager.warn(D20PreferencesModel.class, "D20PreferenceModel_FastSkills was null");
			model = new D20PreferenceModel_FastSkills();
			assignObject(KEY_FAST_SKILLS, model);
		}
		return model;
	}

	/**
	 * The image-dimension key holds an RESImageShaper rather than a number.
	 */
	public final RESImageShaper peekImageShaper(){
		RESImageShaper resis = (RESImageShaper)this.accessObject(KEY_MAX_IMAGE_DIM);
		if(null==resis){
			LoggingManager.warn(D20PreferencesModel.class, "RESImageShaper was null");
			resis = new RESImageShaper();
			this.assignObject(KEY_MAX_IMAGE_DIM, resis);
		}
		return resis;
	}

	@Deprecated
	public final HashMap<String, Object> getPrefs() {
		return prefs;
	}

	@Deprecated
	public final void setPrefs(HashMap<String,Object> newPrefs) {
		// Entries are copied into the existing map rather than replacing it, so defaults absent
		// from newPrefs survive and values of any type pass straight in.
		for(Map.Entry<String, Object> entry: newPrefs.entrySet()) {
			prefs.put(entry.getKey(), entry.getValue());
		}
	}
}
