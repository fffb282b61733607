package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.options.D20PreferencesModel;

/**
 * The player's preferences: the common keys of D20PreferencesModel, which the player app uses
 * alone. Kept as its own type, as the GM's D20PreferencesModel_DM, so the player's prefs.xml
 * names it.
 */
public final class D20PreferencesModel_PC extends D20PreferencesModel {
}
