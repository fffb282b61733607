/*
 * A base action for map-creation tools that switches the redux panel into a sub mode. A click runs
 * verify; if it passes, enterSubMode is called with this action, and a VerificationException is
 * shown as an error instead. Subclasses supply the console controls and the canvas content.
 * addressMapCanvas stacks these in a layered pane, with a south console that also holds shared
 * commit and cancel buttons. The pane lives inside one canvasPanel that stays in place across
 * rebuilds. Commit calls the subclass's commit; cancel calls leaveSubMode.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

abstract class AbstractMapToolAction extends AbstractAction implements SubMode {
	protected final CreateMapReduxWRP _wrp;
	protected final ConfigureMapVC _config;
	protected final JButton _buttonCommit;
	private final JButton cancelButton;

	/**
	 * A single holder kept for the action's lifetime. addressMapCanvas and pokeArea swap its
	 * contents, so the container handed to the canvas area stays the same.
	 */
	private final JComponent canvasPanel;

	AbstractMapToolAction(final CreateMapReduxWRP wrp, final String word, final ConfigureMapVC vc) {
		super(word);
		_wrp = wrp;
		_config = vc;
		this.canvasPanel = LAF.Area.clear();

		_buttonCommit = LAF.Button.ok(new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				try {
					// A UserVisibleException from commit is shown over _wrp; nothing else happens
					// here.
					commit();
				} catch (UserVisibleException e1) {
					D20LF.Dlg.showError(_wrp, e1);
				}
			}
		});

		cancelButton = LAF.Button.cancel(new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// Leaves the sub mode without calling commit.
				_wrp.leaveSubMode();

			}
		});
	}

	protected abstract void commit() throws UserVisibleException;

	/**
	 * Declared final so every tool passes verify before entering its sub mode.
	 */
	public final void actionPerformed(final ActionEvent e) {
		try {
			this.verify();
			_wrp.enterSubMode(this);
		} catch (VerificationException ec) {
			D20LF.Dlg.showError(_wrp._blocker, ec);
		}
	}

	/**
	 * By default every tool passes verification.
	 */
	protected void verify() throws VerificationException {
		// Default No-Implementation
	}

	/**
	 * Builds a new box on every call but reuses the same two button instances. Adding them to the
	 * new box moves them out of any earlier one.
	 */
	public final JComponent peekContentConsole() {
		final Box box = Box.createHorizontalBox();

		this.addConsoleContent(box);
		box.add(Box.createHorizontalStrut(10));
		box.add(_buttonCommit);
		box.add(Box.createHorizontalStrut(4));
		box.add(cancelButton);
		box.setBorder(D20LF.Brdr.padded(4));
		box.setOpaque(true);
		box.setBackground(D20LF.C.paper());

		return box;
	}

	protected abstract void addConsoleContent(Box panel);

	protected abstract JComponent buildCanvasContent();

	/**
	 * Each call replaces the content of canvasPanel with a freshly built pane.
	 */
	public final void addressMapCanvas(final MapCanvasArea canvasArea) {
		this.canvasPanel.removeAll();
		this.canvasPanel.add(this.buildCanvasPane());
		canvasArea.pokeContent(this.canvasPanel);
	}

	private JComponent buildCanvasPane() {
		final AutoLayeredPane content = new AutoLayeredPane();
		content.pokeChildren(this.buildCanvasContent());
		content.pokeSouthHUD(this.peekContentConsole());

		return content;
	}

	/**
	 * Runs the same path as a user pressing cancel.
	 */
	public final void cancel() {
		cancelButton.doClick();
	}

	/**
	 * Validates and repaints because the content is replaced while the panel may already be on
	 * screen.
	 */
	protected final void pokeArea(final JComponent content) {
		this.canvasPanel.removeAll();
		this.canvasPanel.add(content);
		this.canvasPanel.validate();
		this.canvasPanel.repaint();
	}

	/**
	 * Offers a fixed selection of zoom levels; changing it rebuilds the canvas.
	 */
	protected JComponent buildContentZooms() {
		// Seven levels: 0.25, 0.5 and whole factors 1 through 5.
		final Vector<ZoomLevel> zooms = new Vector<ZoomLevel>();

		zooms.add(new ZoomLevel(.25));
		zooms.add(new ZoomLevel(.50));

		for (int ii = 1; ii <= 5; ii++) {
			zooms.add(new ZoomLevel(ii));
		}

		final JComboBox comboZooms = D20LF.Spcl.combo(zooms);
		// Preselects the definition's stored zoom factor.
		comboZooms.setSelectedItem(new ZoomLevel(_wrp._def.getDragGridZoom()));
		comboZooms.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ZoomLevel zoom = (ZoomLevel) comboZooms.getSelectedItem();
				// The factor is saved in the shared definition before the pane is rebuilt, so the
				// new content is drawn at that zoom.
				_wrp._def.setDragGridZoom(zoom._factor);

				pokeArea(buildCanvasPane());
			}
		});

		// Widens the combo box by 15% of its preferred width. For example, 80 pixels becomes 92.
		PanelFactory.fixWidth(comboZooms, (int) (comboZooms.getPreferredSize().width * 1.15));

		return D20LF.Pnl.labeled("Zoom", comboZooms);
	}

	protected final void repaint() {
		canvasPanel.repaint();
	}
}
