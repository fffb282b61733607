/*
 * Shows a row of icon buttons above a content panel and swaps in the content of whichever
 * provider's icon was pressed. Holders are built in provider order, so a holder's position in
 * _holders is its provider index. Clicking a holder looks up that position and calls
 * setSelectedTab, which moves the highlight and asks that provider for content.
 */
package com.calsatro.d20.common.lf.tabbed;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class IconicTabbedContentArea extends JComponent {
	/**
	 * -1 means nothing is selected yet, so the first setSelectedTab has no previous holder to
	 * unhighlight.
	 */
	private int _selectedIndex = -1;
	private BlockerView _blocker;

	private final IconicTabbedContentProvider[] _providers;
	private IconHolderArea[] _holders;

	private JComponent _contentPanel;

	public IconicTabbedContentArea(IconicTabbedContentProvider[] providers) {
		_providers = providers;

		buildContent();

		setSelectedTab(0);
	}

	/**
	 * Reselecting the current index does nothing, so a provider is asked for content only when the
	 * tab changes. The index must lie within the providers array.
	 */
	public void setSelectedTab(int selected) {
		if (selected != _selectedIndex) {
			if (_selectedIndex != -1)
				_holders[_selectedIndex].setHighlighted(false);
			_selectedIndex = selected;
			_holders[_selectedIndex].setHighlighted(true);

			_contentPanel.removeAll();
			_contentPanel.add(_providers[_selectedIndex].requestContent(), BorderLayout.CENTER);
			_contentPanel.validate();
			_contentPanel.repaint();
		}
	}

	public void setBackground(Color c) {
		super.setBackground(c);

		// _contentPanel stays null until buildContent runs, so earlier calls only set this
		// component's own background.
		if (_contentPanel != null) {
			_contentPanel.setBorder(BorderFactory.createLineBorder(c, 2));

			for (int i = 0; i < _holders.length; i++)
				_holders[i].setBackground(c);

			// Reapplied because the highlight border is drawn in the holder's background colour,
			// which has just changed.
			_holders[_selectedIndex].setHighlighted(true);
		}
	}

	protected void buildContent() {
		_contentPanel = PanelFactory.newClearPanel();
		_contentPanel.setBorder(D20LF.Brdr.padded(2));

		JPanel pnl = PanelFactory.newClearPanel();
		pnl.add(buildContent_Icons(), BorderLayout.NORTH);
		pnl.add(_contentPanel, BorderLayout.CENTER);
		_blocker = D20LF.Spcl.blocker(pnl);

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);
	}

	protected JComponent buildContent_Icons() {
		int count = _providers.length;
		_holders = new IconHolderArea[count];
		JPanel pnl = PanelFactory.newClearPanel(new GridLayout(1, count));
		for (int i = 0; i < _providers.length; i++) {
			_holders[i] = new IconHolderArea(_providers[i].declareIcon());
			pnl.add(_holders[i]);
		}

		return pnl;
	}

	private class IconHolderArea extends JComponent implements ActionListener {
		private IconHolderArea(Icon icon) {
			JButton button = D20LF.Bttn.common(icon, this);
			button.setMargin(null);
			button.setBorder(null);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(2, 2, 0, 2));
			add(button, BorderLayout.CENTER);
		}

		private int indexOf() {
			for (int i = 0; i < _holders.length; i++)
				if (_holders[i] == this)
					return i;
			throw new IllegalStateException("IconHolderArea not in _holders");
		}

		/**
		 * Both borders are two pixels on each side, so toggling the highlight does not shift the
		 * icon.
		 */
		private void setHighlighted(boolean b) {
			if (b)
				setBorder(BorderFactory.createLineBorder(getBackground(), 2));
			else
				setBorder(D20LF.Brdr.padded(2, 2, 2, 2));
		}

		public void actionPerformed(ActionEvent e) {
			setSelectedTab(indexOf());
		}
	}
}
