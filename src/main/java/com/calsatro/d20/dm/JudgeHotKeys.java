package com.calsatro.d20.dm;

import com.calsatro.d20.common.CommonKeyboardShortcuts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The GM's own keys, beside CommonHotKeys. Plain creature keys use letters that CommonHotKeys
 * leaves free; gump keys use Ctrl and map keys Alt, as there.
 */
public interface JudgeHotKeys {

	interface Gump {
		KeyStroke LIBRARY = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_L);
		KeyStroke DRAW_TOOLS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_P);
		KeyStroke ACTIVE_EFFECTS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_E);
		KeyStroke DOWNLOADS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_J);
	}

	interface Map {
		KeyStroke TOGGLE_FOW = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_F);
		KeyStroke TOGGLE_COMBAT = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_C);
		KeyStroke TOGGLE_SHOW_ROLLS = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_H);
		KeyStroke BROADCAST = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_B);
		KeyStroke CLOSE = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_W);
		/**
		 * Engage or leave the Fog of War and the tile scaling instruments.
		 */
		KeyStroke FOW_INSTRUMENT = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_O);
		KeyStroke SCALE_INSTRUMENT = CommonKeyboardShortcuts.onAlt(KeyEvent.VK_S);
	}

	interface Creature {
		KeyStroke OWNER = CommonKeyboardShortcuts.normal(KeyEvent.VK_O);
		KeyStroke VISIBILITY = CommonKeyboardShortcuts.normal(KeyEvent.VK_V);
		KeyStroke TOP_LABEL = CommonKeyboardShortcuts.normal(KeyEvent.VK_U);
		KeyStroke BOTTOM_LABEL = CommonKeyboardShortcuts.normal(KeyEvent.VK_B);
		KeyStroke EFFECT = CommonKeyboardShortcuts.onShift(KeyEvent.VK_E);
		KeyStroke CLONE = CommonKeyboardShortcuts.normal(KeyEvent.VK_C);
		KeyStroke DAMAGE = CommonKeyboardShortcuts.normal(KeyEvent.VK_D);
		KeyStroke HEAL = CommonKeyboardShortcuts.normal(KeyEvent.VK_H);
		KeyStroke STATUS = CommonKeyboardShortcuts.normal(KeyEvent.VK_I);
		KeyStroke DELETE = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);
		KeyStroke TO_LIMBO = CommonKeyboardShortcuts.normal(KeyEvent.VK_L);
		KeyStroke GO_NOW = CommonKeyboardShortcuts.normal(KeyEvent.VK_G);
		KeyStroke INITIATIVE_ENTER = CommonKeyboardShortcuts.normal(KeyEvent.VK_J);
		KeyStroke INITIATIVE_LEAVE = CommonKeyboardShortcuts.onShift(KeyEvent.VK_J);
		/**
		 * Ctrl with the zoom keys; the menus show them as Ctrl plus the typed '-' and '='.
		 */
		KeyStroke SINK = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_MINUS);
		KeyStroke RAISE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_EQUALS);
		/**
		 * Shift with the rotation keys; outside the Mac the menus show them as '{' and '}'.
		 */
		KeyStroke REDUCE = CommonKeyboardShortcuts.onShift(KeyEvent.VK_OPEN_BRACKET);
		KeyStroke ENLARGE = CommonKeyboardShortcuts.onShift(KeyEvent.VK_CLOSE_BRACKET);
	}
}
