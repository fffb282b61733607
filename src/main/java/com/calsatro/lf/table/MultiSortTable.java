/*
 * A JTable that orders its rows itself, through a list of up to five sort directives on model
 * columns, and offers selection and hit-testing in model row terms. Header clicks edit the
 * directives through setSortingStatus, which fires a property change. SortingStatusChangeListener
 * then drops the cached view-to-model and model-to-view maps while keeping the selection on the
 * same model rows. getViewToModel rebuilds the maps lazily by stable-sorting Row objects, whose
 * compareTo walks the directives in priority order and can compare tiered rows through their
 * ancestors. SortableHeaderRenderer wraps the header's renderer to draw a SortIcon showing each
 * sorted column's direction and priority.
 */
package com.calsatro.lf.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MultiSortTable extends JTable
{
	public MultiSortTable()
	{
		// mouseHandler is still null while JTable's constructor runs setTableHeader, so the header
		// listener is attached here, after the field initializers have run; every constructor
		// below does the same.
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(TableModel dm)
	{
		super(dm);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(TableModel dm, TableColumnModel cm)
	{
		super(dm, cm);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
	{
		super(dm, cm, sm);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(int numRows, int numColumns)
	{
		super(numRows, numColumns);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(final Vector<? extends Vector> rowData, final Vector<?> columnNames)
	{
		super(rowData, columnNames);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	public MultiSortTable(final Object[][] rowData, final Object[] columnNames)
	{
		super(rowData, columnNames);
		if (getTableHeader() != null) getTableHeader().addMouseListener(mouseHandler);
		initialize();
	}

	/**
	 * Shared by each header this table is given; setTableHeader moves it from the old header to
	 * the new one.
	 */
	private final MouseListener mouseHandler = new MouseHandler();

	/**
	 * Keyed by the class resolveColumnClass reports for a column, not by column index; a missing
	 * entry falls back to getComparator's defaults.
	 */
	private final Map<Class<?>, Comparator<?>> comparators = new HashMap<Class<?>, Comparator<?>>();
	/**
	 * Consulted only for DESCENDING directives, and its result is used as is instead of negating
	 * the ascending comparison.
	 */
	private final Map<Class<?>, Comparator<?>> descendingComparators = new HashMap<Class<?>, Comparator<?>>();

	/**
	 * The values double as multipliers in Row.compareTo and, shifted by one, as indexes into
	 * ARROW_DIRECTIONS.
	 */
	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	/**
	 * One entry of the sort state: a model column and its direction. It has no equals, so list
	 * lookups and removals match by identity, which is why getDirective hands back the stored
	 * instance.
	 */
	private static class Directive
	{
		private Directive(final int column, final int direction)
		{
			this.column = column;
			this.direction = direction;
		}

		private final int column;
		private final int direction;
	}

	/**
	 * Sentinel returned by getDirective when a column has no directive; callers compare against it
	 * by reference, and it is never added to sortDirectives, so its priority reads as -1.
	 */
	private static final Directive EMPTY_DIRECTIVE = new Directive(-1, NOT_SORTED);

	/**
	 * Ordered by priority, with index 0 compared first. It is null only while JTable's constructor
	 * runs, before this field is set, which the null checks below cover.
	 */
	private final List<Directive> sortDirectives = new ArrayList<Directive>();

	/**
	 * When false, header clicks only resize columns; sorting can still be set through
	 * setSortingStatus.
	 */
	private boolean dynamicSortingEnabled = false;
	/**
	 * Model columns below this index ignore header clicks for sorting.
	 */
	private int dynamicSortingColumnStart = 0;
	private int dynamicSortingRowStart = 0;
	private int dynamicSortingRowIgnoreLastCount = 0;

	/**
	 * Lazily built caches: index v holds the model row shown at view row v, and modelToView is its
	 * inverse; both go back to null whenever the data or the directives change.
	 */
	private Row[] viewToModel;
	private int[] modelToView;
	/**
	 * Per model column, the class resolveColumnClass settled on; dropped on every model change.
	 */
	private Class<?>[] columnClasses;
	/**
	 * When true, Row.compareTo requires a TableModelBackedByList whose list holds TieredTableRow
	 * items.
	 */
	private boolean tiered = false;

	public static final String SORTING_STATUS_PROPERTY = "sortingStatus";

	/**
	 * Does not clear the cached order; it applies at the next rebuild of the row maps.
	 */
	public void setTiered(final boolean is)
	{
		this.tiered = is;
	}

	private void initialize()
	{
		// The listener reorders the view whenever setSortingStatus or cancelSorting changes the
		// directive list.
		addPropertyChangeListener(SORTING_STATUS_PROPERTY, new SortingStatusChangeListener());
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void setRowSorter(@SuppressWarnings("unused") final RowSorter sorter)
	{
		// Row order comes only from the directives and the caches below, so installing a sorter is
		// refused outright.
		throw new UnsupportedOperationException("DP:Don't use this.");
	}

	@Override
	public void setAutoCreateRowSorter(@SuppressWarnings("unused") final boolean autoCreateRowSorter)
	{
		throw new UnsupportedOperationException("DP:Don't use this.");
	}

	public boolean isDynamicSortingEnabled()
	{
		return this.dynamicSortingEnabled;
	}

	public void setDynamicSortingEnabled(final boolean dynamicSortingEnabled)
	{
		this.dynamicSortingEnabled = dynamicSortingEnabled;
	}

	/**
	 * Return 0-indexed starting row index (inclusive) of the sorted range according to the VIEW.
	 */
	public int getDynamicSortingRowStart()
	{
		return this.dynamicSortingRowStart;
	}

	/**
	 * Define the row start.
	 *
	 * @param dynamicSortingRowStart 0-indexed starting row index (inclusive) according to the VIEW
	 */
	public void setDynamicSortingRowStart(final int dynamicSortingRowStart)
	{
		this.dynamicSortingRowStart = dynamicSortingRowStart;
	}

	/**
	 * Number of trailing rows in the VIEW that are left out of sorting.
	 */
	public int getDynamicSortingRowIgnoreLastCount()
	{
		return this.dynamicSortingRowIgnoreLastCount;
	}

	/**
	 * Number of trailing rows in the VIEW that are left out of sorting.
	 *
	 * @param dynamicSortingRowIgnoreLastCount count of last rows excluded from the sort range
	 */
	public void setDynamicSortingRowIgnoreLastCount(final int dynamicSortingRowIgnoreLastCount)
	{
		this.dynamicSortingRowIgnoreLastCount = dynamicSortingRowIgnoreLastCount;
	}

	/**
	 * Return 0-indexed starting column index (inclusive) according to the MODEL.
	 */
	public int getDynamicSortingColumnStart()
	{
		return this.dynamicSortingColumnStart;
	}

	/**
	 * Define the column start.
	 *
	 * @param dynamicSortingColumnStart 0-indexed starting column index (inclusive) according to the MODEL
	 */
	public void setDynamicSortingColumnStart(final int dynamicSortingColumnStart)
	{
		this.dynamicSortingColumnStart = dynamicSortingColumnStart;
	}

	@Override
	public void setTableHeader(final JTableHeader tableHeader)
	{
		// Undoes the wrapping done for the previous header, so that header loses this table's
		// listener and its sort icons.
		final JTableHeader header = getTableHeader();
		if (null != header)
		{
			// JTable's constructor calls this method before mouseHandler is initialized, so the
			// field can be null here.
			if (null != mouseHandler) header.removeMouseListener(mouseHandler);
			final TableCellRenderer defaultRenderer = header.getDefaultRenderer();
			if (defaultRenderer instanceof SortableHeaderRenderer)
				header.setDefaultRenderer(((SortableHeaderRenderer) defaultRenderer).getDelegate());
		}

		super.setTableHeader(tableHeader);

		if (null != tableHeader)
		{
			if (null != mouseHandler) tableHeader.addMouseListener(mouseHandler);
			// The renderer is wrapped even during construction; only the listener has to wait for
			// the constructor body.
			tableHeader.setDefaultRenderer(new SortableHeaderRenderer(tableHeader.getDefaultRenderer()));
		}
	}

	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	@Override
	public int rowAtPoint(final Point point)
	{
		// View row under the point; actualRowAtPoint gives the same result without the deprecation
		// mark.
		return super.rowAtPoint(point);
	}

	/**
	 * An exact replacement for {@link #rowAtPoint(Point)}.  The point-based row is according to the view.
	 */
	public final int actualRowAtPoint(final Point point)
	{
		return super.rowAtPoint(point);
	}

	/**
	 * Package-level access to the view row that avoids the deprecated override.
	 */
	int rowAtPointBackdoor(final Point point)
	{
		return super.rowAtPoint(point);
	}

	/**
	 * Gets the row at the point, but according to the model.
	 */
	public int modelRowAtPoint(final Point point)
	{
		// Returns -1 when no row is under the point, since convertRowIndexToModel passes negative
		// indexes through.
		return convertRowIndexToModel(super.rowAtPoint(point));
	}

	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	@Override
	public boolean isRowSelected(final int row)
	{
		return super.isRowSelected(row);
	}

	public boolean isModelRowSelected(final int modelRow)
	{
		// The model row is mapped to its current view position before the selection model is
		// asked.
		return super.isRowSelected(convertRowIndexToView(modelRow));
	}

	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	@Override
	public int getSelectedRow()
	{
		return super.getSelectedRow();
	}

	public int getSelectedModelRow()
	{
		// -1 when nothing is selected.
		return convertRowIndexToModel(super.getSelectedRow());
	}

	public void setSelectedModelRow(final int rowModel)
	{
		// Negative model rows are ignored, leaving the selection unchanged.
		if (rowModel < 0) return;
		final int view = convertRowIndexToView(rowModel);
		getSelectionModel().setSelectionInterval(view, view);
	}

	public void addSelectedModelRow(final int rowModel)
	{
		if (rowModel < 0) return;
		final int view = convertRowIndexToView(rowModel);
		getSelectionModel().addSelectionInterval(view, view);
	}

	@Override
	public void clearSelection()
	{
		// Unlike JTable's version, only the row selection is cleared; the column selection stays.
		getSelectionModel().clearSelection();
	}

	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	@Override
	public int[] getSelectedRows()
	{
		return super.getSelectedRows();
	}

	public int[] getSelectedModelRows()
	{
		// Converted in place and then sorted, so the result lists model rows in ascending order
		// whatever the view order.
		final int[] selectedRows = super.getSelectedRows();
		int r = selectedRows.length;
		while (r-- > 0) selectedRows[r] = convertRowIndexToModel(selectedRows[r]);
		Arrays.sort(selectedRows);
		return selectedRows;
	}

	public void setSelectedModelRows(final int[] rowModels)
	{
		final ListSelectionModel selectionModel = getSelectionModel();
		// Marking the changes as adjusting lets selection listeners treat the clear and the
		// re-adds as one update.
		selectionModel.setValueIsAdjusting(true);
		selectionModel.clearSelection();
		int r = rowModels.length;
		while (r-- > 0)
		{
			// Negative entries are skipped.
			if (rowModels[r] < 0) continue;
			final int view = convertRowIndexToView(rowModels[r]);
			selectionModel.addSelectionInterval(view, view);
		}
		selectionModel.setValueIsAdjusting(false);
	}

	public void scrollSelectionToVisible()
	{
		// Only the first selected view row is brought into view.
		final int selectedViewIndex = getSelectionModel().getMinSelectionIndex();
		if (selectedViewIndex < 0) return;
		// Asking for a column one past the last yields a rectangle whose x lies at the row's right
		// end in a left-to-right table, so the rectangle from 0 to sr.x spans the whole row.
		final Rectangle sr = getCellRect(selectedViewIndex, getModel().getColumnCount(), true);
		scrollRectToVisible(new Rectangle(0, sr.y, sr.x, sr.height));
	}

	@Override
	public int convertRowIndexToModel(final int index)
	{
		// Negative values such as -1 for no row pass through unchanged.
		if (index < 0) return index;
		else return convertRowsIndexToModel(new int[]{index})[0];
	}

	public final int[] convertRowsIndexToModel(final int[] indexes)
	{
		final int[] modelIndex = new int[indexes.length];

		// The maps are built only when there is something to convert, so an empty request does not
		// force a sort.
		if (indexes.length > 0)
		{
			final Row[] viewToModel = getViewToModel();
			// Each index must be a valid view row.
			for (int r = 0; r < indexes.length; r++)
				modelIndex[r] = viewToModel[indexes[r]].modelIndex;
		}

		return modelIndex;
	}

	public final int[] convertAllViewRowIndexToModel(final int mdlOffset, final int maxViews)
	{
		// Entries before mdlOffset are set to -1 without a lookup, and maxViews must not exceed
		// the row count. Example: offset 2 and maxViews 4 give -1, -1 and the model rows shown at
		// views 2 and 3.
		final int[] modelIndex = new int[maxViews];

		final Row[] viewToModel = getViewToModel();
		for (int v = 0; v < maxViews; v++)
		{
			if (v < mdlOffset)
			{
				modelIndex[v] = -1;
			}
			else modelIndex[v] = viewToModel[v].modelIndex;
		}

		return modelIndex;
	}

	public final int[] convertAllViewRowIndexToModel(final int maxViews)
	{
		return convertAllViewRowIndexToModel(0, maxViews);
	}

	@Override
	public int convertRowIndexToView(final int index)
	{
		if (index < 0) return index;
		// Builds both maps if needed; the index must be a valid model row.
		return getModelToView()[index];
	}

	public int getSortingStatus(final int column)
	{
		// NOT_SORTED for columns without a directive, through EMPTY_DIRECTIVE.
		return getDirective(column).direction;
	}

	public int getSortingPriority(final int column)
	{
		// 0 for the primary sort column, -1 when the column is not sorted.
		return sortDirectives.indexOf(getDirective(column));
	}

	public void setSortingStatus(final int column, final int status)
	{
		final Directive directive = getDirective(column);
		// The old list is copied before editing, because the event needs distinct old and new
		// values.
		final ArrayList<Directive> oldDirectives = new ArrayList<Directive>(sortDirectives);

		// Removing first means that re-sorting a column moves it to the lowest priority instead of
		// keeping its place.
		if (directive != EMPTY_DIRECTIVE) sortDirectives.remove(directive);
		if (status != NOT_SORTED)
		{
			// Caps the list at five: with five directives the last is dropped before the new one
			// is appended as the lowest priority.
			if (sortDirectives.size() > 4) sortDirectives.remove(4);
			sortDirectives.add(new Directive(column, status));
		}

		// Component.firePropertyChange skips the event when the old and new lists are equal, as
		// when clearing a column that was not sorted, and the caches then stay as they are.
		firePropertyChange(SORTING_STATUS_PROPERTY, oldDirectives, sortDirectives);
	}

	public void cancelSorting()
	{
		final ArrayList<Directive> oldDirectives = new ArrayList<Directive>(sortDirectives);
		sortDirectives.clear();
		// Clearing an already empty list fires nothing, for the same reason.
		firePropertyChange(SORTING_STATUS_PROPERTY, oldDirectives, sortDirectives);
	}

	public void setComparator(final Class<?> column, final Comparator<?> comparator)
	{
		// A null comparator removes the entry. The current order is not redone until the row maps
		// are rebuilt.
		if (null == comparator)
			comparators.remove(column);
		else
			comparators.put(column, comparator);
	}

	public void setDescendingComparator(final Class<?> column, final Comparator<?> comparator)
	{
		if (null == comparator)
			descendingComparators.remove(column);
		else
			descendingComparators.put(column, comparator);
	}

	public void removeComparator(final Class<?> columnClass)
	{
		// Drops both the ascending and the descending entry for the class.
		comparators.remove(columnClass);
		descendingComparators.remove(columnClass);
	}

	private void removeInvalidDirectives()
	{
		// Null only when JTable's constructor triggers tableChanged before the field is set.
		if (sortDirectives == null) return;
		final int columnCount = getModel().getColumnCount();
		for (final Iterator<Directive> it = sortDirectives.iterator(); it.hasNext(); )
		{
			final Directive directive = it.next();
			// Directives whose column no longer exists are removed quietly, without a property
			// change event.
			if (directive.column >= columnCount) it.remove();
		}
	}

	@Override
	public void tableChanged(final TableModelEvent e)
	{
		// The maps and column classes are dropped before JTable handles the event, so any row
		// conversion it triggers rebuilds from the new data.
		clearCaches();
		removeInvalidDirectives();
		columnClasses = null;
		super.tableChanged(e);
		// With a sort active, a change to one row can move others, so the whole table is laid out
		// and repainted.
		if (isSorting()) super.resizeAndRepaint();
	}

	private Comparator<?> getComparator(final Class<?> column)
	{
		// Resolution order is a registered comparator, then natural order for Comparable classes
		// other than String, then case-insensitive text. Example: Integer sorts numerically,
		// String ignores case, and a mixed Object column compares String.valueOf forms.
		final Comparator<?> comparator = comparators.get(column);
		if (null != comparator) return comparator;
		if (!String.class.equals(column) && Comparable.class.isAssignableFrom(column))
			return COMPARABLE_COMPARATOR;
		else
			return CASE_INSENSITIVE_STRING_COMPARATOR;
	}

	public static final Comparator COMPARABLE_COMPARATOR = new Comparator()
	{
		@SuppressWarnings("unchecked")
		@Override
		public int compare(final Object o1, final Object o2)
		{
			// Nulls sort after non-null values here, but Row.compareValues settles nulls before
			// this comparator is called.
			if (null == o1) return null == o2 ? 0 : 1;
			if (null == o2) return -1;
			return ((Comparable<Object>) o1).compareTo(o2);
		}
	};

	public static final Comparator CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator()
	{
		@Override
		public int compare(final Object o1, final Object o2)
		{
			if (null == o1) return (null == o2) ? 0 : 1;
			if (null == o2) return -1;
			return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
		}
	};

	/**
	 * Column class used for sorting; for Object columns the class of a non-null value is taken.
	 */
	private Class resolveColumnClass(final int column)
	{
		final TableModel tm = getModel();

		// Sized to the column count at the first call after a model change.
		if (null == columnClasses) columnClasses = new Class[tm.getColumnCount()];

		final Class<?> cachedColumnClass = columnClasses[column];
		if (null != cachedColumnClass) return cachedColumnClass;

		Class<?> columnClass = tm.getColumnClass(column);
		if (null == columnClass) columnClass = Object.class;

		if (columnClass == Object.class)
		{
			final Set<Class<?>> types = new HashSet<Class<?>>();
			// Scans every row once per column, until the next model change clears the cache.
			for (int r = tm.getRowCount(); r-- > 0; )
			{
				final Object cv = tm.getValueAt(r, column);
				if (null == cv) continue;
				types.add(cv.getClass());
			}
			// For Object columns, the class of the non-null values is chosen when they all share
			// one class. With mixed types, or if every value is null, the column stays Object and
			// sorts as case-insensitive text.
			if (types.size() == 1) columnClass = (Class<?>) types.toArray()[0];
		}

		columnClasses[column] = columnClass;
		return columnClass;
	}

	private void clearCaches()
	{
		viewToModel = null;
		modelToView = null;
	}

	public final boolean isSorting()
	{
		return null != sortDirectives && !sortDirectives.isEmpty();
	}

	private Directive getDirective(final int column)
	{
		for (final Directive directive : sortDirectives)
		{
			if (directive.column == column) return directive;
		}
		return EMPTY_DIRECTIVE;
	}

	private static final int[] ARROW_DIRECTIONS = new int[]{
			SwingConstants.SOUTH,
			SwingConstants.CENTER,
			SwingConstants.NORTH};

	private static final Color ARROW_COLOR = Color.WHITE;

	public static class SortIcon implements Icon
	{
		public void setBaseSize(final int size)
		{
			baseSize = size;
		}

		public void setPriority(final int priority)
		{
			this.priority = priority;
		}

		public void setDirection(final int direction)
		{
			this.direction = direction;
		}

		public SortIcon()
		{
		}

		/**
		 * Used only for its paintTriangle helper; the button is never shown.
		 */
		private final BasicArrowButton bab = new BasicArrowButton(SwingConstants.CENTER,
				ARROW_COLOR, ARROW_COLOR, ARROW_COLOR, ARROW_COLOR);
		private int baseSize;
		private int direction = NOT_SORTED;
		private int priority = 0;

		@Override
		public void paintIcon(final Component comp, final Graphics g, final int x, final int y)
		{
			// Integer division happens before the scaling, and each priority level shrinks the
			// triangle by a factor of 0.9. Example: base size 15 at priority 0 gives triangle base
			// 5 and height 4.
			final int triangleBase = (int) (baseSize / 3 * Math.pow(0.9, priority));
			final int triangleHeight = triangleBase * 8 / 10;

			// Example: base size 15 starts at y + 8 for priority 0 and at y + 4 for priority 1,
			// where the triangle is 4 wide and 3 high.
			int sy = y + 2 + baseSize / (4 * (priority + 1)) + baseSize / (4 * (priority + 1));

			// One triangle per priority level, stacked vertically
			int p = priority + 1;
			// Draws priority + 1 triangles, one row below the other.
			while (p-- > 0)
			{
				// direction + 1 maps DESCENDING, NOT_SORTED and ASCENDING to south, center and
				// north arrows.
				bab.paintTriangle(g, x + 3, sy + p * triangleHeight, triangleBase,
						ARROW_DIRECTIONS[direction + 1], true);
			}
		}

		@Override
		public int getIconWidth()
		{
			return baseSize;
		}

		@Override
		public int getIconHeight()
		{
			return baseSize;
		}
	}

	private class SortableHeaderRenderer implements TableCellRenderer
	{
		private SortableHeaderRenderer(final TableCellRenderer delegate)
		{
			this.delegate = delegate;
		}

		/**
		 * One icon is reconfigured for each sorted header cell this renderer prepares.
		 */
		private final SortIcon sortIcon = new SortIcon();
		private final TableCellRenderer delegate;

		private TableCellRenderer getDelegate()
		{
			return this.delegate;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
													   final boolean isSelected, final boolean hasFocus, final int row, final int column)
		{
			final Component c = delegate.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Only label-based delegates get the icon; others are returned untouched.
			if (c instanceof JLabel)
			{
				final JLabel l = (JLabel) c;
				l.setHorizontalTextPosition(SwingConstants.LEFT);
				// Directives hold model columns, while the header passes view columns.
				final int modelColumn = table.convertColumnIndexToModel(column);
				final Directive directive = getDirective(modelColumn);
				if (directive == EMPTY_DIRECTIVE)
					l.setIcon(null);
				else
				{
					final FontMetrics fm = l.getFontMetrics(l.getFont());
					final int height = fm.getHeight();
					// Sized from the header font height so the icon scales with the text.
					sortIcon.setBaseSize(height);
					sortIcon.setDirection(directive.direction);
					sortIcon.setPriority(sortDirectives.indexOf(directive));
					l.setIcon(sortIcon);
				}
			}
			return c;
		}
	}

	private class MouseHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(final MouseEvent e)
		{
			final JTableHeader h = (JTableHeader) e.getSource();
			final TableColumnModel columnModel = h.getColumnModel();
			// View column under the click, or -1 outside all columns.
			final int columnAtPoint = determineColumnAtX(e.getX());
			if (columnAtPoint < 0) return;
			final Rectangle headerRect = h.getHeaderRect(columnAtPoint);

			final Rectangle hr = new Rectangle(headerRect);
			// Clicks within 3 pixels of either edge count as border clicks, used for resizing
			// instead of sorting.
			hr.grow(-3, 0);
			final Point p = e.getPoint();
			if (headerRect.contains(p) && !hr.contains(p))
			{
				final int mid = hr.x + (hr.width / 2);
				// < binds tighter than ^. In a left-to-right header a click near the left edge
				// picks the previous column and one near the right edge picks this column, so the
				// column whose right border was hit is chosen; right-to-left flips both.
				final int column = h.getComponentOrientation().isLeftToRight() ^ p.x < mid
						? columnAtPoint : columnAtPoint - 1;
				// -1 means the left edge of the first column, which falls through to sorting.
				if (column != -1)
				{
					if (e.getClickCount() == 2)
					{
						// Determine maximum size
						int max_width = 0;
						// Widest preferred renderer width over all rows; the header cell itself is
						// not measured.
						for (int rmax = getRowCount(), r = rmax; r-- > 0; )
						{
							final TableCellRenderer cr = getCellRenderer(r, column);
							final Component component = cr.getTableCellRendererComponent(MultiSortTable.this,
									getValueAt(r, column), false, false, r, column);
							if (component != null)
							{
								max_width = Math.max(max_width, component.getPreferredSize().width);
							}
						}

						// Apply max width
						if (max_width > 0)
						{
							final TableColumn tc = columnModel.getColumn(column);
							final int margins = columnModel.getColumnMargin();
							final int headerWidth = max_width + margins;
							final int width = tc.getWidth();
							final int delta = headerWidth - width;
							final int tableWidth = getWidth();
							// Example: a table 500 wide, a column 100 wide and a fitted width of
							// 180 give delta 80 and factor 1 - 80 / 400 = 0.8, so the other
							// columns shrink from 400 to 320 and the total stays 500.
							final double factor = 1 - delta / (double) (tableWidth - width);

							// Every column is scaled, including the target, which is then
							// overwritten below.
							for (int c = columnModel.getColumnCount(); c-- > 0; )
							{
								final TableColumn aColumn = columnModel.getColumn(c);

								// Set the preferred width to the trimmed width
								aColumn.setPreferredWidth((int) (aColumn.getWidth() * factor));
							}

							// Set column width to free trimmed width
							tc.setPreferredWidth(headerWidth);

							h.revalidate();
							h.repaint();
						}
					}
					// Any border click that names a column ends here, so single clicks on a border
					// never change sorting.
					return;
				}
			}

			if (!dynamicSortingEnabled) return;

			// Holds the model index despite its name; directives and the column start are in model
			// terms.
			final int viewIndex = columnModel.getColumn(columnAtPoint).getModelIndex();
			if (viewIndex < dynamicSortingColumnStart) return;
			// Read before cancelSorting so the cycle continues from this column's previous state.
			final int status = getSortingStatus(viewIndex);

			// Without Ctrl the click replaces all directives; with Ctrl it edits this column
			// alongside the others.
			if (!e.isControlDown())
				cancelSorting();
			// Cycle the sorting states through {NOT_SORTED, ASCENDING, DESCENDING} or
			// {NOT_SORTED, DESCENDING, ASCENDING} depending on whether shift is pressed.
			final int shiftMarker = e.isShiftDown() ? -1 : 1;
			// The + 4 keeps the operand positive. Without shift: 0 gives 5 % 3 - 1 = 1, 1 gives
			// -1, -1 gives 0; with shift: 0 gives 3 % 3 - 1 = -1, -1 gives 1, 1 gives 0.
			final int newStatus = (status + shiftMarker + 4) % 3 - 1;
			setSortingStatus(viewIndex, newStatus);
		}
	}

	protected int determineColumnAtX(final int x)
	{
		// View column index at x in header coordinates, -1 if none.
		return getTableHeader().getColumnModel().getColumnIndexAtX(x);
	}

	protected Row[] getViewToModel()
	{
		if (null == viewToModel)
		{
			final int tableModelRowCount = getRowCount();
			viewToModel = new Row[tableModelRowCount];
			// Every view row starts out mapped to the same model row; only the range below is
			// reordered.
			for (int v = tableModelRowCount; v-- > 0; )
				viewToModel[v] = new Row(v);

			if (isSorting())
			{
				if (this.dynamicSortingRowStart < tableModelRowCount)
				{
					// Only view rows from dynamicSortingRowStart up to count minus the ignored
					// tail are sorted. The rest keep model order. Example: 10 rows, start 1,
					// ignore 2 sorts views 1..7. Nothing is sorted if the start exceeds that end.
					final int viewEndRangeExclusive = tableModelRowCount - this.dynamicSortingRowIgnoreLastCount;

					// Arrays.sort on objects is stable, so rows that compare equal keep model
					// order.
					if (viewEndRangeExclusive > dynamicSortingRowStart)
						Arrays.sort(viewToModel, dynamicSortingRowStart, viewEndRangeExclusive);
				}
			}
		}
		return viewToModel;
	}

	protected int[] getModelToView()
	{
		if (null == modelToView)
		{
			final Row[] viewToModel = getViewToModel();
			// Inverse of viewToModel. Example: model rows 2, 0, 1 at views 0, 1, 2 give
			// modelToView 1, 2, 0.
			modelToView = new int[viewToModel.length];
			for (int viewIndex = modelToView.length; viewIndex-- > 0; )
				modelToView[viewToModel[viewIndex].modelIndex] = viewIndex;
		}
		return modelToView;
	}

	/**
	 * Holds a model row index; rows compare by the active sort directives.
	 */
	protected class Row implements Comparable<Row>
	{
		private final int modelIndex;

		public Row(final int index)
		{
			this.modelIndex = index;
		}

		@SuppressWarnings({"unchecked"})
		private int compareValues(final Object v1, final Object v2, final Comparator matchesClass)
		{
			// Null sorts before any value. Multiplying by the direction then moves nulls last for
			// DESCENDING, except with a registered descending comparator, whose result is not
			// negated.
			if (null == v1 && null == v2) return 0;
			if (null == v1) return -1;
			if (null == v2) return 1;
			return matchesClass.compare(v1, v2);
		}

		/**
		 * Walks the given number of parents up from the focus row.
		 */
		private TieredTableRow ancestor(final TieredTableRow focus, final int back)
		{
			TieredTableRow l = focus;
			// Each step calls accessParent, so focus must have at least back ancestors.
			for (int i = back; i-- > 0; )
				l = l.accessParent();
			return l;
		}

		@Override
		public int compareTo(final Row otherRow)
		{
			Object v2;
			Object v1;
			final int idx1 = modelIndex;
			final int idx2 = otherRow.modelIndex;
			int comparison = 0;
			final TableModel tm = getModel();

			// Directives are tried in priority order until one separates the two rows.
			for (final Iterator<Directive> it = sortDirectives.iterator(); it.hasNext() && comparison == 0; )
			{
				final Directive directive = it.next();
				final int column = directive.column;
				v1 = tm.getValueAt(idx1, column);
				v2 = tm.getValueAt(idx2, column);

				if (tiered)
				{
					// Tiered sorting compares list items, so both model indexes must also index
					// the backing list.
					final List<?> list = ((TableModelBackedByList) tm).accessList();
					final TieredTableRow o1 = (TieredTableRow) list.get(idx1), o2 = (TieredTableRow) list.get(idx2);
					final int t1 = o1.accessTier(), t2 = o2.accessTier();
					final TieredTableRow p1 = o1.accessParent(), p2 = o2.accessParent();

					final int differenceTier = t1 - t2;
					if (0 == differenceTier)
					{
						// Rows of one tier under different parents compare by their parents'
						// values, keeping children grouped in their parents' order; siblings
						// compare by their own values.
						if (p1 != p2)
						{
							// Relative sorting on the parent's value
							final int parent1Index = list.indexOf(p1);
							final int parent2Index = list.indexOf(p2);
							v1 = tm.getValueAt(parent1Index, column);
							v2 = tm.getValueAt(parent2Index, column);
						}
					}
					else if (differenceTier > 0)
					{
						// The deeper row is replaced by its ancestor at the other row's tier: its
						// parent plus differenceTier - 1 more steps. Example: tiers 3 and 1 use
						// the first row's grandparent.
						final TieredTableRow ancestor1_same_tier_indifferent_parent = ancestor(p1, differenceTier - 1);
						final int ancestor1Index = list.indexOf(ancestor1_same_tier_indifferent_parent);
						v1 = tm.getValueAt(ancestor1Index, column);
					}
					else
					{
						final TieredTableRow ancestor2_same_tier_indifferent_parent = ancestor(p2, Math.abs(differenceTier) - 1);
						final int ancestor2Index = list.indexOf(ancestor2_same_tier_indifferent_parent);
						v2 = tm.getValueAt(ancestor2Index, column);
					}
				}

				final Class<?> matchesClass = resolveColumnClass(column);
				// A registered descending comparator is used without negation; otherwise the
				// ascending comparator's result is multiplied by the direction.
				if (DESCENDING == directive.direction
						&& null != descendingComparators.get(matchesClass))
				{
					final Comparator<?> descending = descendingComparators.get(matchesClass);
					comparison = compareValues(v1, v2, descending);
				}
				else
				{
					final Comparator<?> c = getComparator(matchesClass);
					comparison = compareValues(v1, v2, c) * directive.direction;
				}
			}
			return comparison;
		}
	}

	@Override
	public String getToolTipText(final MouseEvent e)
	{
		String tip = null;
		final Point p = e.getPoint();
		final int column = columnAtPoint(p);
		final int row = actualRowAtPoint(p);

		if (column != -1 && row != -1)
		{
			final TableCellRenderer renderer = getCellRenderer(row, column);
			// prepareRenderer configures the renderer for this cell, so its tooltip reflects the
			// cell's value.
			final Component component = prepareRenderer(renderer, row, column);
			if (component instanceof JComponent)
			{
				final Rectangle cellRect = getCellRect(row, column, false);
				// The event is rebuilt in the renderer component's coordinates, relative to the
				// cell's top-left corner.
				p.translate(-cellRect.x, -cellRect.y);
				final MouseEvent newEvent = new MouseEvent(component, e.getID(),
						e.getWhen(), e.getModifiers(), p.x, p.y, e.getXOnScreen(),
						e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(),
						MouseEvent.NOBUTTON);

				tip = ((JComponent) component).getToolTipText(newEvent);
			}
		}

		// Falls back to the table's own tooltip when the cell gives none.
		if (tip == null)
			tip = getToolTipText();

		return tip;
	}

	private final class SortingStatusChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(@SuppressWarnings("unused") final PropertyChangeEvent evt)
		{
			// Selection is captured as model rows before the maps are dropped, then reapplied at
			// those rows' new view positions.
			final int[] selectedRows = getSelectedModelRows();
			clearCaches();
			setSelectedModelRows(selectedRows);
			scrollSelectionToVisible();
			// The header repaint updates the sort icons.
			if (null != getTableHeader()) getTableHeader().repaint();
			repaint();
		}
	}
}
