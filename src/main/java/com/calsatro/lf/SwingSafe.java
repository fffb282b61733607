/*
 * Routes work onto the Swing event dispatch thread and guards code that must or must not run
 * there. run chooses between inline execution, invokeLater and invokeAndWait from the current
 * thread and the required flag; the other run methods and the component helpers build on it, on
 * invokeLater, or on a Swing Timer. Pausing helpers sleep the calling thread and refuse to run on
 * the event thread, and MinPause builds on them.
 */
package com.calsatro.lf;

import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class SwingSafe {

    private static final Logger LOG = Logger.getLogger(SwingSafe.class);

    public static void run(SafeRunnable r, boolean required) {
        // On the event thread a required task runs inline, since invokeAndWait throws an Error
        // when called from that thread; an optional one is queued behind the current event.
        if (SwingUtilities.isEventDispatchThread()) {
            if (required) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        } else {
            if (!required) {
                SwingUtilities.invokeLater(r);
            } else {
                // Off the event thread, required means blocking until the task finishes;
                // interruption or a failure inside the task is logged here and not rethrown, so
                // callers of runWait never see it.
                try {
                    SwingUtilities.invokeAndWait(r);
                } catch (Exception e) {
                    LOG.error("Unexpected exception while waiting in swingSafe()", e);
                }
            }
        }
    }

    /**
     * Execute runnable on swing thread, As soon as it is possible.
     *
     * @param r Runnable that will be called from swing thread.
     */
    public static void runLater(SafeRunnable r) {
        run(r, false);
    }

    /**
     * Execute runnable on swing thread. This call will block until at runnable completes.
     *
     * @param r - runnable to run on swing thread.
     */
    public static void runWait(SafeRunnable r) {
        run(r, true);
    }

    /**
     * Runs r on the swing thread: at once when called there, otherwise as soon as possible. A
     * failure in r is logged.
     */
    public static void runSafe(final Runnable r) {
        SafeRunnable safe = wrap("runSafe", r);
        // Unlike runLater, this runs inline when already on the event thread instead of queuing.
        if (SwingUtilities.isEventDispatchThread()) {
            safe.run();
        } else {
            SwingUtilities.invokeLater(safe);
        }
    }

    /**
     * Runs r on the swing thread and blocks until it completes. A failure in r is logged.
     */
    public static void runSafeWait(final Runnable r) {
        runWait(wrap("runSafeWait", r));
    }

    private static SafeRunnable wrap(final String name, final Runnable r) {
        // Adapts a plain Runnable to SafeRunnable under the given name so both runSafe variants
        // can use the SafeRunnable paths.
        return new SafeRunnable(name) {
            @Override
            protected void safeRun() {
                r.run();
            }
        };
    }

    public static void runSoon(final SafeRunnable r, int delayMillis) {
        class SoonAction implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                runLater(r);
            }
        }
        // A one-shot Swing Timer fires on the event thread after delayMillis, and runLater then
        // queues r once more, so it runs after the delay plus the events already waiting.
        Timer timer = new Timer(0, new SoonAction());
        timer.setInitialDelay(delayMillis);
        timer.setRepeats(false);
        timer.start();
    }

    public static void throwIfNotEventThread()
            throws IllegalStateException {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Aborted because this operation must be performed in the Event thread");
        }
    }

    public static void throwIfEventThread()
            throws IllegalStateException {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Aborted because this operation must NOT be performed in the Event thread");
        }
    }

    public static void requestFocus(final JComponent comp) {
        // Each component helper uses runWait, so it runs inline on the event thread and blocks any
        // other caller until the change is made.
        runWait(new SafeRunnable("requestFocus( JComponent )") {
            @Override
            protected void safeRun() {
                comp.requestFocus();
            }
        });
    }

    public static void requestFocusInWindow(final JComponent comp) {
        runWait(new SafeRunnable("requestFocusInWindow( JComponent )") {
            @Override
            protected void safeRun() {
                comp.requestFocusInWindow();
            }
        });
    }

    public static void setEnabled(final JComponent comp, final boolean enabled) {
        runWait(new SafeRunnable("setEnabled( JComponent, boolean )") {
            @Override
            protected void safeRun() {
                comp.setEnabled(enabled);
            }
        });
    }

    public static void setText(final JLabel lbl, final String text) {
        runWait(new SafeRunnable("setText( JLabel, String )") {
            @Override
            protected void safeRun() {
                lbl.setText(text);
            }
        });
    }

    public static void doClick(final AbstractButton btn) {
        runWait(new SafeRunnable("doClick( AbstractButton )") {
            @Override
            protected void safeRun() {
                btn.doClick();
            }
        });
    }

    public static void disposeWindowAncestor(final Component comp) {
        runWait(new SafeRunnable("disposeWindowAncestor( JComponent )") {
            @Override
            protected void safeRun() {
                Window w;
                // A Window is disposed itself; any other component disposes its enclosing window,
                // and one outside any window leaves nothing to dispose.
                if (comp instanceof Window) {
                    w = (Window) comp;
                } else {
                    w = SwingUtilities.getWindowAncestor(comp);
                }
                if (null != w) {
                    w.dispose();
                }
            }
        });
    }

    public static void providePause(long pause) {
        try {
            // An interrupt ends the sleep early and is only logged, so the pause may be shorter
            // than asked.
            Thread.sleep(pause);
        } catch (InterruptedException e) {
            LoggingManager.warn(SwingSafe.class, "Interrupted", e);
        }
    }

    public static void provideMinimumPause(long startTime, long minimumPause) {
        // Sleeping on the event thread would freeze painting and input, so this throws there; e.g.
        // started 1000 ms ago with a minimum of 1500 it sleeps 500, and past 1500 it returns at
        // once.
        throwIfEventThread();
        long duration = System.currentTimeMillis() - startTime;
        if (duration < minimumPause) {
            providePause(minimumPause - duration);
        }
    }

    public static MinPause minPause(long duration) {
        return new MinPause(duration);
    }

    public static String formatTimeDelta(String target, long start) {
        long end = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder("Elapsed time ");
        builder.append(target).append(": ");
        // Milliseconds since start with no unit appended, e.g. "Elapsed time load: 250".
        builder.append(end - start);
        return builder.toString();
    }

}
