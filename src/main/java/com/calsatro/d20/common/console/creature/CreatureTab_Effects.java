/*
 * Effects tab that shows a creature's status list and its effects, with optional cancel controls.
 * requestContent creates the scrolled holder panel that refresh later empties and refills, so
 * requestContent must run before refresh. Cancelling is off by default: allowCancel returns false
 * and both cancel hooks throw. A subclass that turns cancelling on must therefore override
 * allowCancel, cancelEffect and cancelStatus together. Both areas read the creature when they are
 * built, so they show its state as of the last refresh.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class CreatureTab_Effects extends CreatureTab_Abstract {

	private JComponent _content;

	@Override
	public String declareName() {
		return "Effects";
	}

	public JComponent requestContent() {
		_content = PanelFactory.newClearPanel();

		final Border DESIRED_BRDR = D20LF.Brdr.padded(2);
		_content.setBorder(DESIRED_BRDR);

		// The caller receives the scroll pane, while _content is kept so that refresh can swap
		// what is inside it.
		return LAF.Area.sPane(_content, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	@Override
	public void refresh() {
		// Clearing first keeps repeated refreshes from stacking copies of the areas.
		_content.removeAll();

		final JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		// The status binder is fetched from the app on every refresh, so assignApp must already
		// have run.
		content.add(new CreatureStatusArea(accessApp().accessBinder_Status()), BorderLayout.NORTH);
		content.add(PanelFactory.newHuggingPanelN(new CreatureEffectsArea()), BorderLayout.CENTER);

		_content.add(content, BorderLayout.CENTER);

		// validate lays out the newly added children, and repaint clears what the removed ones had
		// drawn.
		_content.validate();
		_content.repaint();
	}

	protected void cancelEffect(GenericEffectModel effect) {
		throw new UnsupportedOperationException("subclass does not extend");
	}

	protected void cancelStatus(String nameOfStatus) {
		throw new UnsupportedOperationException("subclass does not extend");
	}

	protected boolean allowCancel() {
		return false;
	}

	private class CancelEffectAction extends AbstractAction {
		private final EffectInPlay _play;

		private CancelEffectAction(EffectInPlay play) {
			this._play = play;
			putValue(SHORT_DESCRIPTION, "Cancel " + play.getName() + " on this Creature");
		}

		public void actionPerformed(ActionEvent ae) {
			final AbstractCreatureInPlay CTR = (AbstractCreatureInPlay) accessCreature();
			// A creature with no effects leaves nothing to cancel, so the action does nothing.
			if (!CTR.hasEffects()) return;

			EffectInPlay match = null;

			// The stored effect is looked up in the creature's current list, and the instance
			// found there is the one cancelled. If nothing matches, the action does nothing.
			final ArrayList effects = CTR.getEffects();
			Iterator itr = effects.iterator();
			while (itr.hasNext()) {
				EffectInPlay effect = (EffectInPlay) itr.next();
				if (effect.matches(this._play)) {
					match = effect;
					break;
				}
			}

			if (null == match) return;

			cancelEffect(match);
		}
	}

	private class CreatureEffectsArea extends JComponent {

		private CreatureEffectsArea() {

			JComponent content;

			final ArrayList effects = accessCreature().getEffects();

			// Only a null list shows the label; an empty list yields an empty box.
			if (null != effects) {
				final Box VB = Box.createVerticalBox();

				for (Iterator itr = effects.iterator(); itr.hasNext(); ) {
					GenericEffectModel effect = (GenericEffectModel) itr.next();
					EffectInPlayPanel panel = buildEffectPanel(effect);
					VB.add(panel);

					// Struts go only between panels; three effects get two 2-pixel gaps.
					if (itr.hasNext()) {
						VB.add(Box.createVerticalStrut(2));
					}
				}

				content = VB;
			} else {
				content = D20LF.L.labelDecision("No effects present");
			}

			setLayout(new BorderLayout());

			add(content, BorderLayout.CENTER);
		}

		private EffectInPlayPanel buildEffectPanel(GenericEffectModel effect) {

			CancelEffectAction cancel = null;

			if (allowCancel()) {
				// The cast to EffectInPlay happens only when cancelling is allowed. Otherwise the
				// effects need only be GenericEffectModel.
				cancel = new CancelEffectAction((EffectInPlay) effect);
			}

			return new EffectInPlayPanel(accessApp(), effect, cancel, null);
		}

	}

	private class CreatureStatusArea extends JComponent {

		private CreatureStatusArea(CreatureStatusBinder binder) {

			final List statusList = accessCreature().getTemplate().accessStatusList();

			final JComponent content;

			// A null or empty status list both show the "No status present" label.
			if (null != statusList && !statusList.isEmpty()) {
				// One column, as many rows as there are statuses, with a 2-pixel vertical gap
				// between them.
				final JComponent inner = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
				for (Iterator itr = statusList.iterator(); itr.hasNext(); ) {
					final String statusName = (String) itr.next();
					final JLabel label = D20LF.L.labelCommon_Left(statusName);

					final Icon icon = binder.accessIcon(statusName);
					label.setIcon(icon);

					label.setToolTipText(statusName);

					PanelFactory.fixWidth(label, 10);

					final JComponent holder = PanelFactory.newClearPanel();
					holder.add(label, BorderLayout.CENTER);

					if (allowCancel()) {
						holder.add(LAF.Button.miniXInWrapper(new CancelStatusAction(statusName)), BorderLayout.EAST);
					}

					inner.add(holder);
				}
				content = inner;
			} else {
				content = D20LF.L.labelDecision("No status present");
			}

			setLayout(new BorderLayout());

			add(content, BorderLayout.CENTER);
		}

		private class CancelStatusAction extends AbstractAction {
			private final String _statusName;

			private CancelStatusAction(String statusName) {
				this._statusName = statusName;
				putValue(SHORT_DESCRIPTION, "Cancel " + statusName + " on this Creature");
			}

			public void actionPerformed(ActionEvent ae) {
				// The status is passed by name. The default cancelStatus throws, but this button
				// is added only when allowCancel is true.
				cancelStatus(this._statusName);
			}
		}

	}

}
