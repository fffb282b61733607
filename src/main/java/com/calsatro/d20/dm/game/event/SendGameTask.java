/*
 * Blocker task that sends the DM's current game and current map over the DM's channels, registered
 * with the app blocker view under the message "Sending Game to PCs...". If a component is given,
 * it is enabled again on the Swing event thread after the send.
 */
package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.common.threading.SafeRunnable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SendGameTask extends BlockerControl {
    private DM _dm;

    private final JComponent _component;

    public SendGameTask(DM dm) {
        this(dm, null);
    }

    public SendGameTask(DM dm, JComponent component) {
        super("SendGameTask", "Sending Game to PCs...", dm.accessAppBlockerView(), false);
        this._dm = dm;
        this._component = component;
        // The fields are set before startThread, so work sees them when the thread runs.
        startThread();
    }

    protected void work() {
        {
            _dm.accessChannels().sendGame(_dm.accessGameNative(), _dm.accessMaps().accessCurrentMap());
        }
        // The component is enabled through invokeLater so that the Swing change runs on the event
        // thread.
        if (_component != null) {
            SwingUtilities.invokeLater(new SafeRunnable("SendGameTask.work") {
                public void safeRun() {
                    _component.setEnabled(true);
                }
            });
        }

        // Drops the DM reference after the single send.
        _dm = null;
    }
}
