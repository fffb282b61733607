package com.lorbenix.jadvanced.blockable;

import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.StoppableRunnable;

import javax.swing.SwingUtilities;

/**
 * Use this class to create background task threads that cause a block
 * {@link com.lorbenix.jadvanced.blockable.BlockablePanel} of target objects to be displayed.
 * See the instructions and examples in
 * {@link com.lorbenix.jadvanced.blockable.BlockablePanel} for more info.
 */
public abstract class BlockingTask extends StoppableRunnable {
    private String         taskName;
    private BlockablePanel panels[];
    private boolean        stoppable;
    /**
     * Default wait, in milliseconds, before a blocker shows its panel. Tasks that end sooner never
     * block their targets. Each TargetBlocker reads this value when its own thread runs, so set it
     * before run() starts.
     */
    private int            blockDelay = 350;



    // -------------------------- countstructor --------------------------
    /**
     *  Constructor for BlockingTask
     *
     * @param name The name of the task; appears in log records
     * @param banner String displayed on the block panel
     * @param target The object being blocked on while the task executes
     * @param stoppable Whether the task may be cancelled
     */
    public BlockingTask(String name,
                        String banner,
                        BlockablePanel target,
                        boolean stoppable) {
        super(name);

        if (target == null) {
            throw new IllegalArgumentException("target can't be null");
        }

        taskName = name;
        // A single target is wrapped in a one-element array so that run() and setBanner() treat
        // both constructors alike.
        panels = new BlockablePanel[] {
                     target
                 };
        this.stoppable = stoppable;
        // setBanner() walks the panels array, so it must come after panels is assigned.
        this.setBanner(banner);
    }



    // -------------------------- countstructor --------------------------
    /**
     *  Constructor for BlockingTask
     *
     * @param name The name of the task; appears in log records
     * @param banner String displayed on the block panel
     * @param targets The objects being blocked on while the task executes
     * @param stoppable Whether the task may be cancelled
     */
    public BlockingTask(String name,
                        String banner,
                        BlockablePanel targets[],
                        boolean stoppable) {
        super(name);

        if (targets == null) {
            throw new IllegalArgumentException("targets can't be null");
        }

        taskName = name;
        // The array is kept as given, not copied. Every element must be non-null, because
        // setBanner() and each TargetBlocker dereference it.
        panels = targets;
        this.stoppable = stoppable;

        this.setBanner(banner);
    }



    // -------------------------------------------------------------------
    /**
     * Call this to start the background task.  Any thread still running is
     * shut down first; then the task is reset and a new thread is started.
     *
     * @exception com.lorbenix.common.control.exception.InitializationException
     * if the existing thread could not be shut down
     */
    void jumpstart() throws InitializationException {
        try {
            // The previous run is shut down before reset(). If the shutdown throws, it is logged
            // and rethrown as InitializationException, and no new thread is started.
            shutDownAndJoin(1000);
        } catch (Exception ex) {
            final String message =
                "Failed to shut down existing thread";
            LoggingManager.severe(BlockingTask.class, message, ex);
            throw (InitializationException) new InitializationException(
                message).seeLog();
        }

        reset();
        startThread();
    }



    // --------------------------- setBlockDelay() ---------------------------
    /**
     * Set the number of milliseconds that the block panel's target will wait
     * before actually blocking.  This delay occurs at the beginning of the
     * task.
     *
     * @param delay Delay in milliseconds
     */
    protected void setBlockDelay(int delay) {
        blockDelay = delay;
    }



    // -------------------------------------------------------------------
    /**
     * Replace the message in the blocked-targets' banners.
     *
     * @param banner Replacement message.
     */
    protected void setBanner(final String banner) {

        for( int i=0; i< panels.length; i++ )
            panels[i].setBanner( banner );
    }

    /**
     * Looked up by name on first use and then cached for log calls. Two threads racing on the
     * first call only repeat the same lookup.
     */
    private static Class blockingTaskClass;


    // -------------------------------------------------------------------
    /** Displays the waiting-target. Inits, works, and commits. */
    public final void run() {

        // Each TargetBlocker starts its own thread in its constructor. The block delay therefore
        // counts from the start of run(), not from init().
        TargetBlocker blockers[] = new TargetBlocker[ panels.length ];
        for( int i=0; i< blockers.length; i++ )
            blockers[i] = new TargetBlocker( panels[i] );

        try {
            // cleanup() runs whenever the task was alive on entry, even if it died during init()
            // or work(). A throw from any phase skips the remaining phases and cleanup() too.
            if (stillAlive()) {
                init();

                if (stillAlive()) {
                    work();

                    if (stillAlive()) {
                        commit();
                    }
                }

                cleanup();
            }
        }
        catch( Throwable u ) {
            // Every Throwable, Errors included, is routed here so the finally block below still
            // releases the blockers.
            recognizeUnexpectedException( u );
        }
        finally {

            // This is in finally so the panels are unblocked after a failure too. A blocker
            // signalled during its delay never blocks at all.
            for( int i=0; i<blockers.length; i++ )
                blockers[i].signalDeath();
        }
    }

    static Class classForName( String className) {

        try {
            return Class.forName( className );
        } catch (ClassNotFoundException ex) {
               // A missing class becomes an unchecked error, so the lazy lookup can sit inside an
               // expression without a try block.
               throw new NoClassDefFoundError( ex.getMessage() );
         }
    }


    // -------------------------------------------------------------------
    /** Called when an unexpected exception is detected. Default implementation
    logs it with severity SEVERE. */
    protected void recognizeUnexpectedException( Throwable u ) {
        LoggingManager.severe( blockingTaskClass == null ? blockingTaskClass=classForName("com.lorbenix.jadvanced.blockable.BlockingTask") : blockingTaskClass, "Unexpected exception: ", u );
    }


    private static Class targetBlockerClass;

    // ------------------------- class TargetBlocker -------------------------
    /**
     * Pauses, then activates the target's block panel.  Sleeps until
     * signalled to die, then deactivates it again.
     */
    private class TargetBlocker extends StoppableRunnable {
        private BlockablePanel panel;
        private boolean stopWhenDone;



        // -------------------------------------------------------------------
        private TargetBlocker(
            BlockablePanel guardian ) {
            super(taskName + "_" + "TargetBlocker");
            this.panel = guardian;

            stopWhenDone = true;

            // The thread starts here, before the owning task calls init().
            startThread();
        }



        // ---------------------- setStopWhenDone() ----------------------
        /**
         * If false, the blocker will remain in place after death.  The
         * default is true.
         *
         * @param b The new StopWhenDone value
         */
        private void setStopWhenDone(boolean b) {
            stopWhenDone = b;
        }



        // ------------------------------ run() ------------------------------
        /**
         * Waits the block delay, blocks the target, waits for death and then
         * unblocks the target.
         */
        public void run() {
            // If the owning task ends during this sleep, the stillAlive() check below skips
            // blocking altogether.
            fluidSleep(blockDelay); // Give the caller a chance to operate

            if (!stillAlive()) {
                // Don't block the target if caller was quick
                panel.requestComponentFocus();
                return; 
            }

            // -------------------------- start blocking --------------------------
            try {
                // invokeAndWait makes startBlocking() finish on the event thread before this
                // thread waits. stopBlocking() therefore always follows it, even if death was
                // already signalled.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        panel.startBlocking();
                    }
                });
            } 
            catch( Exception invokeTripped ) {
                // A failure is only logged. The thread still waits for death and then attempts
                // stopBlocking().
                LoggingManager.severe( targetBlockerClass == null ? targetBlockerClass=classForName("com.lorbenix.jadvanced.blockable.BlockingTask$TargetBlocker") : targetBlockerClass, "invokeAndWait( start ) tripped.", invokeTripped );
            }

            // --------------------------- wait for death --------------------------
            fluidSleep(Long.MAX_VALUE);

            // -------------------------- stop blocking ---------------------------
            if (stopWhenDone) {
                try {
                    // This also waits, so the blocker thread ends only after stopBlocking() has
                    // returned on the event thread.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            panel.stopBlocking();
                        }
                    });
                }
                catch( Exception invokeTripped ) {
                    LoggingManager.severe( targetBlockerClass == null ? targetBlockerClass=classForName("com.lorbenix.jadvanced.blockable.BlockingTask$TargetBlocker") : targetBlockerClass, "invokeAndWait( stop ) tripped.", invokeTripped );
                }
            }
        }
    }





    // ----------------------------- init() -----------------------------
    /**
     * Override this to perform any initialization.  The default
     * implementation is a no-op.
     */
    protected void init() {
    }



    // ----------------------------- work() -----------------------------
    /**
     * Override this to perform the main work needed for normal operation.  It
     * is skipped if the task is no longer alive after init().  The default
     * implementation is a no-op.
     */
    protected void work() {
    }



    // ----------------------------- commit() -----------------------------
    /**
     * Override this to perform the final phase of the operation.  It is
     * skipped if the task is no longer alive after work().  The default
     * implementation is a no-op.
     */
    protected void commit() {
    }



    // -------------------------------------------------------------------
    /**
     * Override this to perform any decontamination.  Unlike commit(),
     * cleanup() is called even if the task died during init() or work().
     * The default implementation is a no-op.
     */
    protected void cleanup() {
    }



    // --------------------------- setStoppable() ---------------------------
    /**
     * Call this with true if this task may be cancelled.
     *
     * @param b The new Stoppable value
     */
    protected void setStoppable(boolean b) {
        stoppable = b;
    }



    // --------------------------- isStoppable() ---------------------------
    /**
     * Returns the stoppable status, as set by setStoppable().
     *
     * @return The stoppable value
     * @see #setStoppable(boolean)
     */
    public boolean isStoppable() {
        return stoppable;
    }



    // -------------------------------------------------------------------
    /**
     * Cancels this thread immediately. This will fail if not stoppable,
     * throwing an UnsupportedOperationException.
     */
    void cancel() {
        if (!stoppable) {
            throw new UnsupportedOperationException(
                "This blocking task is not stoppable and cannot be cancelled." );
        }

        // run() skips any phase not yet started. cleanup() still runs if run() had already begun.
        signalDeath();
    }
}
