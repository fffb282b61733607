/*
 * Shared Swing KeyStroke constants for hotkeys, grouped into nested interfaces for windows (Gump),
 * map and creature actions. Each constant is built once, when its interface is first initialized,
 * by the CommonKeyboardShortcuts method chosen for that key: normal, onCtrl or onAlt.
 */
package com.calsatro.d20.common;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public interface CommonHotKeys {
	KeyStroke WEB_HELP = CommonKeyboardShortcuts.normal(KeyEvent.VK_F1);

	/**
	 * An int, not a KeyStroke, and -1 equals none of the KeyEvent codes used here.
	 */
	int NO_KEY_BIND = -1;

	interface Gump {
		KeyStroke CORE_DICE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_D);
		KeyStroke GAME_LOG = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_G);
		KeyStroke GAME_TOOLS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_T);
		KeyStroke OPTIONS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_O);
		KeyStroke ROSTER = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_R);
		KeyStroke MINI = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_I);
	}

	interface Map {
		/**
		 * VK_G and VK_R also appear in Gump under onCtrl, and VK_R again in Creature under normal,
		 * so these bindings differ only by the helper that builds them.
		 */
		KeyStroke TOGGLE_GRID = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_G);
		KeyStroke TOGGLE_RULER = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_R);
		KeyStroke ZOOM_IN = CommonKeyboardShortcuts.normal(KeyEvent.VK_EQUALS);
		KeyStroke ZOOM_OUT = CommonKeyboardShortcuts.normal(KeyEvent.VK_MINUS);
	}

	interface Creature {
		KeyStroke ATTACK = CommonKeyboardShortcuts.normal(KeyEvent.VK_A);
		KeyStroke QUICK_ATTACK = CommonKeyboardShortcuts.normal(KeyEvent.VK_Q);
		KeyStroke SKILL = CommonKeyboardShortcuts.normal(KeyEvent.VK_K);
		KeyStroke SPELL = CommonKeyboardShortcuts.normal(KeyEvent.VK_S);
		KeyStroke SAVE_FORT = CommonKeyboardShortcuts.normal(KeyEvent.VK_F);
		KeyStroke SAVE_REF = CommonKeyboardShortcuts.normal(KeyEvent.VK_R);
		KeyStroke SAVE_WILL = CommonKeyboardShortcuts.normal(KeyEvent.VK_W);
		KeyStroke EDIT_OR_VIEW = CommonKeyboardShortcuts.normal(KeyEvent.VK_E);
		/**
		 * Close bracket rotates clockwise and open bracket counterclockwise, pairing the two
		 * adjacent keys.
		 */
		KeyStroke ROTATE_CLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_CLOSE_BRACKET);
		KeyStroke ROTATE_COUNTERCLOCKWISE = CommonKeyboardShortcuts.normal(KeyEvent.VK_OPEN_BRACKET);
		KeyStroke TALK = CommonKeyboardShortcuts.normal(KeyEvent.VK_T);
		KeyStroke PICKUP_ITEM = CommonKeyboardShortcuts.normal(KeyEvent.VK_P);
		/**
		 * The three fast skills take the comma, period and slash keys, in that order.
		 */
		KeyStroke FAST_SKILL_1 = CommonKeyboardShortcuts.normal(KeyEvent.VK_COMMA);
		KeyStroke FAST_SKILL_2 = CommonKeyboardShortcuts.normal(KeyEvent.VK_PERIOD);
		KeyStroke FAST_SKILL_3 = CommonKeyboardShortcuts.normal(KeyEvent.VK_SLASH);
		KeyStroke NEXT_INIT = CommonKeyboardShortcuts.normal(KeyEvent.VK_SPACE);
	}
}
