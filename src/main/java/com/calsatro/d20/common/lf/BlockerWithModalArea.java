package com.calsatro.d20.common.lf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Shows its content, and on demand a modal view on top of it: the content is dimmed and takes no
 * mouse input while the modal shows. The modal is centred at the top, at most modalWidth wide and
 * inset from the edges.
 */
public class BlockerWithModalArea extends JLayeredPane {
	private final JComponent content;
	private final int modalWidth;
	private final int inset;
	private final JComponent shield = new Shield();
	private JComponent modal;

	public BlockerWithModalArea(JComponent content, int modalWidth, int inset) {
		this.content = content;
		this.modalWidth = modalWidth;
		this.inset = inset;
		add(content, DEFAULT_LAYER);
	}

	public boolean isBlocking() {
		return null != this.modal;
	}

	/**
	 * Replaces a modal already shown.
	 */
	public void showModal(JComponent newModal) {
		removeModal();
		this.modal = newModal;
		add(this.shield, PALETTE_LAYER);
		add(newModal, MODAL_LAYER);
		revalidate();
		repaint();
		if (newModal instanceof HasFocusRequest) {
			final JComponent focus = ((HasFocusRequest) newModal).focusRequester();
			if (null != focus)
				SwingUtilities.invokeLater(focus::requestFocusInWindow);
		}
	}

	public void hideModal() {
		hideModal(null);
	}

	/**
	 * Runs then, when given, once the modal is gone.
	 */
	public void hideModal(Runnable then) {
		removeModal();
		revalidate();
		repaint();
		if (null != then)
			SwingUtilities.invokeLater(then);
	}

	private void removeModal() {
		if (null != this.modal) {
			remove(this.modal);
			remove(this.shield);
			this.modal = null;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return this.content.getPreferredSize();
	}

	@Override
	public void doLayout() {
		int w = getWidth(), h = getHeight();
		this.content.setBounds(0, 0, w, h);
		this.shield.setBounds(0, 0, w, h);
		if (null != this.modal) {
			int mw = Math.max(0, Math.min(this.modalWidth, w - 2 * this.inset));
			int mh = Math.max(0, Math.min(this.modal.getPreferredSize().height, h - 2 * this.inset));
			this.modal.setBounds((w - mw) / 2, this.inset, mw, mh);
		}
		for (Component c : getComponents())
			c.validate();
	}

	private static class Shield extends JComponent {
		private Shield() {
			// A mouse listener makes this catch the clicks meant for the content below.
			addMouseListener(new MouseAdapter() {
			});
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(new Color(0, 0, 0, 90));
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
