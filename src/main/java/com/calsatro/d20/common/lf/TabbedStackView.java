/*
 * Shows a vertical stack of named sections in insertion order. The current section is expanded
 * with its content and commands, and the other sections are collapsed to clickable name bars above
 * and below it. Clicking a bar or calling assignCurrentName changes the current name, and refresh
 * then rebuilds the inner panel and notifies listeners. buildContent must run once, after at least
 * one section has been added.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.ChangeEventPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TabbedStackView extends ChangeEventPanel {

	/**
	 * Maps each section name to its content, and the insertion order is the display order from top
	 * to bottom.
	 */
	private final Map contents;

	private String currentName;

	private final JComponent panel;

	public TabbedStackView() {
		this.contents = new LinkedHashMap();
		this.currentName = null;
		this.panel = PanelFactory.newClearPanel();
	}

	public void addToStack(TabbedStackContent tabsContent) {
		String name = tabsContent.getName();

		// The first section added becomes current; adding a name that is already present replaces
		// its content but keeps its position, as LinkedHashMap does.
		if (this.contents.isEmpty())
			this.currentName = name;

		this.contents.put(name, tabsContent);
	}

	public String accessCurrentName() {
		return this.currentName;
	}

	public void assignCurrentName(String name) {
		boolean nameFound = this.contents.containsKey(name);
		if (nameFound) {
			this.currentName = name;
			refresh();
		} else {
			// An unknown name leaves both the current section and the display unchanged.
			LoggingManager.warn(TabbedStackView.class, "Ignoring unrecognized name: " + name);
		}
	}

	public void buildContent() {
		setLayout(new BorderLayout());
		add(buildStack(), "Center");
		setBackground(Color.BLACK);
		setBorder(D20LF.Brdr.padded(1));
	}

	private JComponent buildStack() {
		if (this.contents.isEmpty()) {
			throw new UnsupportedOperationException("empty stack not supported");
		}
		if (!this.contents.containsKey(this.currentName)) {
			throw new IllegalStateException("current not found in stack");
		}

		JComponent topStack = null;

		CurrentContent currentContent = null;

		JComponent bottomStack = null;

		// With sections A, B, C, D and current C, A and B go to the top box, C fills the center
		// and D goes to the bottom box; a one-pixel strut follows each top bar and precedes each
		// bottom bar, so every bar is set apart from the current section.
		Iterator iterator = this.contents.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String tabName = (String) entry.getKey();
			if (this.currentName.equals(tabName)) {
				currentContent = new CurrentContent((TabbedStackContent) entry.getValue());
				continue;
			}
			if (currentContent == null) {
				if (topStack == null)
					topStack = Box.createVerticalBox();
				topStack.add(new CollapsedContent(tabName));
				topStack.add(Box.createVerticalStrut(1));
				continue;
			}
			if (bottomStack == null) {
				bottomStack = Box.createVerticalBox();
			}
			bottomStack.add(Box.createVerticalStrut(1));
			bottomStack.add(new CollapsedContent(tabName));
		}

		if (topStack != null)
			this.panel.add(topStack, "North");

		this.panel.add(currentContent, "Center");

		if (bottomStack != null)
			this.panel.add(bottomStack, "South");

		return this.panel;
	}

	private class CollapsedContent extends TabbedStackView.StackContent implements ActionListener {

		private final String name;

		private CollapsedContent(String name) {
			this.name = name;

			add(buildContent_Name(name), "Center");

			setCursor(new Cursor(Cursor.HAND_CURSOR));

			new ButtonMimicAdapter(this, this);
		}

		/**
		 * Makes this bar's section current; the name came from the map, so no containsKey check is
		 * needed here.
		 */
		public void actionPerformed(ActionEvent e) {
			TabbedStackView.this.currentName = this.name;
			TabbedStackView.this.refresh();
		}
	}

	private class CurrentContent extends TabbedStackView.StackContent {

		private CurrentContent(TabbedStackContent tabsContent) {
			JComponent topRow;
			// A null command array leaves the name label alone in the top row; otherwise the
			// commands sit to its right with two-pixel gaps between them but none before the
			// first.
			JComponent[] commands = tabsContent.buildCommands();

			if (null != commands) {
				topRow = PanelFactory.newClearPanel();

				topRow.add(buildContent_Name(tabsContent.getName()), "Center");

				JComponent commandBox = Box.createHorizontalBox();
				commandBox.setBorder(D20LF.Brdr.padded(2));

				for (int i = 0; i < commands.length; i++) {
					if (0 != i)
						commandBox.add(Box.createHorizontalStrut(2));

					commandBox.add(commands[i]);
				}

				topRow.add(commandBox, "East");
			} else {
				topRow = buildContent_Name(tabsContent.getName());
			}

			add(topRow, "North");
			// accessContent returns the cached component, so a section's content is reused across
			// refreshes rather than rebuilt.
			add(tabsContent.accessContent(), "Center");
		}
	}

	private class StackContent extends JPanel {

		private StackContent() {
			setName("BackgroundOne");

			setLayout(new BorderLayout());
		}

		protected JComponent buildContent_Name(String name) {
			JPanel topOfTop = LAF.Area.color(new Color(150, 150, 150));
			PanelFactory.fixHeight(topOfTop, 1);

			JComponent nameTab = PanelFactory.newClearPanel();
			nameTab.add(D20LF.L.label(" " + name, 2, D20LF.F.common(12.0F)), "Center");
			nameTab.add(topOfTop, "South");
			nameTab.setBorder(BorderFactory.createEmptyBorder(0, 1, 2, 1));
			return nameTab;
		}
	}

	/**
	 * Clearing first is required because buildStack adds to the same panel every time; validate
	 * and repaint then show the new layout before listeners hear of the change.
	 */
	private void refresh() {
		this.panel.removeAll();
		buildStack();
		this.panel.validate();
		this.panel.repaint();

		notifyChangeListeners();
	}
}
