/*
 * Builds the DM's card for resolving damage from an attack that has already hit. The constructor
 * rolls each damage entry of the attack once and shows one row per entry below the
 * attacker-versus-target row. When OK is pressed, commit applies each enabled entry's final amount
 * to a creature-in-play target as hurt or heal. It then writes one log sentence made from
 * buildAttackHeader plus one fragment per entry from appendDamageTokens. For player-marked attacks
 * when players are trusted, onPostBuildContent presses OK automatically after a delay.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.PagedRowsArea;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ResolveDamageCard extends ActionCard {
	public ResolveDamageCard(DM dm, ResolvedCreatureAttack attack) {
		this.dm = dm;
		
		this.attackRow = new CardRow_RowVsRow(dm);
		
		this.rowsArea = new PagedRowsArea(ROWS_PER_PAGE);
		
		this.damages = new ArrayList<CreatureAttackDamage>();
		
		this.resolvedAttack = attack;
		ResolveAttackCard.assignAttackActors(dm, resolvedAttack.getAttack(), this.attackRow);

		this.damages.clear();
		// Damage entries come from the declared attack, and each is rolled here once, so the
		// amounts shown stay fixed until commit applies them.
		this.damages.addAll(attack.getAttack().resolveDamages(dm));
		
		for (CreatureAttackDamage cad : this.damages)
			cad.rollRawDamage(attack);
		
		Target_Abstract target = resolvedAttack.getAttack().getTarget();
		// Damage reduction is only looked up when the target is a creature in play; for any other
		// target the rows get a null DR.
		CreatureDamageReduction dr = target instanceof Target_CreatureInPlay ? ((Target_CreatureInPlay)target).getTemplate().getDR() : null;
		ArrayList<JComponent> rowsList = new ArrayList<JComponent>(this.damages.size());
		for (CreatureAttackDamage cad : this.damages) {
			CardRow_AttackDamage row = new CardRow_AttackDamage(dm);
			row.assignDamage(cad, dr);
			rowsList.add(row);
		}
		this.rowsArea.assignRows(rowsList);
	}
	
	@Override
	protected void onPostBuildContent() {
		if(this.resolvedAttack.getAttack().isMarkedPlayer()){
			if(this.dm.accessPreferences().arePlayersTrusted()){
				// Automatically resolve a trusted player's damage after the configured delay
				SafeRunnable sr = new SafeRunnable("ResolveDamage") {
					@Override
					protected void safeRun() {
						// Skips the automatic click if the card has become obsolete before the
						// timer fires.
						if(isObsolete()){
							return;
						}

						accessOK().doClick();
					}
				};
				
				// The delay preference is multiplied by 1000 before it reaches the timer, so a
				// setting of 3 becomes 3000.
				new TimerWithCancelLogic(super.accessView().blocker(),"Resolving Damage", sr, this.dm.accessPreferences().peekTrustedPlayerDelay() * 1000);
			}
		}
	}
	
	private static final int ROWS_PER_PAGE = 5;
	private final DM dm;
	private final CardRow_RowVsRow attackRow;
	private final PagedRowsArea rowsArea;
	private final ArrayList<CreatureAttackDamage> damages;
	private final ResolvedCreatureAttack resolvedAttack;

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { super.accessOK() };
	}

	@Override
	protected JComponent buildCenter() {
		JPanel p = LAF.Area.clear();
		p.add(this.attackRow, BorderLayout.NORTH);
		p.add(this.rowsArea, BorderLayout.CENTER);
		return p;
	}

	@Override
	protected void commit() throws UserVisibleException {
		ArrayList<GameLogEntryToken> tokens = buildAttackHeader();

		boolean isFirst = true;
		
		Target_Abstract target = this.resolvedAttack.getAttack().getTarget();
		int totalHPDelta = 0;
		// Apply & Log the Damage
		for (CreatureAttackDamage cad : this.damages) {
			
			// A disabled entry counts as 0, which still takes the damage branch and logs "0
			// damage". totalHPDelta sums signed amounts, so an entry of 7 and one of -2 give 5.
			int hpDelta = cad.isEnabled() ?  cad.accessFinalDamage() : 0;
			totalHPDelta += hpDelta;
			
			// Entries after the first are joined with " plus ", giving for example "7 damage (...)
			// plus 2 healing (...)".
			if (!isFirst)
				tokens.add(GameLogTokenFactory.buildText(" plus "));
			appendDamageTokens(tokens, cad, target, hpDelta);
			isFirst = false;
		}
		
		// HP was already changed per entry inside appendDamageTokens; the animation shows only the
		// net total.
		if ( target instanceof Target_CreatureInPlay ) {
			Target_CreatureInPlay targetInPlay = (Target_CreatureInPlay) target;
			this.dm.accessGameNative().notifyPopulationChanged();
			// Call HP Popup animation
			MapAnimationFactory.playHPDelta(this.dm, targetInPlay.getUIN(), totalHPDelta);
		}
		
		tokens.add(GameLogTokenFactory.buildText("."));

		// The finished sentence reads like "<attacker> vs. <defense> rolls <d20>; hits <target>
		// with <attack> for 7 damage (...)."
		this.dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));

		// This runs after every entry has changed the target's HP, so the condition it explains is
		// the state after damage.
		if (target instanceof Target_CreatureInPlay)
			this.dm.explainCreatureCondition(((Target_CreatureInPlay)target).accessTarget());
		
		this.dm.broadcastGame();
	}

	/**
	 * A zero or positive hpDelta hurts the target and logs damage. A negative one heals by its
	 * absolute value and logs healing. Each branch plays its own sound id on the GM and the PCs.
	 */
	private void appendDamageTokens(ArrayList<GameLogEntryToken> tokens, CreatureAttackDamage cad, Target_Abstract target, int hpDelta) {
		GameLogColors cdtc = GameLogColors.resolveHPDelta(hpDelta);
		if (hpDelta >= 0) {
			if (target instanceof Target_CreatureInPlay)
				((Target_CreatureInPlay) target).accessTarget().getTemplate().hurt(hpDelta);
			tokens.add(GameLogTokenFactory.buildText(Integer.toString(hpDelta), cdtc));
			tokens.add(GameLogTokenFactory.buildText(" damage"));
			tokens.add(GameLogTokenFactory.buildTextSmall(" (" + cad.formatDescription() + ")"));
			this.dm.playSoundOnGMandPCs((byte) 61);
		} else {
			if (target instanceof Target_CreatureInPlay)
				((Target_CreatureInPlay) target).accessTarget().getTemplate().heal(-hpDelta, false);
			tokens.add(GameLogTokenFactory.buildText(Integer.toString(-hpDelta), cdtc));
			tokens.add(GameLogTokenFactory.buildText(" healing"));
			tokens.add(GameLogTokenFactory.buildTextSmall(" (" + cad.formatDescription() + ")"));
			this.dm.playSoundOnGMandPCs((byte) 62);
		}
	}

	private ArrayList<GameLogEntryToken> buildAttackHeader() {
		DeclaredCreatureAttack dca = this.resolvedAttack.getAttack();

		AbstractCreatureInPlay actor = dca.getAttacker();

		ArrayList<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();

		tokens.add(GameLogTokenFactory.buildCtr(dca.getAttacker()));

		tokens.add(GameLogTokenFactory.buildText(" vs. " + dca.resolveDefense(this.dm)));

		tokens.add(GameLogTokenFactory.buildText(" rolls "));
		// Roll values are shown when the attack is player-marked or the DM's setting shows rolls;
		// otherwise d20 gets showRoll false.
		boolean showRoll = this.resolvedAttack.getAttack().isMarkedPlayer() || this.dm.showRolls();
		tokens.add(GameLogTokenFactory.DiceRolls.d20(this.resolvedAttack.getHitRoll(), actor, showRoll));

		// A crit logs both d20 rolls and "; CRITS". A threat that did not crit still logs the
		// second roll but ends with "; hits". A plain hit logs only the first roll.
		if (this.resolvedAttack.isCrit()) {
			tokens.add(GameLogTokenFactory.buildText(" "));
			tokens.add(GameLogTokenFactory.DiceRolls.d20(this.resolvedAttack.getCritRoll(), actor, showRoll));
			tokens.add(GameLogTokenFactory.buildText("; CRITS "));
		} else {
			if (this.resolvedAttack.isThreat()) {
				tokens.add(GameLogTokenFactory.buildText(" "));
				tokens.add(GameLogTokenFactory.DiceRolls.d20(this.resolvedAttack.getCritRoll(), actor, showRoll));
			}
			tokens.add(GameLogTokenFactory.buildText("; hits "));
		}

		// Use the target previously assigned to the attack
		Target_Abstract target = dca.getTarget();
			// A creature target becomes a creature token; any other target is logged by its
			// declared name.
			if (target instanceof Target_CreatureInPlay)
				tokens.add(GameLogTokenFactory.buildCtr(((Target_CreatureInPlay)target).accessTarget()));
			else
				tokens.add(GameLogTokenFactory.buildText(target.declareName()));

		tokens.add(GameLogTokenFactory.buildText(" with "));
		tokens.add(GameLogTokenFactory.buildText(dca.formatName()));

		tokens.add(GameLogTokenFactory.buildText(" for "));
		return tokens;
	}

	@Override
	public String defineTitle() {
		return "Resolve Damage";
	}
}
