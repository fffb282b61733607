/*
 * Defines letter codes for the fog of war instruments and turns each into a KeyStroke through
 * CommonKeyboardShortcuts.normal. As interface members, all fields are implicitly public static
 * final, and the KeyStroke constants read the char constants while the interface initializes.
 * Changing a letter below therefore rebinds its stroke. A few strokes use literal characters
 * instead ('U', tab, newline, space, backspace), and ksDELETE passes KeyEvent.VK_DELETE directly.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.CommonKeyboardShortcuts;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Single-key shortcuts for the fog of war instruments. The char codes are cast to int for
 * CommonKeyboardShortcuts.normal.
 */
interface HotKeys{
	/**
	 * Each letter is uppercase and used once, so casting it to int gives the matching KeyEvent
	 * code: for example, 'A' is 65, which equals KeyEvent.VK_A. A lowercase letter would give a
	 * different number (97 for 'a'), so new entries should stay uppercase.
	 */
	char
			SPLIT_SEGMENT_AT = 'A',
			TOGGLE_VISIBILITY_MODE = 'B',
			DELETE_SEGMENT = 'C',
			DUPLICATE = 'D',
			EDIT_POLY = 'E',
			FUSE_POLYGON = 'F',
			POLYGON_TYPE_CYCLE = 'G',
			TOGGLE_PAINT = 'H',
			SPLIT_POLYGON = 'I',
			TOGGLE_UNIT_EXTEND = 'J',
			DELETE_KNOT = 'K',
			TOGGLE_LOCK = 'L',
			NORMAL_LOCK = 'N',
			TOGGLE_KNOTSNAPPING = 'O',
			SNAPPING_ENABLE = 'P',
			TOGGLE_ROTATION = 'R',
			TOGGLE_SCALE = 'S',
			SPLIT_SEGMENT = 'T',
			TOGGLE_VISIBILITY = 'V',
			FORCE_MULTISELECT = 'W',
			EXTEND_SEGMENT = 'X';
			
	/**
	 * The control characters also equal KeyEvent codes: '\n' is 10 (VK_ENTER), '\t' is 9 (VK_TAB),
	 * ' ' is 32 (VK_SPACE) and '\b' is 8 (VK_BACK_SPACE). This means ksSNAPPING_ENABLE_2 and ksTAB
	 * are built from the same key code.
	 */
	KeyStroke
		ksSPLIT_SEGMENT_AT = CommonKeyboardShortcuts.normal((int) SPLIT_SEGMENT_AT),
		ksTOGGLE_VISIBILITY_MODE = CommonKeyboardShortcuts.normal((int) TOGGLE_VISIBILITY_MODE),
		ksDELETE_SEGMENT = CommonKeyboardShortcuts.normal((int) DELETE_SEGMENT),
		ksDUPLICATE = CommonKeyboardShortcuts.normal((int) DUPLICATE),
		ksEDIT_POLY = CommonKeyboardShortcuts.normal((int) EDIT_POLY),
		ksFUSE_POLYGON = CommonKeyboardShortcuts.normal((int) FUSE_POLYGON),
		ksPOLYGON_TYPE_CYCLE = CommonKeyboardShortcuts.normal((int) POLYGON_TYPE_CYCLE),
		ksTOGGLE_MODE = CommonKeyboardShortcuts.normal((int) TOGGLE_PAINT),
		ksSPLIT_POLYGON = CommonKeyboardShortcuts.normal((int) SPLIT_POLYGON),
		ksTOGGLE_UNIT_EXTEND = CommonKeyboardShortcuts.normal((int) TOGGLE_UNIT_EXTEND),
		ksDELETE_KNOT = CommonKeyboardShortcuts.normal((int) DELETE_KNOT),
		ksTOGGLE_LOCK = CommonKeyboardShortcuts.normal((int) TOGGLE_LOCK),
		ksNORMAL_LOCK = CommonKeyboardShortcuts.normal((int) NORMAL_LOCK),
		ksTOGGLE_KNOTSNAPPING = CommonKeyboardShortcuts.normal((int) TOGGLE_KNOTSNAPPING),
		ksSNAPPING_ENABLE = CommonKeyboardShortcuts.normal((int) SNAPPING_ENABLE),
		ksSNAPPING_ENABLE_2 = CommonKeyboardShortcuts.normal((int) '\t'),
		ksTOGGLE_ROTATION = CommonKeyboardShortcuts.normal((int) TOGGLE_ROTATION),
		ksTOGGLE_SCALE = CommonKeyboardShortcuts.normal((int) TOGGLE_SCALE),
		ksSPLIT_SEGMENT = CommonKeyboardShortcuts.normal((int) SPLIT_SEGMENT),
		ksPOLYGON_CHANGE_ORIENTATION = CommonKeyboardShortcuts.normal((int) 'U'),
		ksTOGGLE_VISIBILITY = CommonKeyboardShortcuts.normal((int) TOGGLE_VISIBILITY),
		ksFORCE_MULTISELECT = CommonKeyboardShortcuts.normal((int) FORCE_MULTISELECT),
		ksEXTEND_SEGMENT = CommonKeyboardShortcuts.normal((int) EXTEND_SEGMENT),
		ksENTER = CommonKeyboardShortcuts.normal((int) '\n'),
		ksSPACE = CommonKeyboardShortcuts.normal((int) ' '),
		ksTAB = CommonKeyboardShortcuts.normal((int) '\t'),
		ksBACKSPACE = CommonKeyboardShortcuts.normal((int) '\b'),
		ksDELETE = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);
}
