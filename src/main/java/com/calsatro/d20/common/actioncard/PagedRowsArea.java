/*
 * Shows a list of rows one page at a time in a single-column grid. When the rows outnumber
 * rowsPerPage, the last cell of each page holds prev/next buttons and a "Page n of m" label,
 * leaving rowsPerPage minus one cells for rows. pageIndex is shared by assignPage, the page
 * commands and the mouse wheel, which turns pages by clicking those buttons.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public final class PagedRowsArea extends JComponent {

	private final CardRow_PageCommands pageCommands = new CardRow_PageCommands();

	private final int rowsPerPage;

	private JComponent[] rows;
	private int pageIndex;

	public PagedRowsArea(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		this.pageIndex = 0;
		this.rows = new JComponent[0];

		GridLayout layout = new GridLayout(0, 1, 0, 0);
		setLayout(layout);

		addMouseWheelListener(new MouseWheeler());
	}

	/**
	 * With 6 per page and 12 rows, each page holds 5 rows: 12 / 5 = 2 with remainder 2, so the
	 * last index is 2 (rows 10 and 11); 10 rows divide exactly and give 1. Once paging starts,
	 * rowsPerPage must be at least 2, or size is 0.
	 */
	private int lastPageIndex() {
		if (this.rows.length <= this.rowsPerPage) {
			return 0;
		}

		int size = this.rowsPerPage - 1;
		int lastPage = this.rows.length / size;
		if (0 == (this.rows.length % size)) {
			lastPage--;
		}

		return lastPage;
	}

	public void assignRows(List<JComponent> rows) {
		assignRows(rows.toArray(new JComponent[rows.size()]));
	}

	/**
	 * New rows always start at the first page.
	 */
	public void assignRows(JComponent[] rows) {
		this.rows = rows;
		this.pageIndex = 0;
		assignPage(this.pageIndex);
	}

	public void assignPage(int pageIndex) {
		this.pageIndex = pageIndex;
		removeAll();

		int rowsPerPage = this.rowsPerPage;
		boolean hasPageCommands = this.rows.length > this.rowsPerPage;

		if (hasPageCommands) {
			rowsPerPage--;
		}

		int offset = rowsPerPage * pageIndex;
		for (int i = 0; i < rowsPerPage; i++) {
			int index = offset + i;

			// Empty cells are filled with clear panels, so the grid keeps the same number of cells
			// and each row keeps its height on the last page.
			JComponent children = (index < this.rows.length) ? this.rows[index] : PanelFactory.newClearPanel();
			add(children);
		}

		if (hasPageCommands) {
			add(this.pageCommands);
			this.pageCommands.refresh();
		}

		// The children of a visible component have changed, so layout and painting are redone
		// here.
		validate();
		repaint();
	}

	private class MouseWheeler implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Does nothing when there is a single page; with more pages, a wheel step past either
			// end beeps instead of turning.
			if (lastPageIndex() < 1)
				return;

			int wheelRotation = e.getWheelRotation();
			if (wheelRotation < 0) {
				if (pageCommands.prevButton.isEnabled())
					pageCommands.prevButton.doClick();
				else
					D20Sound.beep();
			} else if (wheelRotation > 0) {
				if (pageCommands.nextButton.isEnabled())
					pageCommands.nextButton.doClick();
				else
					D20Sound.beep();
			}
		}
	}

	private class CardRow_PageCommands extends JComponent {
		private final JLabel pageLabel;

		private final JButton prevButton;

		private final JButton nextButton;

		private CardRow_PageCommands() {
			this.pageLabel = D20LF.L.labelCommon("");
			this.prevButton = LAF.Button.miniL(new PagedRowsArea.CardRow_PageCommands.TurnPageAction(-1));
			this.nextButton = LAF.Button.miniR(new PagedRowsArea.CardRow_PageCommands.TurnPageAction(1));

			setLayout(new BorderLayout());

			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

			add(PanelFactory.newFloatingPanelV(this.prevButton), BorderLayout.WEST);
			add(this.pageLabel, BorderLayout.CENTER);
			add(PanelFactory.newFloatingPanelV(this.nextButton), BorderLayout.EAST);
		}

		private void refresh() {
			int now = pageIndex + 1;
			int last = lastPageIndex() + 1;
			this.pageLabel.setText("Page " + now + " of " + last);
			this.prevButton.setEnabled(now != 1);
			this.nextButton.setEnabled(now != last);
		}

		private class TurnPageAction extends AbstractAction {
			private final int change;

			private TurnPageAction(int change) {
				this.change = change;
			}

			/**
			 * Neither this nor assignPage checks the range; refresh disables the buttons at the
			 * first and last page, which keeps pageIndex in range.
			 */
			public void actionPerformed(ActionEvent e) {
				pageIndex += this.change;
				assignPage(pageIndex);
			}
		}
	}

}
