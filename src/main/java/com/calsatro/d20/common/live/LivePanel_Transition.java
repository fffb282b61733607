/*
 * Runs a supplied Task on a background thread behind a blank panel. Success also requires that a
 * MinPause built from the task's defineMinTime concludes. On any throw, the error is reported
 * according to its type and the task's fallback panel is shown. On success this class assigns no
 * panel.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class LivePanel_Transition extends LivePanel_Abstract {
    private final Task task;

    public interface Task {
        void performTask(LiveFrameWRP liveFrameWRP) throws Exception;

        LivePanel_Abstract defineFallback(LiveFrameWRP liveFrameWRP);

        /**
         * The least time, in milliseconds, that the blocker stays up for this task.
         */
        default int defineMinTime() {
            return 0;
        }
    }

    public LivePanel_Transition(Task task) {
        this.task = task;
    }

    protected JComponent buildContent() {
        return PanelFactory.newClearPanel();
    }

    protected void initialize() {
        new TransitionTask();
    }

    private class TransitionTask extends AbstractPanelTask {
        private TransitionTask() {
            super(TransitionTask.class);
            setBlockDelay(0);
            startThread();
        }

        protected void logic() {
            LiveFrameWRP wrp = LivePanel_Transition.this.accessWRP();
            boolean didTransition = false;
            MinPause minPause = new MinPause(LivePanel_Transition.this.task.defineMinTime());
            try {
                LivePanel_Transition.this.task.performTask(wrp);
                minPause.conclude();
                didTransition = true;
            } catch (LiveConnectionException lce) {
                new ServerUnavailableWRP(lce).showDialog(wrp);
            } catch (UserVisibleException uue) {
                D20LF.Dlg.showError(wrp, uue);
            } catch (Throwable th) {
                D20LF.Dlg.showError(wrp, "Unexpected error, please see log", th);
            }
            // didTransition becomes true only if both performTask and minPause.conclude return
            // normally, so any Throwable, Errors included, leads to the fallback panel after its
            // dialog.
            if (!didTransition) {
                wrp.assignPanel(LivePanel_Transition.this.task.defineFallback(wrp));
            }
        }
    }
}
