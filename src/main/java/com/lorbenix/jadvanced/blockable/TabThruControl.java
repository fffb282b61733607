package com.lorbenix.jadvanced.blockable;

import com.lorbenix.common.control.exception.ActivationException;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.EliteTabChangeEvent;
import com.lorbenix.jadvanced.panel.EliteTabChangeListener;
import com.lorbenix.jadvanced.panel.EliteTabbedPane;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Controls the operation of a TabbedPane populated with a set of TabThruSteps.
 * It will verify, initialize, and activate (or deactivate) each step in turn.
 * TabThruSteps are panels normally made up of labels, textfields, and area
 * fields to collect user data piece by piece.  They can also display preview
 * windows showing the result of the user's choices so far.
 * <p>
 * When the user changes tabs, the transition runs in a background task and
 * the blockable panel is blocked temporarily while the steps do their work.
 * The constructor adds each step's content to the tabbed pane; call begin()
 * to set up the first step.
 */
public class TabThruControl implements EliteTabChangeListener {

    private EliteTabbedPane        tabbedPane;

    /**
     * Step index and tab index are treated as the same throughout this class.
     */
    private TabThruStep[] steps;

    /**
     * Mirrors the pane's enabled flags; it changes only through setTabEnabled().
     */
    private boolean[] tabEnabled;

    /**
     * This is the last step fully entered. Halted transitions reset it to the step the user is
     * sent back to.
     */
    private int currentIndex;

    /**
     * This is where BlockingTasks request blocking.  Caller can override by
     * calling overrideBlockable
     */
    protected BlockablePanel _blockable;

    /**
     * Set when a tab change starts, and cleared by cleanup() or by TabTransitionTask's
     * recognizeUnexpectedException(). While it is set, every tab change event is dropped.
     */
    private boolean          transitionInProgress;



    //------------------------------- countstructor ------------------------------
    /** Construct a control and builds but does not yet display the tab panels.
     * @param steps TabThruSteps, in order, to control; cannot be null or empty
     * @param tabbedPane TabbedPane to use and control; cannot be null
     */
    public TabThruControl( EliteTabbedPane tabbedPane,
                           final TabThruStep steps[] )

    {
	// Neither argument is checked. A null pane or steps array fails with NullPointerException
	// during construction.
	this.tabbedPane = tabbedPane;
	this.steps = steps;
	// Tasks capture the blockable when they are constructed, so overrideBlockable() affects only
	// tasks created afterwards.
	_blockable = tabbedPane;

	// --------------- setup tab enabled flags -------------------
	tabEnabled = new boolean[ this.steps.length ];
	for( int i=0; i<tabEnabled.length; i++ )
	    tabEnabled[ i ] = true;

	currentIndex = 0;

	// This calls getContent() on every step, so each step, and any stack inside it, must be
	// complete before construction.
	configureTabPane();
    }



    //---------------------------- overrideBlockable ----------------------------
    /** The blockable panel provided by the TabbedPane by default may be
     * overidden.  If so, all calls to block will happen to the new blockable.
     * This is useful because the wizard steps may occupy only a small down part
     * of a TabbedPane.
     * @param blockable Commandeer this target! Must not be null.!
     */
    public void overrideBlockable( BlockablePanel blockable )
    {
	if( blockable == null )
	    throw new IllegalArgumentException( "Aborted because blockable == null is not allowed" );

	// Also becomes the parent of the error dialog in recognizeTransitionException().
	this._blockable = blockable;
    }



    //------------------------- configureTabPane() --------------------------
    /** Called by the constructor; adds each step to the tabbed pane and adds
     * itself as a state listener
     */
    protected void configureTabPane()
    {
	tabbedPane.addTabChangeEventListener( this );

	for( int i=0; i<steps.length; i++ )
	{
	    // Tabs are added in array order so that tab i shows step i.
	    tabbedPane.addTab( steps[i].getName(), steps[i].getContent() );
	}
    }



    //------------------------------- begin() -------------------------------
    /** Selects the initial tab, forcing it to be set up and activated. This
     * starts from nothing, so there is no possibility to verify the current
     * fields.
     */
    public void begin()
    {
	// Runs in a background task, so no verify happens here. Errors are shown later on the event
	// thread.
	new BeginnerTask();
    }





    //------------------------------ setTabEnabled() ------------------------------
    /** Enables or disables the specified tab.
     * @param idx Index of the tab to enable or disable (tabs start at zero).
     * @param enabled New enable flag (if false, tab is disabled).
     */
    public void setTabEnabled( int idx,
                               boolean enabled )
    {
	// A bad idx throws ArrayIndexOutOfBoundsException before the pane is touched.
	tabEnabled[ idx ] = enabled;
	tabbedPane.setTabEnabled( idx, enabled );
    }



    //------------------------------- isTabEnabled() -------------------------------
    /** Reports if the specified tab is enabled.
     * @param idx Index of the tab to report (tabs start at zero).
     * @return True if the tab is enabled.
     */
    public boolean isTabEnabled( int idx )
    {
	return tabEnabled[ idx ];
    }



    //--------------------------- getTabIndex() ---------------------------
    /** Return the index of the specified step.  Normally indexes start at
     * zero. Since indexes don't change in this control, this value does not
     * change either.
     * @param step The step to find
     * @return Index of the step or -1 if not found
     */
    public int getTabIndex( final TabThruStep step )
    {
	for( int i=0; i< steps.length; i++ )
	{
	    // Matches by identity, not equals(); an equal but distinct step gives -1.
	    if( steps[i] == step )
		return i;
	}

	return -1;
    }


    //---------------------- recognizeTransitionException() ----------------------
    /** Recognize any exception thrown during a verify, initialize, or
     * activation phase. The default implementation brings up a modal
     * JOptionPane with the exception's message.
     *
     * @param phase "Verify", "Initialize", "Activate", "Deactivate" or "Activation"
     * @param ex The exception thrown
     */
    protected void recognizeTransitionException( String phase,
				                 final Exception ex )
    {
	// Shows a modal dialog, so it must run on the event thread. Callers in this class post it
	// there with invokeLater.
	JOptionPane.showMessageDialog( _blockable, ( phase + " - " +
	  ex.getMessage() ), "Error", JOptionPane.ERROR_MESSAGE );
    }



    //---------------------- recognizeUnexpectedException() ----------------------
    /** Use this to handle any unexpected exceptions, such as programming
     * errors.  The default implementation logs it with severity SEVERE.
     *
     * @param u Throwable thrown
     */
    protected void recognizeUnexpectedException( Throwable u )
    {
	LoggingManager.severe( tabThruControlClass == null ? tabThruControlClass=classForName( "com.lorbenix.jadvanced.blockable.TabThruControl" ) : tabThruControlClass, "Unexpected exception: ", u );
    }

    private static Class tabThruControlClass;





    //-------------------------- stateChanged() --------------------------
    /** Starts a new thread to avoid holding up the event thread.
     * @param event
     */
    public void stateChanged( EliteTabChangeEvent event )
    {
	// The flag is set before the task starts, so events fired by the task's own tab selections are
	// ignored.
	if( transitionInProgress == false )
	{
	    int proposedIndex = event.getProposedIndex();
	    if( proposedIndex != currentIndex )
	    {
		// ---- Transition to new tab.  Prevent recursive notifications ----
		transitionInProgress = true;

		new TabTransitionTask( proposedIndex );

		// --- Abort transition to avoid firing second transition from tabpane ---
		event.consume();
	    }

	    else {
		// Abort since it's still the same tab
		event.consume();
	    }
	}
	else
	    event.consume();
    }


    // ------------------------ class BeginnerTask -----------------------
    /** Sets up the transition to the first tab */
    private class BeginnerTask extends BlockingTask {

	// ----------------------------- countstructor ---------------------------
	private BeginnerTask() {
	    // Not stoppable, so cancel() throws for this task.
	    super( "BeginnerTask", "Please wait...", _blockable, false );
	    startThread();
	}

	protected void work()
	{
	    tabbedPane.setSelectedIndex( 0 );

	    try {
		steps[ currentIndex ].initialize();
		steps[ currentIndex ].setActivated( true );
	    }

	    catch( final InitializationException ex ) {
		// work() runs on the task thread, so the dialog is posted to the event thread.
		SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          recognizeTransitionException( "Initialize", ex );
        }
      }
				      );
	    } catch( final ActivationException ex ) {
		SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          recognizeTransitionException( "Activation", ex );
        }
      }
				      );
	    }
	}
    }



    //---------------------- class TabTransitionTask ---------------------
    /** Changes the selected tab.  Deactivates the old step and activates
     * the new one.  Use setTabEnabled() to prevent tabs from
     * becoming selected. */
    private class TabTransitionTask extends BlockingTask {
	protected int _stepSelected;



	//---------------------- countstructor ----------------------
	private TabTransitionTask( int stepSelected )
	{
	    this( stepSelected, true );
	}



	//------------------------------- countstructor -------------------------------
	/** Constructor allows caller to determine if thread is automatically
	 * started.
	 * @param stepSelected Index of step to activate
	 * @param autoStart If true, automatically starts the thread
	 */
	private TabTransitionTask( int stepSelected,
				 boolean autoStart )
	{
	    super( "TabTransition", "Please wait...", _blockable, false );
	    this._stepSelected = stepSelected;

	    // With autoStart false, a subclass can set its fields before the thread reads them.
	    if( autoStart ) {
		startThread();
	    }
	}



	//---------------------------- recognizeUnexpectedException ----------------------------
	/** Try to recover from the unexpected exception.
	 * @param t
	 */
	protected void recognizeUnexpectedException( Throwable t )
	{
	    // run()'s catch skips cleanup(), so the flag must be cleared here as well, or every later
	    // tab change would be dropped.
	    tabbedPane.setSelectedIndex( currentIndex );
	    transitionInProgress = false;

	    TabThruControl.this.recognizeUnexpectedException( t );
	}



	//---------------------------- work ----------------------------
	/** Call performTransition() for normal requests.
	 */
	protected void work()
	{
	    performTransition();
	}



	//-------------------------------- cleanup ---------------------------------
	/** Called even if the task died early. Clears the transition flag a
	 * little later on the event thread. */
	protected void cleanup()
	{
	    // This is queued after any haltTabTransition() posted during work(). The halt's reselect
	    // therefore runs while the flag is still set and starts no new transition.
	    SwingUtilities.invokeLater( new Runnable() {
  public void run() {
		transitionInProgress = false;
	    }
	}
  );
	}




	/** Steps from the current tab towards the selected one, verifying and
	 * initializing when moving forward, and deactivating and activating
	 * each step on the way.
	 */
	private void performTransition()
	{
	    // Example: current 1, selected 4, tab 3 disabled. The task verifies 1, deactivates it,
	    // then initializes and activates 2. Next it verifies 2, deactivates it, skips to 4, and
	    // initializes and activates 4; only then is tab 4 selected.
	    int stepActivated = currentIndex;

	    // --------------- perform verification forward if needed ---------------
	    boolean replaceTabsForward = ( _stepSelected > currentIndex );
	    while( stepActivated != _stepSelected )
	    {
		// --- Verify the current step ---
		if( replaceTabsForward )
		{
		    // Only forward moves verify and initialize. Backward moves just deactivate and
		    // activate.
		    if( stepVerify( stepActivated ) == false )
		    {
			return;
		    }
		}

		// --- Deactivate the current step ---
		try {
		    steps[ stepActivated ].setActivated( false );
		} catch( ActivationException ex ) {
		    haltTabTransition( stepActivated, "Deactivate", ex );
		    // currentIndex still names the step just deactivated.
		    return;
		}

		// -------------- Get next tab to advance to, skipping disabled ones ------------------
		stepActivated = getAdjustedStep( stepActivated, replaceTabsForward );

		// --- Move forward to the next tab ---
		if( replaceTabsForward == true )
		{
		    // --- Initialize next step ---
		    if( stepInitialize( stepActivated ) == false )
		    {
			return;
		    }
		}

		// ----- Activate next step ----
		try {
		    steps[ stepActivated ].setActivated( true );
		} catch( ActivationException ex ) {
		    haltTabTransition( stepActivated, "Activate", ex );
		    return;
		}

		// --------------- go around again ------------------
		currentIndex = stepActivated;

		// Intermediate steps are activated and deactivated without their tabs being shown.
		if( currentIndex == _stepSelected )
		{
		    // ------------------ The selected tab has been reached --------------------
		    tabbedPane.setSelectedIndex( currentIndex );
		}
	    }
	}



	//---------------------------- stepVerify ----------------------------
	/** Verify the step's form fields. */
	protected boolean stepVerify( int index )
	{
	    try {
		steps[ index ].verify();

		return true;
	    } catch( SilentException noNotify )
	    {
		// The failing step stays current, and the user is returned to it.
		currentIndex = index;
		haltTabTransition( index, "Verify", noNotify );

		return false;
	    } catch( VerificationException ex )
	    {
		currentIndex = index;
		haltTabTransition( index, "Verify", ex );

		return false;
	    }
	}



	//---------------------------- getFallback ----------------------------
	/** Return the nearest enabled index before the given one.
	 * @param tabIndex Index to fall back from
	 * @return The fallback index
	 */
	protected int getFallback( int tabIndex )
	{
	    for( int i=tabIndex-1; i>=0; i-- )
	    {
		if( tabEnabled[ i ] == true )
		    return i;
	    }

	    // Example: index 0 always throws. Because this is thrown inside stepInitialize()'s catch,
	    // it ends the task through recognizeUnexpectedException().
	    throw new IllegalStateException( "No fallback found" );
	}

	//---------------------------- stepInitialize ----------------------------
	/** Try to initialize the new step. If it fails, a fallback step will be
	 * found and selected.
	 * @param index
	 */
	protected boolean stepInitialize( int index )
	{
	    try {
		steps[ index ].initialize();

		return true;
	    } catch( SilentException noNotify )
	    {
		// Both branches do the same. haltTabTransition() checks the exception's type to decide
		// whether the user is told.
		currentIndex = getFallback( index );
		haltTabTransition( index, "Initialize", noNotify );

		return false;
	    } catch( InitializationException ex )
	    {
		currentIndex = getFallback( index );
		haltTabTransition( index, "Initialize", ex );

		return false;
	    }
	}

	//---------------------------- getAdjustedStep ----------------------------
	/** Find the next usable step, either forwards or backwards of the
	 * current step. If the specified tab is not enabled, steps further
	 * forward or backwards until a valid one is found. If none are found
	 * an ArrayIndexOutOfBoundsException will occur!
	 * @param currStep Current step index
	 * @param replaceTabsForward or backward?
	 * @return The adjusted step index
	 */
	protected int getAdjustedStep( int currStep,
	  boolean replaceTabsForward )
	{
	    // Example: forward from 2 with flags [T,T,T,F,T] returns 4. Stepping past either end
	    // throws ArrayIndexOutOfBoundsException, which ends the task through
	    // recognizeUnexpectedException().
	    int delta = ( replaceTabsForward == true ) ? +1 : -1;

	    do
	    {
		currStep += delta;
	    } while( tabEnabled[ currStep ] == false );

	    return currStep;
	}



	//-------------------------- haltTabTransition ---------------------------
	/** When a step fails, this is called to go back to the current tab.
	 * It notifies the user of the problem, unless the exception is a
	 * SilentException.
	 *
	 * @param index Index of the failing step
	 * @param activityName Name of the failing phase
	 * @param ex The exception thrown
	 */
	protected void haltTabTransition( final int index,
	  final String activityName,
	  final Exception ex )
	{
	    SwingUtilities.invokeLater( new Runnable() {
  public void run() {

		// The tab is reselected even for a SilentException; only the dialog is skipped.
		if( ( ex instanceof SilentException ) == false )
		    recognizeTransitionException( activityName, ex );

		// Back to original tab
		tabbedPane.setSelectedIndex( currentIndex );
	    }
	}
  );
	}
    }



    // ------------------------- verifyRemainingTabs() -------------------------
    /** Goes forward (but not backward) and verifies any remaining TabThruSteps.
     * This is useful when pressing a "Commit" button, to make sure all steps
     * are correct. A faulty tab is reported via recognizeTransitionException()
     * and the current tab is reselected.
     *
     * <p>Builds and runs a TabTransitionTask of type VerifyRemainingTabsTask. */
    public void verifyRemainingTabs( final VerifyRemainingTabsListener listener )
    {
	new VerifyRemainingTabsTask( listener );
    }


    static Class classForName( String className) {

	try {
	    return Class.forName( className );
	} catch (ClassNotFoundException ex) {
               throw new NoClassDefFoundError( ex.getMessage() );
	}
    }


    //-------------------- class VerifyRemainingTabsTask --------------------
    /** Verifies and initializes the steps from the current one up to the
     * last tab, skipping IgnoredWhenRemainingTab steps, and reports the
     * result to the listener.
     */
    private class VerifyRemainingTabsTask extends TabTransitionTask {

	private VerifyRemainingTabsListener listener;



	//------------------------------ countstructor -------------------------------
	private VerifyRemainingTabsTask( VerifyRemainingTabsListener listener )
	{
	    // The target is the last index. autoStart is false because listener is not assigned yet.
	    super( steps.length-1, false );

	    this.listener = listener;

	    startThread();
	}



	//---------------------------- work ----------------------------
	/** Verify up to the last tab. This is called within a worker thread,
	 * so no label updates are allowed. Calls
	 * listener.verifyRemainingTabsCompleted( success ).
	 */
	protected void work()
	{
	    final boolean success;

	    // When already at the last step, only that step is verified.
	    if( _stepSelected == currentIndex )
	    {
		// ------------------------- caller wants to verify current step -----------------------
		success = ( stepVerify( _stepSelected ) == true );
	    }

	    else {
		// -------------------------- need to advance to the last tab --------------------------
		success = verifySkippedSteps();
	    }

	    // Called on the task thread, not the event thread. listener must be non-null, and it is
	    // never called if an exception ended the task earlier.
	    listener.verifyRemainingTabsCompleted( success );
	}



	//---------------------------- getFallback ----------------------------
	/** Return the nearest enabled tab before the given index that's not
	 * an IgnoredWhenRemainingTab step. Throws an exception if none is found.
	 * @param tabIndex Index to fall back from
	 * @return The fallback index
	 */
	protected int getFallback( int tabIndex )
	{
	    for( int i=tabIndex-1; i>=0; i-- )
	    {
		// Unlike the base version, this also skips IgnoredWhenRemainingTab steps.
		if( tabEnabled[ i ] == true && ( steps[ i ] instanceof IgnoredWhenRemainingTab ) == false )
		    return i;
	    }

	    throw new IllegalStateException( "No fallback found" );
	}



	//---------------------------- stepInitialize ----------------------------
	/** Initialize the new step.  Immediately succeeds for a step implementing
	 * IgnoredWhenRemainingTab.
	 * @param index
	 */
	protected boolean stepInitialize( int index )
	{
	    // Ignored steps pass at once, without initialize().
	    if( steps[ index ] instanceof IgnoredWhenRemainingTab )
		return true;

	    return super.stepInitialize( index );
	}



	//---------------------------- stepVerify ----------------------------
	/** Verify the new step.  Immediately succeeds for a step implementing
	 * IgnoredWhenRemainingTab.
	 * @param index
	 */
	protected boolean stepVerify( int index )
	{
	    if( steps[ index ] instanceof IgnoredWhenRemainingTab )
		return true;

	    return super.stepVerify( index );
	}


	//---------------------------- verifySkippedSteps ----------------------------
	/** Advance steps until selected is found, calling stepInitialize()
	 * and stepVerify() as we go.
	 * @return True if all OK; false if not
	 */
	private boolean verifySkippedSteps()
	{
	    int index = currentIndex;

	    // A backward target ends the task through recognizeUnexpectedException(), and the listener
	    // is not called.
	    if( _stepSelected <= index )
		throw new IllegalStateException( "Aborted because backward transition not allowed" );

	    // Example: current 1, last 3. The task verifies 1, initializes and verifies 2, then
	    // initializes and verifies 3. On success no step is activated and the selected tab stays
	    // put.
	    do
	    {
		if( stepVerify( index ) == false )
		    return false;

		index = getAdjustedStep( index, true );

		if( stepInitialize( index ) == false )
		    return false;

	    } while( index != _stepSelected );

	    return stepVerify( index );
	}
    }
}
