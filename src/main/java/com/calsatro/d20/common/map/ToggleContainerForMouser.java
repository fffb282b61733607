/*
 * Wraps one JToggleButton so it can be passed around and read back through getButton.
 */
package com.calsatro.d20.common.map;

import javax.swing.JToggleButton;

public final class ToggleContainerForMouser {
    private JToggleButton button;

    public ToggleContainerForMouser(JToggleButton toggle_button) {
        button = toggle_button;
    }

    public JToggleButton getButton() {
        return button;
    }
}
