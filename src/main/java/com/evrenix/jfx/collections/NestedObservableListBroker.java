package com.evrenix.jfx.collections;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;

/**
 * This class is a one way version of FXCollections.bindContentBidirectional.
 *
 * Changes to the nested list are managed into the containing list.
 */
public class NestedObservableListBroker<E>
{
    /**
     * The initial copy is added before the listener is attached, so the snapshot is never added a
     * second time.
     */
    private static final Logger lg = Logger.getLogger(NestedObservableListBroker.Broker.class);

    private final ObservableList<E> _containing;
    private final ObservableList<E> _nested;
    private final Broker _broker;

    /**
     * Handler to catch changes to the nested list, and update the containing
     * list accordingly.
     */
    private class Broker implements ListChangeListener<E>
    {
        @Override
        public void onChanged(Change<? extends E> change)
        {
            lg.trace("Change: " + change);
            while (change.next())
            {
                if (change.wasRemoved())
                {
                    // Each removed element takes out one equal element from the containing list.
                    for (E removed : change.getRemoved())
                    {
                        _containing.remove(removed);
                    }
                }
                if (change.wasAdded())
                {
                    // Added elements are appended to the end of the containing list, not placed at
                    // their positions in the nested list.
                    _containing.addAll(change.getAddedSubList());
                }
            }
        }
    }

    public NestedObservableListBroker(ObservableList<E> containing, ObservableList<E> nested)
    {
        _containing = containing;
        _nested = nested;

        containing.addAll(_nested); // Snapshot the initial contents

        _broker = new Broker();

        _nested.addListener(_broker);
    }

    /**
     * Call to release resources after this object is no longer needed.
     */
    public void dispose()
    {
        _nested.removeListener(_broker);
        // Only the nested list's current contents are taken back out; after detaching, the
        // containing list no longer follows the nested one.
        _containing.removeAll(_nested);
    }
}
