/*
 * Shows a card on which the DM resolves one declared attack. It rolls two d20s (the attack roll
 * and the confirmation roll), shows each with the to-hit modifier and the total, and shows the
 * target's chosen defense value, with Miss, Hit, Threat and Crit buttons below. Survey works out
 * hit, threat and crit from the current rolls, the to-hit and the selected defense. refreshRows
 * passes that result to both dice rows, and it runs again whenever a roll is overridden or the
 * defense is changed. A button press either opens a ResolveDamageCard or logs a miss, and then
 * discards this card.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_AttackOptions;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ResolveAttackCard
extends ActionCard {
	private static final int
		LABEL_SIZE = 32;
	
	private final DM dm;
	
	private final CardRow_RowVsRow
		rowVsRow;
	private final CardRow_AttackDice
		rollOneRow,
		rollTwoRow;
	private final CardRow_VsDefense
		vsDefenseRow;
	private final CardRow_AttackOptions
		optionsRow;
	
	private final DeclaredCreatureAttack
		attack;
	
	private int
		rollOne,
		rollTwo;
	
	private static final String
		ATTACK_ROLL_HEADER = "ATTACK ROLL",
		CONFIRMATION_HEADER = "CONFIRMATION";
	
	/**
	 * Order matters here: vsDefenseRow must get its target before refreshRows, because Survey
	 * reads currentDefenseValue from the defense arrays that assignTarget fills. Both d20s are
	 * rolled once, up front; after that they change only through a manual override.
	 */
	public ResolveAttackCard(DM dm, DeclaredCreatureAttack declaredAttack) {
		this.dm = dm;
		
		this.rowVsRow = new CardRow_RowVsRow(this.dm);
		this.rollOneRow = new CardRow_AttackDice(new RollOneListener());
		this.rollTwoRow = new CardRow_AttackDice(new RollTwoListener());
		this.vsDefenseRow = new CardRow_VsDefense();
		this.optionsRow = new CardRow_AttackOptions();
		
		this.attack = declaredAttack;
		
		this.rollOne = Dice.d20();
		this.rollTwo = Dice.d20();
		
		assignAttackActors(this.dm, this.attack, this.rowVsRow);
		this.vsDefenseRow.assignTarget(this.attack);
		this.optionsRow.assignModel(this.dm, this.attack.getOptions());
		
		// If this ran before assignTarget, defenseValues would still be null when Survey reads it.
		refreshRows();
		
		this.dm.triggerHint("attack_roll_override");
	}
	
	/**
	 * Runs only for player-marked attacks when the preferences trust players. The delay is stored
	 * in seconds and converted to milliseconds. When the timer fires it builds a fresh Survey, so
	 * any overrides made during the delay count. It then clicks the button for the strongest
	 * outcome, testing crit first because crit implies threat and threat implies hit. The
	 * isObsolete check skips the click if the card has already been resolved.
	 */
	@Override
	protected void onPostBuildContent() {
		if (this.attack.isMarkedPlayer()
			&& this.dm.accessPreferences().arePlayersTrusted()) {
			
			new TimerWithCancelLogic(accessView().blocker(), "Resolving Attack", new SafeRunnable("ResolveAttqck") {
				@Override
				protected void safeRun() {
					if (ResolveAttackCard.this.isObsolete())
						return;
					
					Survey survey = new Survey();
					if (survey.crit)
						critButton.doClick();
					else if (survey.threat)
						threatButton.doClick();
					else if (survey.hit)
						hitButton.doClick();
					else
						missButton.doClick();
				}
			}, this.dm.accessPreferences().peekTrustedPlayerDelay() * 1000);
		}
	}
	
	private static JLabel newValueLabel() {
		return D20LF.L.labelCommon("", LABEL_SIZE);
	}

	/**
	 * Public and static so other cards can fill a vs-row the same way. A target that is not a
	 * creature in play is shown as the amorphous actor "the ground".
	 */
	public static void assignAttackActors(DM dm, DeclaredCreatureAttack attack, CardRow_RowVsRow row) {
		Target_Abstract target = attack.getTarget();
		row.assignActors(
				new CreatureReference(attack.getAttacker(), dm),
				target instanceof Target_CreatureInPlay ?
					new CreatureReference(((Target_CreatureInPlay)attack.getTarget()).accessTarget(),
							dm)
				: new CardRow_Actor.Amorphous("the ground"),
				attack.formatName()
		);
	}

	/**
	 * Picks the outline for the attack-roll row. A natural 1 gets gray, and a threat that fails to
	 * confirm gets red; every other case gets no outline. Example: roll one is 19, to-hit is 5,
	 * defense is 20 and the crit minimum is 19, so hit and threat are true. Roll two is 10, and 15
	 * < 20, so there is no crit and the row gets a red outline. The second row is coloured by crit
	 * rather than hit.
	 */
	private void refreshRows() {
		Survey survey = new Survey();
		
		Color color = null;
		if(survey.natOne) color = Color.GRAY;
		else if(survey.threat && !survey.crit) color = Color.RED;
		
		this.rollOneRow.showRoll(this.rollOne, survey.toHit, survey.hit, color, true);
		this.rollTwoRow.showRoll(this.rollTwo, survey.toHit, survey.crit, null, false);
	}
	
	private static JLabel headerLabel(String text) {
		JLabel label = D20LF.L.labelCommon(text, 14);
		label.setForeground(Color.GRAY);
		return label;
	}

	/**
	 * Stacks the attack-roll header and row, the confirmation header and row, and the defense row
	 * in the middle. The actor row sits above them and the options row below.
	 */
	@Override
	protected JComponent buildCenter() {
		JComponent middle = LAF.Area.Floating.vertical();
		
		middle.add(headerLabel(ATTACK_ROLL_HEADER));
		middle.add(this.rollOneRow);
		middle.add(headerLabel(CONFIRMATION_HEADER));
		middle.add(this.rollTwoRow);
		middle.add(this.vsDefenseRow);
		
		JPanel center = LAF.Area.clear();
		center.add(this.rowVsRow, BorderLayout.NORTH);
		center.add(middle, BorderLayout.CENTER);
		center.add(this.optionsRow, BorderLayout.SOUTH);
		
		return center;
	}
	
	/**
	 * The card is resolved only through its four command buttons, so the generic commit path is
	 * rejected.
	 */
	@Override
	protected void commit() {
		throw new UnsupportedOperationException("this card doesn't commit in this way");
	}

	@Override
	public String defineTitle() {
		return "Resolve Attack";
	}

	/**
	 * The actions and icons arrays are parallel and must stay in the same order. Icon names are
	 * built as "attack" plus the suffix, so index 0 gives "attackMiss". The buttons are kept in
	 * fields so the trusted-player timer can call doClick on them.
	 */
	@Override
	protected JComponent[] buildCommands() {
		Action[] actions = {
				new MissAction(),
				new HitAction(),
				new ThreatAction(),
				new CritAction()
		};
		
		String[] icons = {
				"Miss",
				"Hit",
				"Threat",
				"Crit"
		};
		
		JButton[] buttons = new JButton[actions.length];
		
		for(int indx = buttons.length; indx-- > 0; )
			buttons[indx] = LAF.Button.png("attack"+icons[indx], actions[indx]);
		
		this.missButton = buttons[0]; 
		this.hitButton = buttons[1]; 
		this.threatButton = buttons[2]; 
		this.critButton = buttons[3]; 
		
		return buttons;
	}
	
	/**
	 * These stay null until buildCommands runs, and onPostBuildContent depends on that having
	 * happened.
	 */
	private JButton missButton, hitButton, threatButton, critButton;
	
	private class MissAction extends ResolutionAction {
		private MissAction() {
			super("Miss");
			HTMLTooltip tip = new HTMLTooltip();
			tip.append("Press if attack roll is a ").bold("MISS").append('.');
			putValue(AbstractAction.SHORT_DESCRIPTION, tip.conclude());
		}

		/**
		 * A null result is how ResolutionAction tells a miss apart from the other outcomes.
		 */
		@Override
		protected ResolvedCreatureAttack resolution() {
			return null;
		}
	}
	
	public class HitAction extends ResolutionAction {
		public HitAction() {
			super("Hit");
			HTMLTooltip tip = new HTMLTooltip();
			tip.append("Press if attack roll is a normal ").bold("HIT").append('.');
			putValue(AbstractAction.SHORT_DESCRIPTION, tip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Passes both trailing flags as false. Crit sets the first flag and Threat sets the
			// second.
			return new ResolvedCreatureAttack(ResolveAttackCard.this.attack, ResolveAttackCard.this.rollOne, ResolveAttackCard.this.rollTwo, false, false);
		}
	}
	
	public class ThreatAction extends ResolutionAction {
		public ThreatAction() {
			super("Threat");
			HTMLTooltip tip = new HTMLTooltip();
			tip.append("Press if attack roll is a ").bold("THREAT").append(" but does not confirm a critical hit.");
			putValue(AbstractAction.SHORT_DESCRIPTION, tip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			return new ResolvedCreatureAttack(ResolveAttackCard.this.attack, ResolveAttackCard.this.rollOne, ResolveAttackCard.this.rollTwo, false, true);
		}
	}
	
	public class CritAction extends ResolutionAction {
		public CritAction() {
			super("Crit");
			HTMLTooltip tip = new HTMLTooltip();
			tip.append("Press if attack roll confirms a ").bold("CRITICAL").append(" hit");
			putValue(AbstractAction.SHORT_DESCRIPTION, tip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			return new ResolvedCreatureAttack(ResolveAttackCard.this.attack, ResolveAttackCard.this.rollOne, ResolveAttackCard.this.rollTwo, true, false);
		}
	}
	
	private abstract class ResolutionAction
	extends AbstractAction {
		private ResolutionAction(String name) {
			super(name);
		}
		
		/**
		 * Final, so subclasses only supply the outcome. For a non-miss it saves the options row's
		 * memory into the attack before building the damage card. It then plays the success
		 * animation and the sound that matches isCrit, and demands a ResolveDamageCard. For a miss
		 * it plays the miss sound and animation and writes a log entry. discardCard sits outside
		 * the try, so the card closes even when resolving throws; the exception is only logged.
		 */
		@Override
		public final void actionPerformed(ActionEvent e) {
			ResolvedCreatureAttack resolved = resolution();
			try {
				if(resolved != null) {
					ResolveAttackCard.this.attack.setOptions(ResolveAttackCard.this.optionsRow.accessView().buildMemory());
					MapAnimationFactory.playAttack(ResolveAttackCard.this.dm, ResolveAttackCard.this.attack, true);
					if(resolved.isCrit())
						ResolveAttackCard.this.dm.playSoundOnGMandPCs((byte)42);
					else
						ResolveAttackCard.this.dm.playSoundOnGMandPCs((byte)40);
					
					ResolveDamageCard card = new ResolveDamageCard(ResolveAttackCard.this.dm, resolved);
					ResolveAttackCard.this.dm.demandCard(card);
				}else{
					ResolveAttackCard.this.dm.playSoundOnGMandPCs((byte)0);
					MapAnimationFactory.playAttack(ResolveAttackCard.this.dm, ResolveAttackCard.this.attack, false);
					logMiss();
				}
			} catch(Exception ex) {
				LoggingManager.severe(ResolutionAction.class, "Failed to resolve attack", ex);
			}
			ResolveAttackCard.this.discardCard();
		}
		
		protected abstract ResolvedCreatureAttack resolution();
		
		/**
		 * Builds a log line of the form "<attacker> vs. <defense> rolls <d20>, misses <target>
		 * with <attack>." It logs only the natural attack roll, not the total. The die value is
		 * revealed when the attack is player-marked or the DM has roll display on.
		 */
		private void logMiss() {
			ArrayList tokens = new ArrayList<>();
			AbstractCreatureInPlay attacker = ResolveAttackCard.this.attack.getAttacker();
			
			tokens.add(GameLogTokenFactory.buildCtr(attacker));
			tokens.add(GameLogTokenFactory.buildText(" vs. " + ResolveAttackCard.this.attack.resolveDefense(ResolveAttackCard.this.dm)));
			tokens.add(GameLogTokenFactory.buildText(" rolls "));
			
			boolean showRoll = ResolveAttackCard.this.attack.isMarkedPlayer() || ResolveAttackCard.this.dm.showRolls();
			tokens.add(GameLogTokenFactory.DiceRolls.d20(ResolveAttackCard.this.rollOne, attacker, showRoll));
			tokens.add(GameLogTokenFactory.buildText(", misses "));
			
			Target_Abstract target = ResolveAttackCard.this.attack.getTarget();
			if(target instanceof Target_CreatureInPlay)
				tokens.add(GameLogTokenFactory.buildCtr(((Target_CreatureInPlay)target).accessTarget()));
			else
				tokens.add(GameLogTokenFactory.buildText(target.declareName()));
			
			tokens.add(GameLogTokenFactory.buildText(" with "));
			tokens.add(GameLogTokenFactory.buildText(ResolveAttackCard.this.attack.formatName() + ". "));
			
			ResolveAttackCard.this.dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));
		}
	}

	/**
	 * Lets each dice row write an overridden value back to its own roll field without knowing
	 * which roll it holds.
	 */
	private interface RollOverrideListener {
		void updateRoll(int newValue);
	}
	
	private class RollOneListener
	implements RollOverrideListener {
		/**
		 * Updating the field alone would leave the colours stale, so refreshRows re-runs the
		 * Survey.
		 */
		@Override
		public void updateRoll(int newValue) {
			ResolveAttackCard.this.rollOne = newValue;
		    ResolveAttackCard.this.refreshRows();
		}
	}
	
	private class RollTwoListener
	implements RollOverrideListener {
		@Override
		public void updateRoll(int newValue) {
			ResolveAttackCard.this.rollTwo = newValue;
		    ResolveAttackCard.this.refreshRows();
		}
	}
	
	/**
	 * One row shows a d20 result as six slots: 0 is the die, 1 the sign, 2 the absolute modifier,
	 * 3 "=", 4 the total, and 5 receives no text here. Clicking the die opens the override prompt.
	 */
	private static class CardRow_AttackDice
	extends JComponent {
		private final JLabel[] labels;
		private int roll, modifier;
		private Color highlightColor;
		
		private final Color
			MISS_COLOR = Color.GRAY;
		
		private final RollOverrideListener
			listener;
		
		private CardRow_AttackDice(RollOverrideListener listener) {
			this.listener = listener;
			
			this.labels = new JLabel[]{
					new D20RollLabel(),
					newValueLabel(),
					newValueLabel(),
					newValueLabel(),
					newValueLabel(),
					newValueLabel()
			};
			this.labels[3].setText("=");
			this.labels[0].setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.labels[0].addMouseListener(new Clicker());
			
			this.highlightColor = null;
			
			setLayout(new AbsoluteLayout());
			for(JLabel label : this.labels)
				add(label);
		}
		
		/**
		 * Example: roll 12 with modifier -3 shows "12", "-", "3", "=", "9". Slots 1 to 5 turn red
		 * on a hit and gray otherwise, while the die itself switches between the hit and miss dice
		 * icons.
		 */
		private void showRoll(int roll, int modifier, boolean hit, Color color, boolean allowEdit){
			this.roll = roll;
			this.modifier = modifier;
			this.highlightColor = color;
			
			this.labels[0].setText(Integer.toString(this.roll));
			((D20RollLabel)this.labels[0]).highlighted = hit;
			this.labels[1].setText(this.modifier >= 0 ? "+" : "-"); 
			this.labels[2].setText(Integer.toString(Math.abs(this.modifier)));
			this.labels[4].setText(Integer.toString(this.roll + this.modifier));
			
			for(int indx=1; indx<this.labels.length; indx++)
				this.labels[indx].setForeground(hit ? HIT_COLOR : this.MISS_COLOR);
			
			validate();
			repaint();
		}
		
		/**
		 * Centres slot i at width × (i+1)/6. On a 300-pixel row the die is centred at 50 and the
		 * total at 250. Each slot keeps its preferred width and fills the full height.
		 */
		@Override
		public void doLayout() {
			Dimension dim = getSize();
			
			for(int around = this.labels.length; around-->0; ) {
				JLabel label = this.labels[around];
				Dimension ps = label.getPreferredSize();
				label.setBounds((int)(dim.width * ((around + 1) / 6f)) - ps.width / 2, 0, ps.width , dim.height);
			}
		}
		
		private static final Color HIT_COLOR = Color.RED;
		
		/**
		 * Draws the outline only when a highlight colour is set. Example: with a height of 40, 40
		 * × 0.85 = 34, so the inset is 3 on each side; a corner arc equal to the height gives a
		 * pill shape.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			if(null == this.highlightColor) return;
			
			D20LF.AA(g);
			
			Dimension dim = getSize();
			g.setColor(this.highlightColor);
			int spacing = (dim.height - (int)(dim.height * 0.85)) / 2;
			g.drawRoundRect(spacing, spacing, dim.width - spacing * 2, dim.height - spacing * 2, dim.height, dim.height);
		}
		
		/**
		 * A single left click prompts with the current value. Only integers from 1 to 20 reach the
		 * listener. Non-numeric text and a cancelled prompt are silently ignored, leaving the roll
		 * unchanged.
		 */
		private class Clicker extends EliteMouseAdapter {
			@Override
			protected void leftClicked(MouseEvent e){
				if(e.getClickCount() != 1) return;
				
				JLabel label = (JLabel)e.getSource();
				
				try {
					int newValue = Integer.parseInt(D20LF.Dlg.showPromptForText(label, "Override Roll", label.getText(), 3));
					if(newValue >= 1 && newValue <= 20) CardRow_AttackDice.this.listener.updateRoll(newValue);
				} catch(@SuppressWarnings("unused") NumberFormatException | UserCancelledException ex) { /* ignore */ }
			}
		}
	}
	
	/**
	 * Paints the hit or miss dice icon centred in the label, then lets the superclass draw the
	 * number on top of it. The preferred size is fixed at 48 × 48.
	 */
	private static class D20RollLabel
	extends JLabel {
		private boolean highlighted;
		
		private D20RollLabel() {
			super("???", CENTER);
			setForeground(Color.WHITE);
			setFont(D20LF.F.common(32f));
			this.highlighted = false;
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(48, 48);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			Dimension dim = getSize();
			
			ImageIcon icon = this.highlighted ? LAF.Icons.HIT_DICE : LAF.Icons.MISS_DICE;
			int
				width = icon.getIconWidth(),
				height = icon.getIconHeight();
			g.drawImage(icon.getImage(), (dim.width - width) / 2, (dim.height - height) / 2, this);
			
			super.paintComponent(g);
		}
	}
	
	/**
	 * An inner class rather than a static one, because it reads dm and writes back to the card's
	 * attack. defenseIndex indexes both defenseNames and defenseValues, so the two arrays must
	 * stay the same length.
	 */
	private class CardRow_VsDefense
	extends JComponent {
		private final VsArea vsArea;
		private final JLabel valueLabel;
		private String[] defenseNames;
		private int[] defenseValues;
		private byte defenseIndex;
		
		private CardRow_VsDefense() {
			this.vsArea = new VsArea();
			this.valueLabel = newValueLabel();
			
			setLayout(new AbsoluteLayout());
			add(this.vsArea);
			add(this.valueLabel);
		}
		
		/**
		 * For a creature target, slots 0 to 2 hold the normal, flat and touch AC, each with the
		 * final effect modifiers applied. When more than three names exist, slots 3 to 5 come from
		 * defenseAdjustments. For any other target there is a single value of 10, with no
		 * pulldown. defenseIndex is never set on that path, so it keeps its default of 0 and
		 * currentDefenseValue returns 10.
		 */
		private void assignTarget(DeclaredCreatureAttack attack) {
			Target_Abstract target = attack.getTarget();
			
			if(target instanceof Target_CreatureInPlay) {
				this.defenseNames = AttackOptionsMemory.buildDefenseChoices(dm);
				Target_CreatureInPlay tgtCr = (Target_CreatureInPlay)target;
				
				this.defenseIndex = attack.getAttack().getDefense();
				this.vsArea.setLabelText(this.defenseNames[this.defenseIndex]);
				
				CreatureInPlay playCr = (CreatureInPlay)tgtCr.accessTarget();
				
				ArmorClassModifiers acMods = new ArmorClassModifiers(playCr.getTemplate(), EffectModifiers.getFinalACModifiers(playCr));
				
				this.defenseValues = new int[this.defenseNames.length];
				this.defenseValues[0] = acMods.resolveNormal_Modified();
				this.defenseValues[1] = acMods.resolveFlat_Modified();
				this.defenseValues[2] = acMods.resolveTouch_Modified();
				
				if(this.defenseNames.length > 3) //custom defenses present
					System.arraycopy(defenseAdjustments(playCr), 0, this.defenseValues, 3, 3);
				
				this.vsArea.setPulldownVisible(true);
			}else{
				this.defenseValues = new int[]{10};
				this.vsArea.setPulldownVisible(false);
				this.vsArea.setLabelText("the ground");
			}
			
			refreshValueText();
			
			repaint();
		}
		
		private void refreshValueText() {
			this.valueLabel.setText(Integer.toString(currentDefenseValue()));
		}

		/**
		 * Starts from the effect custom modifiers when the creature has effects, then adds the
		 * template's custom defenses slot by slot. Example: a custom defense of 12 plus an effect
		 * modifier of 2 gives 14.
		 */
		private int[] defenseAdjustments(CreatureInPlay playCr) {
			short[] custom = playCr.getTemplate().getCustomDefense();
			int[] result = new int[3];
			
			if(playCr.hasEffects()){
				EffectScoreModifier[] modifiers = EffectModifiers.getFinalACModifiers(playCr).getCustomModifier();
				for(int indx=0; indx<modifiers.length; indx++)
					result[indx] = modifiers[indx].getModifier();
			}
			
			for(int indx=0; indx<result.length; indx++) result[indx] += custom[indx];
			return result;
		}

		/**
		 * The west strut is as wide as the pulldown panel, which keeps the name centred.
		 * setPulldownVisible hides both together so the label stays centred when there is no
		 * pulldown.
		 */
		private class VsArea
		extends JComponent {
			private final JLabel nameLabel;
			private final Component strut;
			private final JComponent pulldownPanel;
			
			private VsArea() {
				this.nameLabel = D20LF.L.labelCommon("", SwingConstants.LEFT, LABEL_SIZE);
				this.pulldownPanel = PanelFactory.newFloatingPanelV(LAF.Button.pulldown(new PopupVsAction()));
				this.strut = Box.createHorizontalStrut(this.pulldownPanel.getPreferredSize().width);
				
				setLayout(new BorderLayout());
				add(this.nameLabel, BorderLayout.CENTER);
				add(this.pulldownPanel, BorderLayout.EAST);
				add(this.strut, BorderLayout.WEST);
			}
			
			private void setPulldownVisible(boolean visible) {
				this.pulldownPanel.setVisible(visible);
				this.strut.setVisible(visible);
			}
			
			private void setLabelText(String newText){this.nameLabel.setText(newText);}
			
			private class PopupVsAction
			extends AbstractAction {
				/**
				 * Builds one menu item per defense name and opens the popup just below the
				 * vertical centre of the name label.
				 */
				@Override
				public void actionPerformed(ActionEvent e) {
					JPopupMenu popup = D20LF.Mn.popup();
						
					for(byte index=0; index<CardRow_VsDefense.this.defenseNames.length; index++)
						popup.add(D20LF.Mn.menuItem(new ChangeVsAction(index)));
					popup.show(VsArea.this.nameLabel, 0, VsArea.this.nameLabel.getSize().height / 2 + VsArea.this.nameLabel.getPreferredSize().height / 2);
				}
				
				private class ChangeVsAction
				extends AbstractAction {
					private final byte index;
					
					private ChangeVsAction(byte index) {
						super(CardRow_VsDefense.this.defenseNames[index]);
						this.index = index;
					}
					
					/**
					 * Writes the choice back to the declared attack so the later resolution uses
					 * it. It then refreshes the value text and both dice rows, because hit, threat
					 * and crit depend on the selected defense.
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						CardRow_VsDefense.this.defenseIndex = this.index;
						ResolveAttackCard.this.attack.getAttack().setDefense(CardRow_VsDefense.this.defenseIndex);
						VsArea.this.setLabelText(CardRow_VsDefense.this.defenseNames[CardRow_VsDefense.this.defenseIndex]);
						CardRow_VsDefense.this.refreshValueText();
						ResolveAttackCard.this.refreshRows();
						
						CardRow_VsDefense.this.validate();
						VsArea.this.repaint();
					}
				}
			}
		}

		/**
		 * Centres vsArea in the left two thirds of the row, capped at that width, and centres the
		 * value at five sixths. Example: on a 600-pixel row with a 300-pixel vsArea, good9 is 400,
		 * so the inset is 50 and the value is centred at 500.
		 */
		@Override
		public void doLayout() {
			Dimension dim = getSize();
			
			int
				good9 = (int)(dim.width * (2f / 3f)),
				numberWidth = Math.min(this.vsArea.getPreferredSize().width, good9);
			
			int insideSpacing = (good9 - numberWidth) / 2;
			this.vsArea.setBounds(new Rectangle(insideSpacing, 0, numberWidth, dim.height));
			
			numberWidth = this.valueLabel.getPreferredSize().width;
			int good5  = (int)(dim.width * (5f / 6f));
			this.valueLabel.setBounds(good5 - numberWidth / 2, 0, numberWidth, dim.height);
		}
		
		private int currentDefenseValue() {
			return this.defenseValues[this.defenseIndex];
		}
	}
	
	/**
	 * A snapshot taken when it is built, so it must be rebuilt after any roll or defense change. A
	 * natural 1 always misses and a natural 20 always hits; otherwise roll plus to-hit must reach
	 * the defense. A threat needs a hit and roll one at or above the crit minimum. A crit needs a
	 * threat, and roll two must not be 1 and must reach the defense with the same to-hit; a 20 on
	 * roll two gets no automatic pass.
	 */
	private class Survey{
		private final int
			toHit,
			targetDefense;
		
		private final boolean
			natOne,
			hit,
			threat,
			crit;
		
		Survey(){
			this.toHit = ResolveAttackCard.this.attack.resolveToHit(ResolveAttackCard.this.dm);
				
			this.targetDefense = ResolveAttackCard.this.vsDefenseRow.currentDefenseValue();
			this.natOne = ResolveAttackCard.this.rollOne == 1;
			this.hit = ResolveAttackCard.this.rollOne == 20 || (!this.natOne && ((ResolveAttackCard.this.rollOne + this.toHit) >= this.targetDefense));
			this.threat = this.hit && ResolveAttackCard.this.rollOne >= ResolveAttackCard.this.attack.getAttack().getCritMinThreat();
			this.crit = ResolveAttackCard.this.rollTwo != 1 && 
						this.threat &&
						(ResolveAttackCard.this.rollTwo + this.toHit) >= this.targetDefense;
		}
	}
}
