/*
 * Walks the user through choosing a target for each declared attack, in array order. attackIndex
 * marks the attack awaiting a target; each left release on a cell builds a creature or cell
 * target, after a confirmation for the attacker itself or empty ground, and applyTarget hands it
 * to the app and advances. Once the last attack has a target, finished is set and the instrument
 * cancels itself. Mouse movement updates hoverPoint, which drives both the vector drawn from the
 * attacker and the distance shown in the drop bar.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_Cell;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class MapInstrument_TargetAttack extends MapInstrument_Default {
	private final AbstractApp app;
	private final DeclaredCreatureAttack[] attacks;
	/**
	 * Index of the attack awaiting a target; it equals attacks.length once every attack has been
	 * assigned.
	 */
	private int attackIndex;
	private Point hoverPoint;
	/**
	 * Set after the last attack so draw stops calling currentAttack, whose index is then past the
	 * end.
	 */
	private boolean finished;
	private MapInstrumentDropBar_Message messageBar;

	public MapInstrument_TargetAttack(AbstractApp app, DeclaredCreatureAttack[] attacks) {
		super(app.accessMapConsoleView().accessGenericMapView());
		this.app = app;
		this.attackIndex = 0;
		this.attacks = attacks;
		hoverPoint = null;
		finished = false;
	}

	@Override
	public String getName() {
		return "Target Attack";
	}

	private DeclaredCreatureAttack currentAttack() {
		return attacks[attackIndex];
	}

	@Override
	public void updateDropBar() {
		// After the last attack there is no current attack to describe.
		if (attackIndex >= attacks.length)
			return;

		StringBuffer message = new StringBuffer(currentAttack().formatToHit(app));
		message.append(" ");
		message.append(currentAttack().formatName());
		if (hoverPoint != null) {
			AbstractCreatureInPlay attacker = currentAttack().getAttacker();
			// Distance is measured from the attacker's coordinate closest to the hovered cell, not
			// from a fixed origin.
			Point closest = accessMapView().getCreatureCoordClosestToLocation(attacker, hoverPoint);
			String distance = accessMapView().accessApp().formatUnits(
					MapObjectMovementModel.resolveDistance(closest, hoverPoint, app.accessCountDiagonalAsExtra()));
			message.append(" | distance ").append(distance);
		} else {
			// hoverPoint is null whenever the cursor resolved to no cell.
			message.append(" | out of bounds");
		}
		messageBar.assignMessage(message.toString());
	}

	@Override
	protected void leftPressedLogic(MouseEvent e) {
		//Do nothing
	}

	@Override
	protected void leftReleasedLogic(MouseEvent e) {
		GenericMapView view = accessMapView();
		Point targetCoord = resolveLocation_Cell(e, false);
		// Releases that resolve to no cell are ignored, and the same attack stays current.
		if (targetCoord == null)
			return;

		Target_Abstract target;
		AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) view.accessMap().getCreature(targetCoord);
		if (creatureInPlay != null) {
			// Declining either confirmation returns before applyTarget, so the attack is not
			// advanced and can be targeted again.
			if (creatureInPlay.matches(currentAttack().getAttacker())) {
				if (!D20LF.Dlg.showConfirmation(view, "Attack self?"))
					return;
			}
			target = new Target_CreatureInPlay(creatureInPlay.getUIN(), app.accessGame());
		} else {
			if (!D20LF.Dlg.showConfirmation(view, "Attack the ground?"))
				return;

			// A ground target records the cell coordinates together with the map's name.
			target = new Target_Cell(targetCoord.x, targetCoord.y, view.accessMap().getName());
		}
		applyTarget(target);
	}

	private void applyTarget(Target_Abstract targetOfAttack) {
		DeclaredCreatureAttack currentAttack = currentAttack();
		currentAttack.setTarget(targetOfAttack);
		app.recognizeAttack(currentAttack);
		// Pre-increment before the check: with 2 attacks, the first target gives index 1 < 2 and
		// refreshes the bar for the second; the second gives 2 >= 2 and finishes.
		if (++attackIndex >= attacks.length) {
			this.finished = true;
			cancelCurrentInstrument();
		} else {
			updateDropBar();
		}
	}

	private void updateHover(MouseEvent e) {
		this.hoverPoint = resolveLocation_Cell(e, false);
		accessMapView().refresh();
	}

	@Override
	protected void mouseMovedLogic(MouseEvent e) {
		updateHover(e);
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent e) {
		updateHover(e);
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView view) {
		if (this.hoverPoint != null && !this.finished) {
			Point c = view.getCreatureCoordClosestToLocation(currentAttack().getAttacker(), hoverPoint);
			D20ImageEffects.drawTargetVector(g2, view, c, this.hoverPoint);
		}
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		this.messageBar = new MapInstrumentDropBar_Message(this, true);
		// No text is assigned here; updateDropBar fills the message from the current attack.
		return messageBar;
	}
}
