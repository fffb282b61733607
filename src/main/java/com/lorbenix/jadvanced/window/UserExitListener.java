package com.lorbenix.jadvanced.window;

/**
 * Told when the user asks to leave the program, for example by closing the main window. The
 * listener decides whether and how to exit.
 */
public interface UserExitListener {
	void attemptExit();
}
