/*
 * Builds the DM's card for setting status marks on one or more creatures at once. The constructor
 * gives each status known to the status binder a row whose state is Yes, No or Partial, depending
 * on how many of the creatures already have it. Clicks and Clear All change those rows and record
 * each changed name in toAdd or toRemove, never both. Commit applies only those recorded changes
 * to every creature, so statuses the user never touched keep their mixed per-creature state. It
 * then notifies the game of the change and broadcasts it.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20LFCheckBoxCellRenderer;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;

public class StatusActionCard extends ActionCard {
	private final DM dm;
	private final CardRow_Actor actorRow;
	private final List<AbstractCreatureInPlay> creatures;
	private final ArrayList<StatusRow> statusRows;
	private final CreatureStatusBinder binder;
	/**
	 * These hold pending edits by status name. Every change puts a name into one set and takes it
	 * out of the other, so the two sets stay disjoint.
	 */
	private final Set<String> toAdd, toRemove;

	public StatusActionCard(DM dm, List<AbstractCreatureInPlay> creatures) {
		this.dm = dm;
		this.creatures = creatures;
		this.actorRow = new CardRow_Actor(dm);
		ActorReference ar = CardRow_Actor.buildReference(dm, this.creatures);
		this.actorRow.assignActor(ar);
		
		this.binder = this.dm.accessBinder_Status();
		ArrayList<String> imageNames = this.binder.getImageNames();
		this.statusRows = new ArrayList<StatusRow>(imageNames.size());

		for (String statusName : imageNames) {
			int total = creatures.size(), matches = 0;

			for (AbstractCreatureInPlay c : creatures)
				if (c.hasStatus(statusName))
					matches++;

			// Zero matches is tested first, so an empty creature list gives No rather than Yes.
			// With three creatures of which two have a status, the row starts Partial.
			Selected state;
			if (matches == 0)
				state = Selected.No;
			else if (matches == total)
				state = Selected.Yes;
			else
				state = Selected.Partial;

			StatusRow row = new StatusRow(statusName, state);
			this.statusRows.add(row);
		}

		this.toAdd = new HashSet<String>();
		this.toRemove = new HashSet<String>();
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { super.accessOK() };
	}

	@Override
	protected JComponent buildCenter() {
		JPanel p = LAF.Area.clear();
		p.add(this.actorRow, BorderLayout.NORTH);
		p.add(new CardRow_StatusTable(), BorderLayout.CENTER);
		return p;
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// For each creature, adds run before removes; because the sets are disjoint, no status is
		// both added and removed.
		for (AbstractCreatureInPlay creature : this.creatures) {
			
			for (String status : this.toAdd)
				creature.addStatus(status);
			
			for (String status : this.toRemove)
				creature.removeStatus(status);
		}

		this.dm.accessGameNative().notifyPopulationChanged();
		this.dm.broadcastGame();
	}

	@Override
	public String defineTitle() {
		return "Status";
	}

	/**
	 * Partial means some but not all of the creatures have the status. It only comes from the
	 * constructor, since user edits set just Yes or No.
	 */
	private static enum Selected {
		Yes, No, Partial;

		private static final Selected[] ALL = new Selected[] { Yes, No, Partial };
	}

	/**
	 * state is changed in place by the click handler and Clear All, and the table model reads it
	 * directly, so a repaint is enough to show a change.
	 */
	private static class StatusRow {
		private final String name;

		private Selected state;

		private StatusRow(String name, Selected initialState) {
			this.state = initialState;
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	private class CardRow_StatusTable extends JComponent {
		private final MultiSortTable table = D20LF.Tbl.common();
		private final JLabel countLabel;

		private CardRow_StatusTable() {
			StatusTableModel statusTableModel = new StatusTableModel();
			statusTableModel.assignList(StatusActionCard.this.statusRows);
			this.table.setModel(statusTableModel);

			TableColumnModel tcm = this.table.getColumnModel();
			// Column 0 holds the checkbox; its 22 pixel cap matches the 22 pixel row height and
			// the 20 by 20 icons.
			tcm.getColumn(0).setMaxWidth(22);

			this.table.addMouseListener(new Clicker());
			
			this.table.setDefaultRenderer(StatusRow.class, new StatusCellRenderer());
			
			this.table.setDefaultRenderer(Selected.class, new HasStatusCellRenderer());
			
			this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			this.table.setRowHeight(22);
			
			this.countLabel = D20LF.L.labelCommon("");
			
			updateCountLabel();

			JComponent clearButton = LAF.Button.common(new ClearAllAction());
			
			JComponent clearArea = PanelFactory.newClearPanel();
			clearArea.add(this.countLabel, BorderLayout.CENTER);
			clearArea.add(clearButton, BorderLayout.WEST);
			// A strut as wide as the button balances it on the east side, so the count label stays
			// centred.
			clearArea.add(Box.createHorizontalStrut(clearButton.getPreferredSize().width), BorderLayout.EAST);

			JComponent innerPanel2 = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			innerPanel2.add(LAF.Area.sPane(this.table), BorderLayout.CENTER);
			innerPanel2.add(clearArea, BorderLayout.SOUTH);

			super.setLayout(new BorderLayout());
			super.add(innerPanel2, BorderLayout.CENTER);
			
			scrollToFirstSelected(statusTableModel);
		}

		/**
		 * Finds the first row in the model's list whose state is Yes or Partial and scrolls the
		 * table to it; nothing scrolls when every row is No.
		 */
		private void scrollToFirstSelected(StatusTableModel statusTableModel) {
			Rectangle rect = null;
			List<StatusRow> sortedList = statusTableModel.accessList();
			int count = sortedList.size();
			for (int index = 0; index < count; index++) {
				StatusRow sr = sortedList.get(index);
				if (sr.state != Selected.No) {
					rect = this.table.getCellRect(index, 0, true);
					break;
				}
			}

			if (null != rect)
				this.table.scrollRectToVisible(rect);
		}

		private class ClearAllAction extends AbstractAction {
			private ClearAllAction() {
				super("Clear All");
				putValue(Action.SHORT_DESCRIPTION, "Clears all selected status");
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				// Every Yes or Partial row is set to No and queued for removal, so commit removes
				// those statuses from all creatures, including ones that only some of them had.
				List<StatusRow> statusRows = ((StatusTableModel) CardRow_StatusTable.this.table.getModel()).accessList();
				for (StatusRow sr : statusRows)
					if (sr.state != Selected.No) {
						sr.state = Selected.No;
						markRemoved(sr.name);
					}

				refresh();
			}
		}

		/**
		 * Partial rows count as selected, so one Yes row and one Partial row show "2 Status
		 * selected".
		 */
		private void updateCountLabel() {
			StatusTableModel statusTableModel = ((StatusTableModel) this.table.getModel());
			List<StatusRow> sortedList = statusTableModel.accessList();
			
			int count=0;
			for(StatusRow sr : sortedList)
				if(sr.state!=Selected.No)
					count++;

			StringBuilder sb = new StringBuilder();
			sb.append(count);
			sb.append(" Status");
			sb.append(" selected");
			this.countLabel.setText(sb.toString());
		}
		
		private void refresh() {
			this.table.repaint();
			
			updateCountLabel();
		}

		private void markRemoved(String name) {
			StatusActionCard.this.toRemove.add(name);
			StatusActionCard.this.toAdd.remove(name);
		}

		private class Clicker extends MouseAdapter {
			@Override
			public void mouseReleased(MouseEvent me) {
				// The second event of a double click has a count of 2 and is ignored, so a double
				// click toggles only once.
				if (1 == me.getClickCount()) {
					Point pointClicked = me.getPoint();

					MultiSortTable tableClicked = CardRow_StatusTable.this.table;
					// This is a model row index, and it is negative when the point lies outside
					// every row.
					int purposeColumnID = tableClicked.modelRowAtPoint(pointClicked);

					if (purposeColumnID >= 0) {
						StatusTableModel tblModel = (StatusTableModel) tableClicked.getModel();
						StatusRow clickedRow = tblModel.accessRow(purposeColumnID);
						
						// Toggle: No becomes Yes; Yes and Partial become No
						boolean toActivate = clickedRow.state == Selected.No;
						// Clicking a Partial row clears that status for all creatures. Clicking a
						// No row twice leaves its name in toRemove rather than in neither set.
						clickedRow.state = toActivate ? Selected.Yes : Selected.No;
						
						String status = clickedRow.name;
						if (toActivate) {
							StatusActionCard.this.toAdd.add(status);
							StatusActionCard.this.toRemove.remove(status);
						} else
							markRemoved(status);

						refresh();
					}
				}
			}
		}
	}

	private static class StatusTableModel extends AbstractTableModelBackedByList<StatusRow> {
		@Override
		public String[] declareColumns() {
			return new String[] { "", "STATUS" };
		}

		@Override
		public Object resolveValue(StatusRow curRow, int column) {
			// Column 0 yields the tri-state value and column 1 the row itself; getColumnClass maps
			// these to the two renderers registered in CardRow_StatusTable.
			if (column == 0) {
				return curRow.state;
			} else
				return curRow;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (0 == columnIndex)
				return Selected.class;
			else
				return StatusRow.class;
		}
	}

	private class HasStatusCellRenderer extends D20LFCheckBoxCellRenderer{

		@Override
		protected boolean isSelected(Object value) {
			Selected state = (Selected) value;
			
			// Partial draws as checked; getTableCellRendererComponent then disables the box so it
			// looks different from Yes.
			return state == Selected.Yes || state == Selected.Partial;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			Selected state = (Selected)value;
			
			setEnabled(state != Selected.Partial);
			
			return this;
		}
	}

	private class StatusCellRenderer extends D20LFTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			StatusRow statusRow = (StatusRow)value;
			
			// The first time a status is drawn, its icon is loaded from the binder and rescaled to
			// 20 by 20. Later paints reuse it from iconCache.
			Icon icon = this.iconCache.get(statusRow.name);

			if (null == icon) {
				CreatureStatusBinder binder = StatusActionCard.this.binder;
				ImageIcon unscaledIcon = binder.accessIcon(statusRow.name);
				Image unscaledImage = unscaledIcon.getImage();

				Image scaledImage = D20ImageEffects.rescale(unscaledImage, 20, 20, this);
				icon = new ImageIcon(scaledImage);

				this.iconCache.put(statusRow.name, icon);
			}
			setIcon(icon);
			setText(statusRow.name);
			return this;
		}

		private final Map<String, Icon> iconCache = new HashMap<String, Icon>();
	}

}
