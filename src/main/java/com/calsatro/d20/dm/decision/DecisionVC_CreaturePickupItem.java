/*
 * Asks the DM to approve a creature in play picking up an item, showing actor, verb and target
 * above a Consume checkbox. The checkbox is created only when the body is built, and commit reads
 * it, so buildContent_Body must run before commit. Commit passes the creature, the item and the
 * checkbox state to the DM's takeItem, and cleanup then clears the DM and item.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.target.Target_ItemInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DecisionVC_CreaturePickupItem extends DecisionVC {
	private DM dm;
	private final CreatureInPlay creature;
	private ItemInPlay item;
	private JCheckBox consumeCheckBox;

	public DecisionVC_CreaturePickupItem(DM dm, CreatureInPlay creature, ItemInPlay item) {
		super("Pickup Item");
		this.dm = dm;
		this.creature = creature;
		this.item = item;
	}

	@Override
	protected JComponent buildContent_Body() {
		ActorToTargetView actorToTargetView = new ActorToTargetView(this.dm, new D20Actor_AbstractCreatureInPlay(this.creature), "picks up", new Target_ItemInPlay(this.item));
		this.consumeCheckBox = D20LF.Bttn.check("Consume");
		// The tooltip saying consumed items are destroyed is attached only when the DM has
		// tooltips turned on.
		if (this.dm.showTooltips())
			this.consumeCheckBox.setToolTipText("A consumed item will be destroyed by this creature");

		JPanel body = PanelFactory.newClearPanel(new BorderLayout(0, 0));
		body.setBorder(D20LF.Brdr.padded(4));
		body.add(actorToTargetView, BorderLayout.NORTH);
		body.add(PanelFactory.newFloatingPanelH(this.consumeCheckBox), BorderLayout.SOUTH);

		return body;
	}

	@Override
	public void commit() {
		// A ticked box is passed to takeItem as consume set to true.
		final boolean consume = this.consumeCheckBox.isSelected();

		this.dm.takeItem(this.creature, this.item, consume);
	}

	@Override
	public void cleanup() {
		this.dm = null;
		this.item = null;
	}
}
