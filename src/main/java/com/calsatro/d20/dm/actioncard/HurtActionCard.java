/*
 * Builds a DM card that deals one typed amount of damage to a fixed list of creatures in play.
 * assignMini sets the actor row, and the tumbler's action presses OK. commit hurts each creature,
 * or heals it when the amount is negative, notifies the game after each creature and broadcasts
 * the game. It then logs the result, explains each creature's condition and plays an HP animation
 * for each one.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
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
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class HurtActionCard extends ActionCard {
	private final DM dm;

	private final CardRow_RowVsRow rowVsRow;
	private final CardRow_Tumbler tumbler;

	private final ArrayList<AbstractCreatureInPlay> plays;

	public HurtActionCard(DM dm, ArrayList<AbstractCreatureInPlay> plays) {
		this.dm = dm;
		this.plays = plays;

		this.rowVsRow = new CardRow_RowVsRow(this.dm);
		this.tumbler = new CardRow_Tumbler("Damage", null, new D20LF.ButtonPresserAction(accessOK()));
	}

	@Override
	public String defineTitle() {
		return "Hurt";
	}

	@Override
	protected JComponent declareComponentToRequestFocus() {
		return this.tumbler.accessTumbler();
	}

	@Override
	protected JComponent buildCenter() {
		JPanel jPanel = LAF.Area.clear();
		jPanel.add(this.rowVsRow, BorderLayout.NORTH);
		jPanel.add(PanelFactory.newFloatingPanelV(this.tumbler), BorderLayout.CENTER);

		return jPanel;
	}

	/**
	 * A null self shows the DM as the one doing the hurting.
	 */
	public void assignMini(AbstractCreatureInPlay self) {
		ActorReference spSelfRef;
		if (null == self)
			spSelfRef = this.dm;
		else
			spSelfRef = new CreatureReference(self, this.dm);

		ActorReference spTargets = CardRow_Actor.buildReference(this.dm, this.plays);

		this.rowVsRow.assignActors(spSelfRef, spTargets, "Hurts");
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[]{accessOK()};
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// The amount may be negative; it is resolved before any creature is touched.
		int magnitude = this.tumbler.resolveTumbler(1);

		// Damage each creature in play; a negative amount heals instead
		Iterator<AbstractCreatureInPlay> iter = this.plays.iterator();
		while (iter.hasNext()) {
			AbstractCreatureInPlay play = iter.next();

			if (magnitude >= 0) {
				CreatureTemplate ct = play.getTemplate();

				// Positive damage reaches each creature's template unchanged; any reduction is up
				// to hurt itself.
				ct.hurt(magnitude);

				if (!iter.hasNext())
					this.dm.playSoundOnGMandPCs((byte) 61);
			} else {
				CreatureTemplate ct = play.getTemplate();

				int hurt = -magnitude;
				// A negative amount heals by its absolute value and never grants bonus HP: -4
				// becomes heal(4, false).
				ct.heal(hurt, false);

				if (!iter.hasNext())
					this.dm.playSoundOnGMandPCs((byte) 62);
			}

			this.dm.accessGameNative().notifyPopulationChanged();
		}

		// The game is broadcast before the log entry and the animations, so the log and map
		// effects follow the state change.
		this.dm.broadcastGame();

		logHurt(magnitude);
	}

	private void logHurt(int magnitude) {
		ArrayList tokens = new ArrayList();

		tokens.add(GameLogTokenFactory.buildJudge(this.dm.accessUsername()));
		tokens.add(GameLogTokenFactory.buildText(" hurts "));
		Iterator<AbstractCreatureInPlay> i = this.plays.iterator();
		while (i.hasNext()) {
			final AbstractCreatureInPlay play = i.next();

			tokens.add(GameLogTokenFactory.buildCtr(play));

			if (i.hasNext())
				tokens.add(GameLogTokenFactory.buildComma());
		}
		tokens.add(GameLogTokenFactory.buildText(" for "));
		// Here the signed magnitude is passed as is: damage 6 gives a delta of +6, and healing -4
		// gives -4.
		tokens.add(GameLogTokenFactory.buildText(Integer.toString(magnitude), GameLogColors.resolveHPDelta(magnitude)));
		tokens.add(GameLogTokenFactory.buildText(" damage."));

		this.dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));

		for (AbstractCreatureInPlay play : this.plays) {
			// Each target's condition is explained right after the log entry, before its HP
			// animation.
			this.dm.explainCreatureCondition(play);

			MapAnimationFactory.playHPDelta(this.dm, play.getUIN(), magnitude);
		}
	}
}
