/*
 * A key trigger bound to Escape that sends a cancel signal to the target most recently set.
 */
package com.calsatro.d20.common.trigger;

import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.lorbenix.common.control.CanBeCancelled;

import java.awt.event.KeyEvent;

public class GlobalEscapeKeyTrigger extends AbstractKeyTrigger {
    private CanBeCancelled target;

    public GlobalEscapeKeyTrigger() {
        super(KeyEvent.VK_ESCAPE);
    }

    public void setTarget(CanBeCancelled cancelling) {
        this.target = cancelling;
    }

    @Override
    protected void trigger() {
        // With no target, or after setTarget(null), pressing the key does nothing.
        if (this.target != null) {
            this.target.signalCancel("Escape key pressed");
        }
    }
}
