/*
 * Keeps at most one selected CategoryEntityItem. Selecting a different tile clears the old tile's
 * highlight, highlights the new one and notifies the single change listener; selecting the current
 * tile again does nothing.
 */
package com.calsatro.d20.common.lf.res;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntitySelectionManager {

    public void setSelected( CategoryEntityItem item )
    {
        if( item != selected )
        {
            if( selected != null )
                selected.setSelected( false );

            item.setSelected( true );
            selected = item;

            if( null != this.changeListener )
                this.changeListener.stateChanged( new ChangeEvent(this));
        }
    }

    public CategoryEntityItem getSelected()
    {
        return selected;
    }

    private CategoryEntityItem selected;

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void pokeChangeListener( ChangeListener changeListener ) {
        this.changeListener = changeListener;
    }
    private ChangeListener changeListener;
}
