/*
 * Shows the creatures affected by an effect impact in columns. When the impact has no save, there
 * is a single column keyed "Failed Save" and titled "No Save". Otherwise there are equal-width
 * "Made Save" and "Failed Save" columns. panelsByKey maps each column key to its vertical box.
 * updateView rebuilds those boxes from impact.getModel(), whose keys must match the column keys
 * and whose values are lists of creatures. Each row's icon opens a popup that overrides that
 * creature's HP delta in impact.getHPDeltaDueMap(). When there is a save, each row also has a
 * button that moves the creature to the other column and has the impact recompute its delta and
 * view.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CreatureBinView extends JComponent {
	
	private final DM dm;
	private final DecisionSubBody_EffectImpact impact;
	/**
	 * Raw map from column key to its vertical box, filled by buildColumn during buildSaveColumns.
	 */
	private Map panelsByKey;

	public CreatureBinView(DM Arg_DM, DecisionSubBody_EffectImpact Arg_CauseImpact) {
		dm = Arg_DM;
		impact = Arg_CauseImpact;

		init();
	}

	private void init() {
		setLayout(new BorderLayout());
		add(buildSaveColumns(), BorderLayout.CENTER);

		PanelFactory.fixHeight(this, 150);

		// The boxes have no size yet on this first call, so updateView leaves row widths unfixed
		// here.
		updateView();
	}

	private JComponent buildSaveColumns() {
		panelsByKey = new HashMap();

		// With no save, every creature listed under "Failed Save" in the model appears in this one
		// column.
		if (!impact.hasSave())
			return buildColumn("Failed Save", "No Save");
		else {
			// One row, any number of equal-width columns, 2 pixels apart.
			JComponent row = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));

			String[] header = {
					"Made Save", "Failed Save",
			};

			for (int ii = 0; ii < header.length; ii++) {
				String key = header[ii];
				JComponent column = buildColumn(key, key);
				row.add(column);
			}

			return row;
		}
	}

	/**
	 * Registers the box under its key before wrapping it, so updateView can find it later. The box
	 * is scrolled vertically only.
	 */
	private JComponent buildColumn(String key, String title) {
		Box creatureBin = Box.createVerticalBox();
		panelsByKey.put(key, creatureBin);

		JPanel backing = LAF.Area.Background.one();
		backing.setBorder(D20LF.Brdr.padded(2));
		backing.add(creatureBin, BorderLayout.NORTH);

		JScrollPane scroll = LAF.Area.sPane(backing, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JComponent column = PanelFactory.newClearPanel(new BorderLayout(0, 2));

		column.add(D20LF.L.labelCommon_Left(title), BorderLayout.NORTH);
		column.add(scroll, BorderLayout.CENTER);

		return column;
	}

	/**
	 * Clears and rebuilds each column's rows from the model. Each row gets the column's current
	 * width when that width is known, e.g. a 120-pixel column gives 120-pixel rows. Afterwards the
	 * view is validated and repainted so the new rows are laid out.
	 */
	public void updateView() {
		for (Iterator i = impact.getModel().entrySet().iterator(); i.hasNext();) {
			Map.Entry pack = (Map.Entry) i.next();
			String spanKey = (String) pack.getKey();
			JComponent column = (JComponent) panelsByKey.get(spanKey);
			// Model keys with no column, such as "Made Save" when the impact has no save, are
			// skipped.
			if (null == column)
				continue;

			column.removeAll();
			int columnWidth = column.getSize().width;
			ArrayList modelList = (ArrayList) pack.getValue();
			for (Iterator j = modelList.iterator(); j.hasNext();) {
				AbstractCreatureInPlay target = (AbstractCreatureInPlay) j.next();

				CreatureView e = new CreatureView(target, spanKey);
				if (columnWidth > 0)
					PanelFactory.fixWidth(e, columnWidth);

				column.add(e);
			}
		}
		validate();
		repaint();
	}

	/**
	 * Popup editing the HP delta due for one creature UIN. It works on a deep copy, so the
	 * impact's map is only changed when commit puts the copy back under the same UIN.
	 */
	private class EditOverrideGump extends D20PopupGump {
		
		private final Long uin;
		private final EffectImpactHPDeltaDue due;

		private JCheckBox overrideCheck;
		private D20TextFieldWithTumbler deltaField;
		
		private int currentDelta;

		private EditOverrideGump(Long entityUIN, EffectImpactHPDeltaDue entityDue) {
			uin = entityUIN;
			due = (EffectImpactHPDeltaDue) ObjectLibrary.deepCloneUsingSerialization(entityDue);
			
			// The field starts at the resolved delta, whether or not an override already exists.
			currentDelta = due.resolveDelta();
		}

		protected JComponent buildContent() {
			overrideCheck = D20LF.Bttn.check(new OverrideToggleAction());

			deltaField = new D20TextFieldWithTumbler(Integer.toString(currentDelta), new TumbleDelta());
			JTextField packTextField = deltaField.accessTextField();
			// The document listener keeps currentDelta in step with the typed text, and pressing
			// Enter in the field acts as OK.
			packTextField.getDocument().addDocumentListener(new OverrideCapture());
			packTextField.addActionListener(new OverrideHammer());

			// The check starts selected when an override already exists; otherwise the field
			// starts disabled until the check is turned on.
			if (due.hasOverride()) {
				overrideCheck.setSelected(true);
			} else {
				deltaField.setEnabled(false);
			}

			JComponent content = PanelFactory.newClearPanel(new BorderLayout(1, 0));
			content.setBorder(D20LF.Brdr.padded(2));
			content.add(overrideCheck, BorderLayout.WEST);
			content.add(deltaField, BorderLayout.EAST);

			return content;
		}

		/**
		 * Stores currentDelta as the override or clears it, replaces the map entry, and repaints
		 * so the icon shows the new delta.
		 */
		protected void commit() throws UserVisibleException {
			if (overrideCheck.isSelected())
				due.assignOverride(currentDelta);
			else
				due.clearOverride();

			impact.getHPDeltaDueMap().put(uin, due);

			CreatureBinView.this.repaint();
		}

		private class OverrideToggleAction extends AbstractAction {
			private OverrideToggleAction() {
				super("Override");
			}

			public void actionPerformed(ActionEvent event) {
				boolean on = overrideCheck.isSelected();
				
				deltaField.setEnabled(on);
				
				if( on )deltaField.accessTextField().requestFocus();
			}
		}

		private class TumbleDelta implements D20TumblerListener {
			/**
			 * currentDelta itself is not changed here; it follows the new text through the field's
			 * document listener, e.g. 5 with a tumble of +1 writes "6".
			 */
			public void recognizeTumblerDelta(int delta) {
				int newV = currentDelta + delta;
				
				deltaField.accessTextField().setText(Integer.toString(newV));
			}
		}

		private class OverrideCapture extends ContentChangedAdapter {
			protected void recognizeChange() {
				// Text that is not an integer, such as "" or "-", keeps the last valid value, so
				// partial edits do not reset the delta.
				try {
					currentDelta = Integer.parseInt(deltaField.accessTextField().getText());
				} catch (NumberFormatException xNumber) {// Eat
				}
			}
		}

		private class OverrideHammer implements ActionListener {
			public void actionPerformed(ActionEvent event) {
				doClick_OK();
			}
		}
	}

	/**
	 * 32x32 creature icon that opens the override popup when activated. It draws the creature's
	 * pending HP delta and, optionally, its UIN over the image.
	 */
	private class TargetedCreature extends JLabel {
		
		private final AbstractCreatureInPlay creature;
		private final Long uin;

		private TargetedCreature(AbstractCreatureInPlay creatureInPlay) {
			super(IconFactory.newImageIcon(dm.accessImageProvider().getCreatureImage(creatureInPlay.getImageID()), new Dimension(32, 32), D20LF.OBS));
			creature = creatureInPlay;
			uin = new Long(creatureInPlay.getUIN());

			if (null != creatureInPlay) {
				new ButtonMimicAdapter(this, new OverrideDeltaDueAction());

				if (dm.showTooltips())
					setToolTipText(creatureInPlay.declareTooltip(dm));

				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		}

		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			Dimension size = getSize();
			Graphics2D g = (Graphics2D) graphics;

			// The delta is drawn only when the impact holds a due entry for this creature's UIN.
			EffectImpactHPDeltaDue due = impact.getHPDeltaDueMap().get(uin);
			if (null != due)
				GameLogEntryToken_ImageIcon.paintDelta(g, due);

			if (dm.isCreatureIDShowing())
				D20LF.FX.paintMessageOverAlpha(g, uin.toString(), new Rectangle(0, 0, size.width, size.height), (size.height / 2));
		}

		/**
		 * Reports the creature to the DM, then opens the popup only if a due entry exists for it.
		 */
		private class OverrideDeltaDueAction extends AbstractAction {
			public void actionPerformed(ActionEvent e) {
				dm.recognizeDemand(creature);
				EffectImpactHPDeltaDue dueSheet = impact.getHPDeltaDueMap().get(uin);

				if (null != dueSheet) {
					new EditOverrideGump(uin, dueSheet).showWindow(dm, TargetedCreature.this);
				}
			}
		}
	}

	/**
	 * One row per creature: icon plus name. With a save, a move button is added on the East side
	 * in "Made Save" rows to force a fail, and on the West side in "Failed Save" rows to force a
	 * save.
	 */
	private class CreatureView extends JComponent {
		
		private AbstractCreatureInPlay creature;

		private CreatureView(AbstractCreatureInPlay Arg_Target, String Arg_SpanKey) {
			creature = Arg_Target;

			String creatureName = Arg_Target.getName();

			JComponent deltaInfo = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			deltaInfo.add(new TargetedCreature(Arg_Target), "West");
			deltaInfo.add(D20LF.L.labelCommon_Left(creatureName), "Center");

			if (dm.showTooltips())
				deltaInfo.setToolTipText(creatureName);

			setLayout(new BorderLayout(2, 0));
			add(deltaInfo, "Center");

			// Without a save there is nowhere to move the creature, so no button is added.
			if (!impact.hasSave())
				return;

			if ("Made Save".equals(Arg_SpanKey)) {
				JButton bttn = LAF.Button.miniR(new ForceFailAction());
				add(bttn, "East");
			} else if ("Failed Save".equals(Arg_SpanKey)) {
				JButton bttn = LAF.Button.miniL(new ForceSaveAction());
				add(bttn, "West");
			}
		}

		private class ForceSaveAction extends OverrideSaveAction {
			private ForceSaveAction() {
				super("Failed Save", "Made Save", "save");
			}
		}

		private class ForceFailAction extends OverrideSaveAction {
			private ForceFailAction() {
				super("Made Save", "Failed Save", "fail");
			}
		}

		/**
		 * Moves the creature between the impact model's lists, from fromKey to toKey. Both lists
		 * must be present in the model.
		 */
		private class OverrideSaveAction extends AbstractAction {
			private final String fromKey;
			private final String toKey;
			private final String verb;

			private OverrideSaveAction(String from, String to, String v) {
				putValue(SHORT_DESCRIPTION, "Force creature to " + v + " its save");
				fromKey = from;
				toKey = to;
				verb = v;
			}

			public final void actionPerformed(ActionEvent event) {
				// This local holds the impact's model map, not this view's column boxes.
				Map panelsByKey = impact.getModel();
				ArrayList fromList = (ArrayList) panelsByKey.get(fromKey);
				// remove returns false when the creature is not in the source list; that case is
				// only logged and nothing moves.
				if (fromList.remove(creature)) {
					((ArrayList) panelsByKey.get(toKey)).add(creature);
					// The flag passed is true only when the creature now sits in "Made Save".
					impact.updateDelta(creature, toKey.equals("Made Save"));
					impact.updateView();
				} else {
					LoggingManager.severe(CreatureBinView.class, "Failed to override " + verb + " for nonexistent creature: " + creature);
				}
			}
		}
	}
}
