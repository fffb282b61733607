/*
 * Builds a DM card that applies one healing amount, or a heal to full, to a fixed list of
 * creatures in play. The constructor builds the tumbler and two checkboxes, buildCenter arranges
 * them under the actor row, and assignMini sets who heals whom. On OK, commit picks healCreatures
 * or healToMaximum from the heal-to-full checkbox, and both change each creature's template,
 * notify the game, write a log entry and play a sound. After either branch the game is broadcast.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_Checkbox;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.CardRow_Tumbler;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class HealActionCard extends ActionCard {
	private final DM dm;

	private final CardRow_RowVsRow rowVsRow;
	private final CardRow_Tumbler tumbler;
	private final CardRow_Checkbox allowBonusHp, healToFull;

	/**
	 * Returned by resolveTumbler when the tumbler text is not an integer.
	 */
	private int fallback;

	/**
	 * The creatures this card acts on. The list is held as passed in and read again on every
	 * commit and log.
	 */
	private final ArrayList<AbstractCreatureInPlay> plays;

	public HealActionCard(DM dm, ArrayList<AbstractCreatureInPlay> plays) {
		this.dm = dm;
		this.plays = plays;

		// Pressing the tumbler's action triggers the OK button, so entering a value can commit the
		// card.
		this.tumbler = new CardRow_Tumbler("Heal", null, new D20LF.ButtonPresserAction(accessOK()));
		this.rowVsRow = new CardRow_RowVsRow(this.dm);
		this.allowBonusHp = new CardRow_Checkbox("Allow bonus HP");
		this.healToFull = new CardRow_Checkbox(new HealToFullAction());

		accessOK();
	}

	@Override
	public String defineTitle() {
		return "Heal";
	}

	@Override
	protected JComponent declareComponentToRequestFocus() {
		return this.tumbler.accessTumbler();
	}

	@Override
	protected JComponent buildCenter() {
		JComponent floatingCX = LAF.Area.Floating.vertical();
		floatingCX.add(this.tumbler);
		floatingCX.add(PanelFactory.newFloatingPanelH(this.allowBonusHp));
		floatingCX.add(PanelFactory.newFloatingPanelH(this.healToFull));

		// Uniform Dimensions for toggles
		PanelFactory.matchWidth(this.healToFull, this.allowBonusHp);

		JPanel jPanel = LAF.Area.clear();
		jPanel.add(this.rowVsRow, BorderLayout.NORTH);
		jPanel.add(floatingCX, BorderLayout.CENTER);

		return jPanel;
	}

	/**
	 * Checkbox action. It assumes the event source is a JCheckBox and would throw
	 * ClassCastException otherwise.
	 */
	private class HealToFullAction extends AbstractAction {
		private HealToFullAction() {
			super("Heal to Max");
			putValue(Action.SHORT_DESCRIPTION, "Heal target minis to full");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Tumbler is disabled while healing to max
			boolean tumblerRelevant = !((JCheckBox) e.getSource()).isSelected();
			// Heal-to-full ignores the amount and always sets HP to the maximum, so both controls
			// are disabled while it is checked.
			tumbler.setEnabled(tumblerRelevant);
			allowBonusHp.setEnabled(tumblerRelevant);
		}
	}

	/**
	 * With no acting creature the DM itself is shown as the healer; the targets always come from
	 * plays.
	 */
	public void assignMini(AbstractCreatureInPlay self) {
		ActorReference spSelfRef;
		if (null == self)
			spSelfRef = this.dm;
		else
			spSelfRef = new CreatureReference(self, this.dm);

		ActorReference spTargets = CardRow_Actor.buildReference(this.dm, this.plays);

		this.rowVsRow.assignActors(spSelfRef, spTargets, "Heals");
	}

	public int resolveTumbler() {
		try {
			return Integer.parseInt(this.tumbler.getText());
		} catch (NumberFormatException e) {
			return this.fallback;
		}
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[]{accessOK()};
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// Only one path runs; the amount and bonus-HP options are ignored when healing to full.
		if (!this.healToFull.isSelected()) {
			healCreatures();
		} else {
			healToMaximum();
		}

		this.dm.broadcastGame();
	}

	private void healCreatures() {
		// A negative amount reverses the effect: -5 makes each creature hurt(5), and the bonus-HP
		// checkbox is not consulted.
		int magnitude = resolveTumbler();

		// Heal each creature in play; a negative amount hurts instead
		Iterator<AbstractCreatureInPlay> iter = this.plays.iterator();
		while (iter.hasNext()) {
			AbstractCreatureInPlay play = iter.next();

			if (magnitude >= 0) {
				CreatureTemplate ct = play.getTemplate();

				ct.heal(magnitude, this.allowBonusHp.isSelected());

				// The sound plays once, after the last creature, so an empty list plays nothing.
				if (!iter.hasNext())
					this.dm.playSoundOnGMandPCs((byte) 62);
			} else {
				CreatureTemplate ct = play.getTemplate();

				int hurt = -magnitude;
				ct.hurt(hurt);

				if (!iter.hasNext())
					this.dm.playSoundOnGMandPCs((byte) 61);
			}

			// The game is notified after each creature rather than once at the end.
			this.dm.accessGameNative().notifyPopulationChanged();
		}

		logHeal(magnitude);
	}

	private void healToMaximum() {
		for (AbstractCreatureInPlay play : this.plays) {
			CreatureTemplate ct = play.getTemplate();

			// HP is set to exactly the maximum, so any bonus HP above it is removed.
			ct.setHP(ct.getHPMax());

			this.dm.accessGameNative().notifyPopulationChanged();
		}

		ArrayList tokens = new ArrayList();

		tokens.add(GameLogTokenFactory.buildJudge(this.dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" heals "));
		Iterator<AbstractCreatureInPlay> i = this.plays.iterator();
		while (i.hasNext()) {
			final AbstractCreatureInPlay play = i.next();

			tokens.add(GameLogTokenFactory.buildCtr(play));

			if (i.hasNext())
				tokens.add(GameLogTokenFactory.buildComma());
		}
		tokens.add(GameLogTokenFactory.buildText(" to maximum."));

		this.dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));

		// Unlike healCreatures, this sound plays even when the list is empty.
		this.dm.playSoundOnGMandPCs((byte) 62);
	}

	private void logHeal(int magnitude) {
		ArrayList tokens = new ArrayList();

		tokens.add(GameLogTokenFactory.buildJudge(this.dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" heals "));
		Iterator<AbstractCreatureInPlay> i = this.plays.iterator();
		while (i.hasNext()) {
			final AbstractCreatureInPlay play = i.next();

			tokens.add(GameLogTokenFactory.buildCtr(play));

			if (i.hasNext())
				tokens.add(GameLogTokenFactory.buildComma());
		}
		tokens.add(GameLogTokenFactory.buildText(" for "));
		// Both the colour and the map animation receive -magnitude, the same sign the hurt card
		// uses for damage: a heal of 7 is logged as "7" and animated as a delta of -7.
		tokens.add(GameLogTokenFactory.buildText(Integer.toString(magnitude), GameLogColors.resolveHPDelta(-magnitude)));
		tokens.add(GameLogTokenFactory.buildText(" HP."));

		this.dm.addToGameLog(new GameLogEntry(tokens, "Game Events"));

		for (AbstractCreatureInPlay play : this.plays)
			MapAnimationFactory.playHPDelta(this.dm, play.getUIN(), -magnitude);
	}
}
