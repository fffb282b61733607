/*
 * Shows a card that sets the owner of one or more creatures in play: no owner means the judge, a
 * username means that player, and the text "Publicly Owned" means everyone. buildCenter works out
 * the owner the creatures already share and lists radio buttons for the judge, each connected
 * player and public ownership. It clicks the one matching that owner so it starts selected. Each
 * radio's action records the choice in selectedOwner and ownerSelected. commit applies it to every
 * creature, sends discreet messages about gained or lost ownership, then broadcasts the game.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actor.D20Actor_Judge;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class AssignCreatureOwnerCard extends ActionCard {
	/**
	 * Marker returned by commonOwner when the creatures disagree; it matches no radio, so nothing
	 * is preselected.
	 */
	private static final String MULTIPLE_USERS = "Multiple Users";

	private final DM dm;

	private final List<AbstractCreatureInPlay> creatures;

	/**
	 * Set only by AssignOwnerAction; ownerSelected separates a chosen judge (null owner) from no
	 * choice at all.
	 */
	private String selectedOwner;
	private boolean ownerSelected = false;

	public AssignCreatureOwnerCard(DM dm, List<AbstractCreatureInPlay> creatures) {
		this.dm = dm;
		this.creatures = creatures;
	}

	/**
	 * Returns the shared owner, null for judge, or MULTIPLE_USERS when any owner differs from the
	 * first; e.g. [null, null] gives null, while [null, "bob"] and ["bob", null] both give
	 * MULTIPLE_USERS. The list must hold at least one creature, as next() on an empty iterator
	 * throws.
	 */
	private String commonOwner() {
		boolean multipleUsers = false;
		Iterator<AbstractCreatureInPlay> it = creatures.iterator();
		String commonOwner = it.next().getOwner();
		while (it.hasNext()) {
			String user = it.next().getOwner();
			if(commonOwner == null && user != null){
				multipleUsers = true;
				break;
			}
			if (null != commonOwner) {
				if (!commonOwner.equals(user)) {
					multipleUsers = true;
					break;
				}
			}
		}
		if (multipleUsers) {
			return MULTIPLE_USERS;
		} else
			return commonOwner;
	}

	/**
	 * Double-clicking an enabled radio with the left button confirms the card through clickOK; the
	 * click has already run the radio's action and selected it.
	 */
	private JRadioButton radioFor(Action action) {
		JRadioButton radio = LAF.Radio.common(action);
		radio.setFont(D20LF.F.common(22f));
		if (action.isEnabled())
			radio.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1)
						if (e.getClickCount() == 2) {
							clickOK();
						}
				}
			});

		return radio;
	}

	/**
	 * Display text for an owner value: null shows the judge name built from the DM's username,
	 * MULTIPLE_USERS shows itself, and anything else gets a "Player " prefix.
	 */
	private String ownerLabel(String username) {
		if (null == username)
			return D20Actor_Judge.formatJudgeName(dm.accessUsername());
		else if (MULTIPLE_USERS.equals(username))
			return MULTIPLE_USERS;
		else
			return "Player " + username;
	}

	protected JComponent buildCenter() {
		CardRow_Actor progenitor = new CardRow_Actor(dm);
		progenitor.assignActor(CardRow_Actor.buildReference(dm, creatures));

		String existingOwner = commonOwner();

		ButtonGroup group = new ButtonGroup();

		JComponent ownerAd = Box.createVerticalBox();
		String is = "is";
		// Verb agrees with the creature count for the sentence that follows the actor row.
		if (creatures.size() > 1)
			is = "are";
		ownerAd.add(LAF.Label.common(is + " currently owned by " + ownerLabel(existingOwner) + '.'));
		ownerAd.add(Box.createVerticalStrut(10));

		ownerAd.add(LAF.Label.common("Deny Player control:"));
		{
			String username = dm.accessUsername();
			String judge = D20Actor_Judge.formatJudgeName(username);
			JRadioButton judgeRadio = radioFor(new AssignOwnerAction(judge, null));
			group.add(judgeRadio);
			// doClick fires the action, so a preselected radio also sets ownerSelected and commit
			// succeeds without further input.
			if (null == existingOwner)
				judgeRadio.doClick();
			ownerAd.add(judgeRadio);
		}

		ownerAd.add(LAF.Label.common("or assign ownership to:"));

		List<String> players = dm.resolveAllPlayerUsernames();
		JComponent vPlayerAd = Box.createVerticalBox();
		// With no players a single disabled placeholder is shown; it is not in the button group
		// and gets no double-click listener.
		if (players.isEmpty()) {
			JRadioButton radio = radioFor(new NoPlayersAction());
			vPlayerAd.add(D20LF.F.goItalic(radio));
		} else
			for (String player : players) {
				JRadioButton playerRadio = radioFor(new AssignOwnerAction(ownerLabel(player), player));
				group.add(playerRadio);
				if (player.equals(existingOwner))
					playerRadio.doClick();
				vPlayerAd.add(playerRadio);
			}
		JScrollPane pPlayerAd = LAF.Area.sPane(PanelFactory.newHuggingPanelN(vPlayerAd), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pPlayerAd.setBorder(null);

		// This text is both the label and the stored owner value, and commit compares against the
		// same literal, so the two must stay equal.
		final String PUBLIC = "Publicly Owned";
		JRadioButton everyone = radioFor(new AssignOwnerAction(PUBLIC, PUBLIC));
		group.add(everyone);
		if (PUBLIC.equals(existingOwner))
			everyone.doClick();

		JComponent pActions = Box.createVerticalBox();
		pActions.add(Box.createVerticalStrut(10));
		pActions.add(LAF.Label.common("or be:"));
		pActions.add(everyone);
		pActions.add(Box.createVerticalStrut(6));

		JComponent pOwnership = LAF.Area.clear();
		pOwnership.setBorder(D20LF.Brdr.padded(4));
		pOwnership.add(ownerAd, BorderLayout.NORTH);
		pOwnership.add(pPlayerAd, BorderLayout.CENTER);
		pOwnership.add(pActions, BorderLayout.SOUTH);

		JPanel parent = LAF.Area.clear();
		parent.add(progenitor, BorderLayout.NORTH);
		parent.add(pOwnership, BorderLayout.CENTER);

		return parent;
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { accessOK() };
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// Stops OK with nothing selected, which happens when the creatures had mixed owners and no
		// radio was preselected.
		if (!ownerSelected)
			throw new UserVisibleException("Please select an owner and try again");

		for (AbstractCreatureInPlay creature : creatures) {
			String existingOwner = creature.getOwner();
			// A player is told of a gain only when the creature was judge-owned. A previous
			// player owner is told whenever the owner changes.
			if (null == existingOwner) {
				if ((null != selectedOwner) && !"Publicly Owned".equals(selectedOwner))
					dm.sendDiscreetMessage(selectedOwner, "You now own the Creature: " + creature.getName());
			} else if (!existingOwner.equals(selectedOwner) && !"Publicly Owned".equals(existingOwner))
				dm.sendDiscreetMessage(existingOwner, "You no longer own the Creature: " + creature.getName());

			// Set after the messages so getOwner above still read the previous owner; it is set
			// even when unchanged.
			creature.setOwner(selectedOwner);
		}

		// One broadcast after all creatures change, rather than one per creature.
		dm.broadcastGame();
	}

	@Override
	public String defineTitle() {
		return "Creature Owner";
	}

	/**
	 * Radio action pairing a visible label with the owner value to store; null stands for the
	 * judge.
	 */
	private class AssignOwnerAction extends AbstractAction {
		private final String owner;

		private AssignOwnerAction(String label, String owner) {
			super(label);

			// "ShortDescription" is the Action key for the tooltip, so the tooltip repeats the
			// label.
			putValue("ShortDescription", label);

			this.owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ownerSelected = true;
			selectedOwner = owner;
		}
	}

	/**
	 * Disabled placeholder whose action does nothing.
	 */
	private class NoPlayersAction extends AbstractAction {
		private NoPlayersAction() {
			super("No Players Connected");

			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}
}
