package com.lorbenix.jadvanced.blockable;

import com.lorbenix.common.control.exception.ActivationException;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Display a single TabThruStep as three stacked TabThruSteps (north, center,
 * and south).  Each TabThruStep is separate, but they all fit on the same tab.
 */
public class StackedTabThruStep extends AbstractTabThruStep {
    /**
     * Each slot may be filled at most once, and only before the content is built. Empty slots are
     * skipped in every phase.
     */
    private transient TabThruStep north, center, south;
    private transient JComponent content;



    //---------------------------- countstructor ----------------------------
    /** Constructor for StackedTabThrustep
     * @param name Title of the step, like "Preview & Accept"
     */
    public StackedTabThruStep( String name )
    {
	this( name, null );
    }


    //---------------------------- countstructor ----------------------------
    /** Constructor for StackedTabThrustep
     * @param name Title of the step, like "Preview & Accept"
     * @param description Shows at top of tab, describing this tab
     */
    public StackedTabThruStep( String name, String description )
    {
	super( name, description );
    }



    //-------------------------- tripIfContentBuilt() --------------------------
    /** Utility method to throw an exception if the content was already
     * built, so stacking happens before getting content!
     */
    protected void tripIfContentBuilt()
    {
	if( content != null )
	    throw new UnsupportedOperationException( "Aborted because this operation is only valid before getContent() is called" );
    }



    //--------------------- tripIfAlreadyStackedHere() ---------------------
    /** Throws an exception if a step is already stacked at this location.
     * @param oldStep Check this; should be null for this to succeed!
     */
    protected void tripIfAlreadyStackedHere( TabThruStep oldStep )
    {
	if( oldStep != null )
	    throw new IllegalStateException( "Aborted because a step is already stacked here" );
    }


    //------------------------- stackStepNorth() -------------------------
    /** Add the TabThruStep to the north (top) of this tab.
     *
     * @param stepToStack The TabThruStep to place at this position.  Note that
     * you can also build another StackedTabThruStep and place it within the
     * north step to display three more nested.
     */
    public void stackStepNorth( TabThruStep stepToStack )
    {
	// Occupancy is checked first. Stacking null leaves the slot empty, so it can still be filled
	// later.
	tripIfAlreadyStackedHere( north );
	tripIfContentBuilt();
	north = stepToStack;
    }



    //---------------------------- stackStepCenter ----------------------------
    /** Add the TabThruStep in the middle of this tab.
     * @param stepToStack The TabThruStep to place at this position.  Note that
     * you can also build another StackedTabThruStep and place it within the
     * center step to display three more nested.
     */
    public void stackStepCenter( TabThruStep stepToStack )
    {
	tripIfAlreadyStackedHere( center );
	tripIfContentBuilt();

	center = stepToStack;
    }



    //------------------------ stackStepSouth ------------------------
    /** Add the TabThruStep to the bottom of this tab
     * @param stepToStack The TabThruStep to place at this position.  Note that
     * you can also build another StackedTabThruStep and place it within the
     * south step to display three more nested.
     */
    public void stackStepSouth( TabThruStep stepToStack )
    {
	tripIfAlreadyStackedHere( south );
	tripIfContentBuilt();

	south = stepToStack;
    }



    //-------------------------- buildContent() --------------------------
    /** Assembles the component, placing each step in the correct location, and
     * returns it for display.  Called by getContent().
     * @return The content to display, wrapped in a scrollpane
     */
    protected JComponent buildContent()
    {
	boolean hasNorth = ( north != null );
	boolean hasCenter = ( center != null );
	boolean hasSouth = ( south != null );

	// At least one slot must be filled, or no content can be built.
	if( hasNorth == false && hasCenter == false && hasSouth == false )
	    throw new IllegalStateException( "Aborted because no steps have been stacked within" );

	JPanel panel = PanelFactory.newClearPanel();

	// Each stacked step builds its content now. A nested StackedTabThruStep must therefore already
	// hold all its own steps.
	if( hasNorth ) panel.add( north.getContent(), BorderLayout.NORTH );
	if( hasCenter ) panel.add( center.getContent(), BorderLayout.CENTER );
	if( hasSouth ) panel.add( south.getContent(), BorderLayout.SOUTH );

	return buildScroller( panel );
    }



    //---------------------------- buildScroller ----------------------------
    /** Wraps the panel in a scrollpane, as the display area may be too small.
     * Subclasses may override this.
     *
     * @param panel The assembled panel
     * @return A vertically scrolling pane around the panel
     */
    protected JScrollPane buildScroller( JComponent panel )
    {
	// Horizontal scrolling is off, so content wider than the viewport is cut off rather than
	// scrollable.
	return new JScrollPane( panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    }





    //-------------------------- getContent() --------------------------
    /** Return the assembled panel to display on the tab.  Do not call this
     * before stacking all of the desired TabThruSteps!
     * @return Assembled panel
     */
    public final JComponent getContent()
    {
	// getContent() is final; subclasses change the result through buildContent() and
	// buildScroller().
	if( content == null )
	    content = buildContent();

	return content;
    }



    //---------------------------- initialize ----------------------------
    /** Try to initialize, letting each exception fly upwards.
     * @throws com.lorbenix.common.control.exception.InitializationException
     */
    public void initialize() throws InitializationException
    {
	// Steps run north, center, south. The first exception stops the rest, leaving the later steps
	// uninitialized while the earlier ones already are.
	if( north != null )
	    north.initialize();

	if( center != null )
	    center.initialize();

	if( south != null )
	    south.initialize();

    }


    //---------------------------- setActivated ----------------------------
    /** Try to activate or deactivate, top to bottom, letting each exception
     * fly upwards.
     * @param activate
     * @throws com.lorbenix.common.control.exception.ActivationException
     */
    public void setActivated( boolean activate ) throws ActivationException
    {
	// Deactivation also runs top to bottom, not reversed. A failure leaves the steps split between
	// the old and new state.
	if( north != null )
	    north.setActivated( activate );

	if( center != null )
	    center.setActivated( activate );

	if( south != null )
	    south.setActivated( activate );
    }




    //---------------------------- verify ----------------------------
    /** Try to verify, letting each exception fly upwards.
     * @throws com.lorbenix.common.control.exception.VerificationException
     */
    public void verify() throws VerificationException
    {
	// Verification stops at the first failing step, so later steps are not checked and only one
	// problem is reported.
	if( north != null )
	    north.verify();

	if( center != null )
	    center.verify();

	if( south != null )
	    south.verify();
    }
}
