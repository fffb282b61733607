/*
 * Describes a keyboard shortcut by key code or character plus exact Alt, Ctrl and Shift states,
 * and runs a subclass's trigger action when a matching key event is offered. Callers pass each
 * event with its modifier states to tryToTrigger, which fires and returns true on a match, while
 * forceTrigger fires with no check at all. Triggers built from a code hold key char 0, and those
 * built from a character hold code 0.
 */
package com.calsatro.d20.common.event;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class AbstractKeyTrigger {


    public AbstractKeyTrigger(KeyStroke keyAccelerator) {
	    // Only the Alt, Ctrl and Shift down-mask bits are read from the stroke; its key char is
	    // not used.
	    this(
		    keyAccelerator.getKeyCode(), (char) 0,
		    hasModifier(keyAccelerator, KeyEvent.ALT_DOWN_MASK),
		    hasModifier(keyAccelerator, KeyEvent.CTRL_DOWN_MASK),
		    hasModifier(keyAccelerator, KeyEvent.SHIFT_DOWN_MASK));
    }


    private static boolean hasModifier(KeyStroke keyAccelerator, final int maskToCheck) {
	    return ((keyAccelerator.getModifiers() & maskToCheck) == maskToCheck);
    }


    public AbstractKeyTrigger(int k) {
	    this(k, (char) 0, false, false, false);
    }


    public AbstractKeyTrigger(int k, boolean a, boolean c, boolean s) {
	    this(k, (char) 0, a, c, s);
    }


    public AbstractKeyTrigger(int k, boolean c) {
	    this(k, (char) 0, false, c, false);
    }


    public AbstractKeyTrigger(char k) {
	    this(k, false, false, false);
    }


    public AbstractKeyTrigger(char k, boolean a, boolean c, boolean s) {
	    this(0, k, a, c, s);
    }


    private AbstractKeyTrigger(int k, char ch, boolean a, boolean c, boolean s) {
	code = k;
	// Uppercasing here and on incoming events makes 's' and 'S' the same trigger.
	key = Character.toUpperCase(ch);

	alt = a;
	ctrl = c;
	shift = s;
    }


    private final int code;
    private final char key;
    private final boolean alt, ctrl, shift;


    public final int getCode() {
	    return code;
    }


    public final boolean tryToTrigger(KeyEvent e,
				      boolean alt,
				      boolean ctrl, 
				      boolean shift) {

	// Modifier states must match exactly, so a Ctrl trigger does not fire on Ctrl-Shift.
	if(this.alt != alt) return false;
	if(this.ctrl != ctrl) return false;
	if(this.shift != shift) return false;

	// A matching key code is enough; the character is compared only when the codes differ.
	if(e.getKeyCode() != code) {
	    if(Character.toUpperCase(e.getKeyChar()) != key) 
		return false;
	}

	LoggingManager.debug(AbstractKeyTrigger.class, "Triggered code: "+code+", key: "+key);

	this.trigger();

	return true;
    }


    protected abstract void trigger();


    public final void forceTrigger() {
	this.trigger();
    }


    public final char getKey() {
	return key;
    }


    @Override
	public boolean equals(Object o) {
	if(!(o instanceof AbstractKeyTrigger)) return false;

	AbstractKeyTrigger oHandle = (AbstractKeyTrigger) o;

	if(code != oHandle.code) return false;
	if(key != oHandle.key) return false;
	if(alt != oHandle.alt) return false;
	if(ctrl != oHandle.ctrl) return false;
	if(shift != oHandle.shift) return false;

	return true;
    }


    @Override
	public int hashCode() {
	// Equal triggers share a key, so this agrees with equals; all code-only triggers hash to 0.
	return key;
    }


    @Override
	public String toString() {
	StringBuffer sb = new StringBuffer();

	if(alt) 
	    sb.append("Alt-");

	if(ctrl)
	    sb.append("Ctrl-");

	if(shift)
	    sb.append("Shift-");

	// A Shift trigger on 's' prints as "Shift-0|S".
	sb.append(code);

	sb.append('|');

	sb.append(key);

	return sb.toString();
    }
}
