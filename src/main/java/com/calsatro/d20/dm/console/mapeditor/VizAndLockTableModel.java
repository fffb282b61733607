/*
 * Adds a visibility button and a lock button to a filtered table model; subclasses decide what
 * visible and locked mean and how to toggle them. Each button is built once per row and cached. It
 * leaves the cache when clicked or when the filter changes, so a stale icon is never reused.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;
import com.calsatro.lf.table.ButtonizedTableValue;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

public abstract class VizAndLockTableModel<T> extends AbstractTableModelBackedByFilteredList<T> {

    /**
     * Visibility buttons keyed by row object, so equal rows share one entry.
     */
    private final Map<T, ButtonizedTableValue> vizCache = new HashMap<T, ButtonizedTableValue>();

    /**
     * Cache hit returns the existing button. Otherwise it asks isItemVisible which icon to use,
     * "vizShown" or "vizHidden", and caches the result.
     */
    protected final ButtonizedTableValue resolveViz(final T row) {
        ButtonizedTableValue cachedVal = this.vizCache.get(row);
        if (null != cachedVal)
            return cachedVal;

        final class ToggleAction extends AbstractAction {

            /**
             * Runs the subclass toggle first and then evicts, so the rebuilt button reads the new
             * state.
             */
            public void actionPerformed(ActionEvent evt) {
                toggleVisibility(row);
                vizCache.remove(row);
            }
        }

        ButtonizedTableValue butTabVal;
        if (isItemVisible(row))
            butTabVal = new ButtonizedTableValue(LAF.Button.png("vizShown", new ToggleAction()));
        else
            butTabVal = new ButtonizedTableValue(LAF.Button.png("vizHidden", new ToggleAction()));
        this.vizCache.put(row, butTabVal);

        return butTabVal;
    }

    protected abstract boolean isItemVisible(T item);

    protected abstract void toggleVisibility(T item);

    private final Map<T, ButtonizedTableValue> lockCache = new HashMap<T, ButtonizedTableValue>();

    /**
     * Same caching pattern as resolveViz, but LAF.Button.lock builds the button from the row's
     * current locked state.
     */
    protected final ButtonizedTableValue resolveLock(final T row) {
        ButtonizedTableValue cachedVal = this.lockCache.get(row);
        if (null != cachedVal)
            return cachedVal;

        final class ToggleAction extends AbstractAction {

            public void actionPerformed(ActionEvent evt) {
                toggleLocked(row);
                lockCache.remove(row);
            }
        }

        ButtonizedTableValue butTabVal = LAF.Button.lock(isItemLocked(row), new ToggleAction());
        this.lockCache.put(row, butTabVal);

        return butTabVal;
    }

    protected abstract boolean isItemLocked(T item);

    protected abstract void toggleLocked(T item);

    /**
     * Clears both caches after the parent stores the filter, so every row's buttons are rebuilt on
     * the next read.
     */
    public void assignLastKnownFilter(String filter) {
        super.assignLastKnownFilter(filter);

        this.vizCache.clear();
        this.lockCache.clear();
    }
}
