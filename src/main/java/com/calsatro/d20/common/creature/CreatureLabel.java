/*
 * Stores a creature's label setting (a Mode plus custom text), draws labels above and below a
 * creature's tile, and provides a Swing editor for the setting. paintLabels takes each label's
 * text from either the creature name or the custom string and sizes a font from the given size. It
 * then calls drawLabel, which paints a contrasting translucent backing and then the text.
 * CreatureLabelView pairs a mode combo box with a text field that is enabled only for modes that
 * take text. CreatureLabelWRP wraps the view in an OK/Cancel panel and, on OK, copies the view's
 * values into a new label that getResult returns.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class CreatureLabel implements Serializable {
	private Mode mode;
	private String custom;

	public CreatureLabel() {
		this(Mode.Off, "");
	}

	public CreatureLabel(Mode mode, String custom) {
		this.mode = mode;
		this.custom = custom;
	}

	/**
	 * Copies the mode and custom text of another label.
	 */
	public CreatureLabel(CreatureLabel that) {
		this(that.mode, that.custom);
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	/**
	 * Returns the first count modes in declaration order, so a count of 3 gives Off, Name and
	 * Custom. A count larger than the number of modes throws from arraycopy.
	 */
	private static Mode[] firstModes(int count) {
		Mode[] copy = new Mode[count];
		System.arraycopy(Mode.values(), 0, copy, 0, count);
		return copy;
	}

	/**
	 * Holds at most one entry, because fontFor clears the cache before adding a new size.
	 */
	private static Map<Integer, Font> fontCache = new HashMap<Integer, Font>();

	private static Font fontFor(int height) {
		// The font size is a sixth of the given size, capped at 22: 60 gives 10, and 200 gives 22.
		int size = Math.min(height / 6, 22);
		Integer key = size;
		Font font = fontCache.get(key);
		if (null == font) {
			fontCache.clear();// Only the current size is kept cached
			font = D20LF.F.common(size);
			fontCache.put(key, font);
		}
		return font;
	}

	public static void paintLabels(Graphics2D g2d, Rectangle tile,
			final int size, final Color bg, final CreatureLabel topLabel,
			final CreatureLabel bottomLabel, final String name) {
		Font labelFont = null;

		// Supports bottom label
		Mode modeB = bottomLabel.getMode();
		if (modeB != Mode.Off) {
			// Name mode shows the creature name; any other mode that isn't Off shows the custom
			// text.
			String text = (modeB == Mode.Name) ? name
					: bottomLabel.getCustom();
			if (null == text)
				return;
			int x = tile.x + (tile.width / 2);
			int y = (tile.y + tile.height) + 2;
			labelFont = fontFor(size);
			drawLabel(g2d, text, x, y, labelFont, bg, false);
		}

		// Supports top label
		Mode modeT = topLabel.getMode();
		if (modeT != Mode.Off) {
			String text = (modeT == Mode.Name) ? name : topLabel.getCustom();
			if (null == text)
				return;
			int x = tile.x + (tile.width / 2);
			int y = tile.y - 2;
			// Both labels share one font, which is computed here only if the bottom label didn't
			// already do so.
			if (null == labelFont) {
				labelFont = fontFor(size);
			}
			drawLabel(g2d, text, x, y, labelFont, bg, true);
		}
	}

	private static void drawLabel(final Graphics2D g2d, final String text,
			int x, int y, final Font font, final Color bg, final boolean top) {
		Rectangle rect = JAdvImageFactory.getLabelRect(x, y, text, font);
		int height = rect.height;
		// Shifts the backing rectangle and the text by a third of the label height: down (positive
		// y) for the top label, up for the bottom one. A height of 18 moves them by 6.
		int adjusted = top ? (height / 3) : -(height / 3);
		rect.y += adjusted;
		y += adjusted;
		// The backing is filled in the colour that contrasts with bg, at alpha 150. It is painted
		// before the text so the text stays on top.
		g2d.setColor(D20LF.C
				.withAlpha(D20LF.C.getContrastingColor(bg), 150));
		g2d.fill(rect);
		JAdvImageFactory.paintLabel(g2d, x, y, text, font, bg);
	}

	public static enum Mode {
		/**
		 * Off and Name use the no-argument constructor, so they are public and take no text.
		 * Custom is public and takes text; Owner and Judge take text but are not public.
		 */
		Off, Name, Custom(true, true), Owner(false, true), Judge(false, true);

		public final boolean makePublic, hasText;

		private static final Mode[] ALL_MODES = { Off, Name, Custom, Owner,
				Judge };

		Mode() {
			this(true, false);
		}

		Mode(boolean makePublic, boolean hasText) {
			this.makePublic = makePublic;
			this.hasText = hasText;
		}
	}

	public static class CreatureLabelWRP extends D20OKCancelReadyPanel {

		private final String creatureName;
		private CreatureLabel result;

		private final CreatureLabelView view;

		/**
		 * The view is filled from the original label, which this panel never modifies. Focus
		 * starts in the text field when the original mode takes text, and in the combo box
		 * otherwise.
		 */
		public CreatureLabelWRP(String name, CreatureLabel ogLabel) {
			this.creatureName = name;
			this.result = null;

			this.view = new CreatureLabelView();
			view.refresh(ogLabel);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(4));

			add(view, BorderLayout.CENTER);

			JComponent focus = ogLabel.getMode().hasText ? view.customField
					: view.modeCombo;
			setInitialFocusComponent(focus);
		}

		/**
		 * Each OK creates a new label, so the label passed to the constructor stays untouched.
		 */
		@Override
		protected void recognizePressedOK() throws Exception {
			this.result = new CreatureLabel();
			view.commit(result);
		}

		public CreatureLabel getResult() {
			// The result is null until OK is pressed, and calling this after a cancel throws.
			if (isCancelled())
				throw new UnsupportedOperationException("Call isCanceled instead");
			return this.result;
		}

		@Override
		public String getTitle() {
			return "Edit " + creatureName + " Label";
		}
	}

	public static class CreatureLabelView extends JComponent {
		private final JComboBox modeCombo;
		private final JTextField customField;

		public CreatureLabelView() {
			this(false);
		}

		public CreatureLabelView(boolean noJudgeLabel) {

			// With noJudgeLabel, only Off, Name and Custom are offered, and the tooltip leaves out
			// the Owner and Judge lines.
			modeCombo = D20LF.Spcl.combo((noJudgeLabel) ? CreatureLabel
					.firstModes(3) : Mode.values());
			final HTMLTooltip tip = new HTMLTooltip();
			tip.bold(Mode.Off.toString())
					.append(" - No label will be shown").br();
			tip.bold(Mode.Name.toString())
					.append(" - The name of this Creature will be shown to everyone")
					.br();
			tip.bold(Mode.Custom.toString())
					.append(" - The custom text will be shown to everyone")
					.br();
			if (!noJudgeLabel) {
				tip.bold(Mode.Owner.toString())
						.append(" - The custom text will only be shown the Creature's owner")
						.br();
				tip.bold(Mode.Judge.toString())
						.append(" - The custom will only be shown to the Judge");
			}
			modeCombo.setToolTipText(tip.conclude());

			customField = LAF.Text.field(10);

			setLayout(new BorderLayout(2, 0));
			add(modeCombo, BorderLayout.WEST);
			add(customField, BorderLayout.CENTER);

			// Sets the field's enabled state for the initial selection before any listener is
			// attached.
			updateFieldEnabled();

			modeCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Moves focus to the text field only when the newly selected mode takes text.
					if (updateFieldEnabled())
						customField.requestFocus();
				}
			});
		}

		private boolean updateFieldEnabled() {
			Mode mode = (Mode) modeCombo.getSelectedItem();
			customField.setEnabled(mode.hasText);
			return mode.hasText;
		}

		public void refresh(CreatureLabel creatureLabel) {
			modeCombo.setSelectedItem(creatureLabel.getMode());
			customField.setText(creatureLabel.getCustom());
		}

		/**
		 * Writes the current combo selection and field text into the given label and returns it.
		 * The text is copied even while the field is disabled.
		 */
		public CreatureLabel commit(CreatureLabel creatureLabel) {
			creatureLabel.setMode((Mode) modeCombo.getSelectedItem());
			creatureLabel.setCustom(customField.getText());
			return creatureLabel;
		}
	}
}
