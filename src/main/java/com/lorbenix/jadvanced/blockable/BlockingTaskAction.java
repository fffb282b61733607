package com.lorbenix.jadvanced.blockable;

import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Use this class to create an Action object that invokes a
    {@link BlockingTask}, and also handles any
    {@link com.lorbenix.common.control.exception.InitializationException}
    that is thrown.  The BlockingTask's block panel prevents the GUI from
    conflicting with the background task while it executes. See the instructions
    and examples in {@link BlockablePanel} or {@link BlockingTask} for more
    info. */
public class BlockingTaskAction extends AbstractAction {
    private BlockingTask task;



    // ------------------------- countstructor -------------------------
    /** Constructor for BlockingTaskAction
     * @param blockingTask The BlockingTask; not allowed to be null
     * @param name Name of the action, like "startServer", for use in menus
     * @param icon Icon of the action, for use in menus
     */
    public BlockingTaskAction( BlockingTask blockingTask,
                               String name, Icon icon ) {
        super( name, icon );
        // Not checked here. A null task fails with NullPointerException in actionPerformed().
        task = blockingTask;
    }


    /** Constructor for BlockingTaskAction
     * @param blockingTask The BlockingTask; not allowed to be null
     * @param name Name of the action, like "startServer", for use in menus
     */
    public BlockingTaskAction( BlockingTask blockingTask, String name ) {
        this( blockingTask, name, null );
    }



    // --------------------------- actionPerformed() ---------------------------
    /**
     * Calls BlockingTask.jumpstart() and calls handleException() to deal with
     * any InitializationException thrown.
     *
     * @param e The triggering event
     */
    public void actionPerformed( ActionEvent e ) {

        try {
            // When Swing calls this, it runs on the event thread, so the event thread is held
            // until jumpstart() returns, including its shutdown of any previous run.
            task.jumpstart();
        }
        catch( InitializationException ex )
        {
            handleException( ex );
        }
    }

    private static Class blockingTaskActionClass;


    // --------------------------- handleException() ---------------------------
    /** Called when a BlockingTask fails to startup. Default implementation beeps and logs it with SEVERE status. */
    protected void handleException( InitializationException e ) {
        Toolkit.getDefaultToolkit().beep();
        // Only the message is passed, not the exception object itself.
        LoggingManager.severe( blockingTaskActionClass==null ? blockingTaskActionClass=classForName( "com.lorbenix.jadvanced.blockable.BlockingTaskAction" ) : blockingTaskActionClass, e.getMessage() );
    }


    static Class classForName( String className ) {

        try {
            return Class.forName( className );
        } catch (ClassNotFoundException ex) {
                     // A missing class becomes an unchecked error so the lazy lookup fits inside
                     // an expression.
                     throw new NoClassDefFoundError( ex.getMessage() );
		}
	}
}
