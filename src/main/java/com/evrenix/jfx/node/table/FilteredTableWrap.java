package com.evrenix.jfx.node.table;

import com.evrenix.jfx.node.SimpleNodeWrap;
import com.evrenix.jfx.node.text.TextFilterWrap;
import com.evrenix.jfx.thread.JFXThread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

/**
 * A table whose rows are filtered by a text filter below it. Subclasses
 * supply the match targets for each row ({@link #resolveFilterMatchers}) and
 * what happens when a row is triggered ({@link #trigger}).
 *
 * @param <S> subtype for Items in the table.
 */
public abstract class FilteredTableWrap<S> extends SimpleNodeWrap implements Observable
{
    private static final Logger lg = Logger.getLogger(FilteredTableWrap.class);

    /**
     * This field is null until buildNode runs, so peekTable and the trigger and scroll methods
     * depend on it.
     */
    private TableView<S> _table;
    private final ObservableList<S> _unfilteredItems;
    private TextFilterWrap _textFilterWrap;
    private final List<InvalidationListener> _listeners;

    /**
     * This flag guards against re-entry. If setAll on the table items triggers listeners that call
     * updateTable again, the nested call is dropped. The flag is reset in finally, so an exception
     * does not leave updates blocked.
     */
    private boolean _cascade = false;

    /**
     * Creates this object with an empty list.
     */
    public FilteredTableWrap()
    {
        this(FXCollections.<S>observableArrayList());
    }

    /**
     * Creates this object, wrapping the given ObservableList.
     *
     * The given ObservableList will never be cleared, and thus can be lazy
     * populated and maintain the unfiltered source.
     */
    public FilteredTableWrap(final ObservableList<S> items)
    {
        _unfilteredItems = items;
        _listeners = new LinkedList<>();
    }

    public final ObservableList<S> peekUnfilteredItems() { return _unfilteredItems; }

    /**
     * Only valid after this is rendered to a Node.
     */
    public final TableView<S> peekTable() { return _table; }

    public final TextFilterWrap peekFilter() { return _textFilterWrap; }

    /**
     * The index refers to the filtered rows shown in the table, not to the unfiltered list.
     */
    public final S peekFilteredItem(int index) { return _table.getItems().get(index); }

    /**
     * This runs before the table has items. Each trigger method replaces the table's mouse-click
     * or key-pressed handler, so an override that skips these loses double-click and Enter
     * handling.
     */
    protected void configureTable(TableView<S> table)
    {
        // Typical configuration is:
        triggerOnDoubleClick();
        triggerOnEnterKey();
    }

    protected Node buildBottom()
    {
        return buildFilter();
    }

    protected Node buildFilter()
    {
        // Enter, Up and Down are consumed here so they act on the table while focus stays in the
        // filter field.
        _textFilterWrap = new TextFilterWrap((KeyEvent event) ->
        {
            final KeyCode code = event.getCode();
            if ( code.equals(KeyCode.ENTER))
            {
                triggerSelected();
                event.consume(); // Prevent bubbling
            }
            else if (code.equals(KeyCode.UP))
            {
                scroll(-1);                    
                event.consume(); // Prevent bubbling
            }
            else if (code.equals(KeyCode.DOWN))
            {
                scroll(1);                    
                event.consume(); // Prevent bubbling
            }
        });
        _textFilterWrap.peekTextProperty().addListener((observable, oldValue, newValue) ->
        {
            updateTable(newValue);
            _table.getSelectionModel().selectFirst();
        });

        return _textFilterWrap.peekNode();
    }

    public final void updateTable()
    {
        // This requires buildFilter to have run, or _textFilterWrap is null.
        updateTable(_textFilterWrap.peekTextProperty().get());
    }

    /**
     * Regenerates the table contents from the unfiltered items using the given
     * filter text, keeping the selection of items that still match.
     */
    protected final void updateTable(String filterTxt)
    {
        if (_cascade)
        {
            lg.trace("Stopped due to cascade");
            return;
        }
        _cascade = true; // Cheap, no contention - synchronized unneeded.
        lg.trace("Updating table: " + filterTxt);
        try
        {
            final TableView.TableViewSelectionModel<S> selectionModel = _table.getSelectionModel();
            // The selection is copied because setAll below changes the selection model's live
            // list.
            final List<S> selectedItems = new ArrayList<>(selectionModel.getSelectedItems());
            final ObservableList<S> hits = FXCollections.observableArrayList();
            final Function<S,Boolean> filter = defineFilter(filterTxt);

            for (S entry : _unfilteredItems)
            {
                if (filter.apply(entry))
                {
                    hits.add(entry);
                }
                else
                {
                    // Selected items that no longer match are dropped so they are not reselected.
                    boolean removed = selectedItems.remove(entry);
                    if (removed) { lg.debug("Dropped selection because it's not in filter"); }
                }
            }
            _table.getItems().setAll(hits); // Announces Change to listeners, maybe unnecessary in some cases, but for simplicity.
            // Now, table selection may reindex and overwrite our selections:
            JFXThread.runSafeLater(() ->
            {
                selectionModel.clearSelection();
                for (S selected: selectedItems)
                {
                    lg.debug("Reselecting: " + selected);
                    selectionModel.select(selected);
                }
            });
        }
        finally
        {
            _cascade = false;
        }
    }

    /**
     * The default filter strategy: case-insensitive substring match against
     * any of the entry's match targets.
     */
    protected Function<S,Boolean> defineFilter(String filter)
    {
        // Quoting makes the filter text literal. Example: "a.b" matches "xA.Bz" but not "axb". A
        // null filter becomes the text "null". Without DOTALL, '.' does not match line breaks, so
        // a target containing one fails even with an empty filter.
        final String regex = ".*" + Pattern.quote(String.valueOf(filter)) + ".*";
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        return (S t) -> 
        {
            final List<String> matchers = resolveFilterMatchers(t);

            for (String matcher : matchers)
            {
                final java.util.regex.Matcher matcherObj = pattern.matcher(matcher);
                // matches() must cover the whole target, so the surrounding ".*" turns this into a
                // substring test.
                if (matcherObj.matches())
                {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * The list is pre-filled with empty strings so callers can use set(i, ...) without add and
     * reuse one list for every row.
     */
    public static List<String> buildReusableMatches(int size)
    {
        final List<String> matches = new ArrayList<>(size);
        for (int i = 0; i < size; i++) { matches.add(""); }
        return matches;
    }

    /**
     * @return A list of possible match targets for the given entry.
     *
     * Returned list should not be null. A reused, fixed-size list (see
     * {@link #buildReusableMatches}) works.
     */
    protected abstract List<String> resolveFilterMatchers(S entry);

    public void triggerSelected()
    {
        final S selectedItem = _table.getSelectionModel().getSelectedItem();
        if (null != selectedItem)
        {
            trigger(selectedItem);
        }
    }

    protected abstract void trigger(S item);

    protected final void triggerOnDoubleClick()
    {
        _table.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent me)
            {
                // Only the second click of a sequence triggers; a third click does not trigger
                // again.
                if (me.getClickCount() == 2)
                {
                    triggerSelected();
                }
            }   
        });
    }

    protected final void triggerOnEnterKey()
    {
        _table.setOnKeyPressed((KeyEvent keyEvent) -> 
        {
            if (keyEvent.getCode().equals(KeyCode.ENTER))
            {
                triggerSelected();
            }
        });
    }

    @Override
    protected final Node buildNode()
    {
        _table = new TableView<>();
        configureTable(_table);
        // Start with all unfiltered items:
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

        // Now, listen for changes in the unfiltered table
        _unfilteredItems.addListener(new ListChangeListener<S>()
        {
            @Override
            public void onChanged(ListChangeListener.Change<? extends S> c)
            {
                lg.trace("Change to _unfilteredItems");
                updateTable();
            }
        });

        final BorderPane area = new BorderPane(_table);
        area.setBottom(buildBottom());
        return area;
    }

    protected void scroll(int delta)
    {
        final TableView.TableViewSelectionModel<S> model = _table.getSelectionModel();

        // With nothing selected, Up starts at the last row and Down starts at the first.
        if (model.isEmpty())
        {
            if (delta < 0)
            {
                model.selectLast();
                _table.scrollTo(_table.getItems().size() - 1);
            }
            else
            {
                model.selectFirst();
                _table.scrollTo(0);
            }
        }
        else
        {
            // The selection wraps around. Example: with 5 rows, index 4 + 1 becomes 0, and index 0
            // - 1 becomes 4.
            int at = model.getSelectedIndex() + delta;

            if (delta < 0)
            {
                if (at < 0)
                {
                    at = _table.getItems().size() - 1;
                }
            }
            else
            {
                if (at >= _table.getItems().size())
                {
                    at = 0;
                }
            }
            model.select(at);
            _table.scrollTo(at);
        }
    }

    @Override
    public final void addListener(InvalidationListener listener) { _listeners.add(listener); }

    @Override
    public final void removeListener(InvalidationListener listener) { _listeners.remove(listener); }

    protected final void notifyInvalidationListeners()
    {
        // Adding or removing a listener from inside invalidated() breaks this LinkedList iteration
        // with a ConcurrentModificationException.
        for (InvalidationListener listener : _listeners) { listener.invalidated(this); }
    }
}
