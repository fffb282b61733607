package com.ralvavia.temp_extraction.plugin.feature.service.scripting;

import java.util.ArrayList;
import java.util.List;

/**
 * Names under which objects are bound into feature scripts, plus the RESERVED list.
 */
public abstract class ScriptTokens {

    /**** GLOBALS ***********/

    /**
     * ID Consts
     */

    public static final String DICE_FUNCTION_CALL = "dice";
    public static final String FUNCTION_CALL = "func";
    public static final String LOCK_CALL = "lock";


    public static final String ROLE = "role";

    public static final String MAP = "map";
    public static final String MAPVIEW = "mapView";

    public static final String CONSOLE = "console";



    public static final String FEATURE = "feature";

    public static final String CASTER = "caster";
    /**
     * This token is a creature feature types - the drop down selection that assembles a creature feature types feature
     */
    public static final String TARGET = "target";
    /**
     * This is a list of the creatures from the targetsInPlay list that match the criteria set by the TARGET token
     */
    public static final String TARGETS = "targets";
    public static final String TARGETS_IN_PLAY = "targetsInPlay";
    /**
     * This is the caster as seen by the GameNative.
     */
    public static final String CASTER_IN_PLAY = "casterInPlay";
    public static final String LIGHT = "light";
    /**
     * This token is a variable that contains the output of the formulas. it's used to give the code better readability.
     */
    public static final String EFFECT = "effect";
    public static final String CLASS_LEVEL = "classLevel";
    public static final String TIME = "time";
    public static final String GAMELOGTOKEN = "gameLogToken";

    public static final String GAME_NATIVE = "gameNative";

    public static final String MULT = "mult";
    public static final String CLASS_BINDER = "classBinder";
    public static final String GAMELOG = "gamelog";
    public static final String CHANNELS = "channels";


    /**
     * Each feature comes with its own feature context isolated from one another. In order to communicate
     * between features we share data from this POOL variable.
     */
    public static final String POOL = "pool";
    /**
     * Public and mutable, filled by the static blocks below in textual order. Only some tokens are
     * in it; TARGETS, TARGETS_IN_PLAY, CASTER_IN_PLAY, POOL and MAP, among others, are not.
     */
    public static final List<String> RESERVED = new ArrayList<>();

    private static final String JS_FUNCTION = "function";
    private static final String JS_CONST = "const";
    private static final String JS_VAR = "var";
    private static final String JS_LET = "let";


    static {
        RESERVED.add(FEATURE);
        RESERVED.add(CASTER);
        RESERVED.add(TARGET);
        RESERVED.add(LIGHT);
        RESERVED.add(EFFECT);
        RESERVED.add(MULT);
        RESERVED.add(CLASS_LEVEL);
        RESERVED.add(CLASS_BINDER);
    }

    /**
     * Reserved function names.
     */
    static {
        RESERVED.add(DICE_FUNCTION_CALL);
        RESERVED.add(FUNCTION_CALL);
        RESERVED.add(LOCK_CALL);
    }

    static {
        // JavaScript declaration keywords sit in the same list as the binding names.
        RESERVED.add(JS_FUNCTION);
        RESERVED.add(JS_VAR);
        RESERVED.add(JS_LET);
        RESERVED.add(JS_CONST);
    }

}
