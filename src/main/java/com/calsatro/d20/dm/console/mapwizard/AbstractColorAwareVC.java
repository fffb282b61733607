/*
 * Gives a wizard step a single button that edits one color through a modal color chooser.
 * Subclasses say which color through readColor and writeColor, and may adjust picks, add preview
 * content, choose the button style and commit extra state. While the dialog is open each pick is
 * written live and listeners are notified. After it closes, the color is set to the value accepted
 * with OK, or back to the starting one on cancel, and commit runs only after OK.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.HorizontalLineArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 Useful for looking up and updating a Color via a JButton.
 */
abstract class AbstractColorAwareVC extends ConfigureVC {
	private JComponent area;

	protected abstract String defineActionText();

	/**
	 * With "Canvas" as action text this gives "Change the Canvas color".
	 */
	protected String defineActionTooltip() {
		return "Change the " + defineActionText() + " color";
	}

	protected void commit() {
	}

	protected Color transformColor(Color c) {
		return c;
	}

	protected JComponent buildCustomPreviewComponent() {
		return null;
	}

	protected abstract Color readColor();

	protected abstract void writeColor(Color color);

	protected boolean useAlternateButton() {
		return false;
	}

	class SetColorAction extends AbstractAction {
		SetColorAction() {
			super(AbstractColorAwareVC.this.defineActionText());
			putValue("ShortDescription", AbstractColorAwareVC.this.defineActionTooltip());
		}

		public void actionPerformed(ActionEvent e) {
			final JColorChooser pane = new JColorChooser(AbstractColorAwareVC.this.readColor());

			class ColorTracker implements ActionListener {
				/**
				 * Starts from the color read when the dialog opens, so on cancel this value stays
				 * and writing it back undoes the live picks.
				 */
				private Color color = AbstractColorAwareVC.this.readColor();
				private boolean changed = false;

				/**
				 * Runs when the dialog's OK button is pressed and captures the final transformed
				 * choice.
				 */
				public void actionPerformed(ActionEvent arg0) {
					this.color = AbstractColorAwareVC.this.transformColor(pane.getColor());
					this.changed = true;
				}
			}
			ColorTracker track = new ColorTracker();
			final ColorSelectionModel selectionModel = pane.getSelectionModel();
			selectionModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent arg0) {
					AbstractColorAwareVC.this.writeColor(AbstractColorAwareVC.this.transformColor(selectionModel.getSelectedColor()));
					AbstractColorAwareVC.this.notifyChangeListeners();
				}
			});
			pane.setPreviewPanel(new CustomPreviewArea(pane.getPreviewPanel()));
			String title = "Choose " + AbstractColorAwareVC.this.defineActionText() + " Color";
			JDialog dialog = JColorChooser.createDialog(SwingUtilities.windowForComponent(AbstractColorAwareVC.this.getView()), title, true, pane, track, null);
			// The dialog is modal, so the lines after this run only once it closes.
			dialog.setVisible(true);
			Color value_now = track.color;
			AbstractColorAwareVC.this.writeColor(value_now);

			// The button is rebuilt after commit so that useAlternateButton sees the committed
			// state.
			if (track.changed) {
				AbstractColorAwareVC.this.commit();
				AbstractColorAwareVC.this.updateColorAwareButton();
			}
			AbstractColorAwareVC.this.notifyChangeListeners();
		}
	}

	private class CustomPreviewArea extends JComponent {
		private final JComponent component;

		CustomPreviewArea(JComponent defaultPreview) {
			setLayout(new BorderLayout());
			this.component = defaultPreview;
			add(defaultPreview, BorderLayout.WEST);
			JComponent preview = AbstractColorAwareVC.this.buildCustomPreviewComponent();
			if (null != preview)
				add(preview, BorderLayout.EAST);
			add(HorizontalLineArea.build(1), BorderLayout.SOUTH);
		}

		/**
		 * The chooser reports its selection to the preview panel through setForeground; forwarding
		 * it keeps the wrapped default preview showing the current color.
		 */
		public void setForeground(Color fg) {
			this.component.setForeground(fg);
		}
	}

	/**
	 * Requires buildContent_Initial to have created the area first.
	 */
	protected final void updateColorAwareButton() {
		this.area.removeAll();
		this.area.add(buildColorAwareButton());
		this.area.validate();
		this.area.repaint();
	}

	protected final JComponent buildColorAwareButton() {
		SetColorAction action = new SetColorAction();
		return useAlternateButton() ? LAF.Button.alternate(action) : LAF.Button.common(action);
	}

	@Override
	protected JComponent buildContent_Initial() {
		this.area = LAF.Area.clear();
		this.area.add(buildColorAwareButton());
		return this.area;
	}

	public void verify() {
	}

	final boolean requiresImage() {
		return false;
	}
}
