/*
 * Lets the user pick some items of a list by moving them between two JList bins, each backed by
 * its own DefaultListModel. The two arrow buttons each get a Mover, which takes the items selected
 * in one list out of its model and appends them to the other model. getSelectedItems copies the
 * chosen model. Items are kept by reference and removed by equals.
 */
package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two bins side by side: the items to choose from and the chosen ones. The arrow buttons move
 * the items selected in one bin to the other.
 */
public class MultipleSelectPanel extends JPanel {
	private final DefaultListModel<Object> sourceModel = new DefaultListModel<Object>();
	private final DefaultListModel<Object> chosenModel = new DefaultListModel<Object>();
	private final JList<Object> sourceList = new JList<Object>(sourceModel);
	private final JList<Object> chosenList = new JList<Object>(chosenModel);

	/**
	 * The source bin keeps the order of sourceItems.
	 */
	public MultipleSelectPanel(List sourceItems) {
		super(new BorderLayout(4, 0));
		for (Object item : sourceItems)
			sourceModel.addElement(item);

		JButton add = new JButton(">");
		add.addActionListener(new Mover(sourceList, sourceModel, chosenModel));
		JButton remove = new JButton("<");
		remove.addActionListener(new Mover(chosenList, chosenModel, sourceModel));
		JPanel buttons = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		buttons.add(add);
		buttons.add(remove);

		JPanel bins = PanelFactory.newClearPanel(new GridLayout(1, 2, 4, 0));
		bins.add(buildBinScrollPane(sourceList));
		bins.add(buildBinScrollPane(chosenList));

		add(bins, BorderLayout.CENTER);
		add(PanelFactory.newFloatingPanelV(buttons), BorderLayout.EAST);
	}

	/**
	 * Wraps each bin list; subclasses may style the scroll pane.
	 */
	protected JScrollPane buildBinScrollPane(Component view) {
		return new JScrollPane(view);
	}

	/**
	 * The chosen items, in the order they were chosen.
	 */
	public List<Object> getSelectedItems() {
		// This is a copy, so later moves do not change the returned list.
		return new ArrayList<Object>(Collections.list(chosenModel.elements()));
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// JPanel's constructor can call setFont before these fields are assigned, so they may
		// still be null here.
		if (sourceList != null) {
			sourceList.setFont(font);
			chosenList.setFont(font);
		}
	}

	private static class Mover implements ActionListener {
		private final JList<Object> from;
		private final DefaultListModel<Object> fromModel;
		private final DefaultListModel<Object> toModel;

		private Mover(JList<Object> from, DefaultListModel<Object> fromModel, DefaultListModel<Object> toModel) {
			this.from = from;
			this.fromModel = fromModel;
			this.toModel = toModel;
		}

		public void actionPerformed(ActionEvent e) {
			// For example, with source A, B, C and with B and C selected, a click leaves A and
			// appends B and then C to the other bin. The loop walks the list that
			// getSelectedValuesList returned, not the model, so removing items from the model does
			// not disturb it.
			for (Object item : from.getSelectedValuesList()) {
				fromModel.removeElement(item);
				toModel.addElement(item);
			}
		}
	}
}
