/*
 * Base for keyboard and menu commands that act on selected creatures. Construction may register
 * the trigger with the app, and spawnAction builds the menu action, marking it with an accelerator
 * if one is set. assignTarget must supply the selection source before trigger() can act. trigger()
 * checks the selection count against the min and max bounds (both 1 by default), keeps the
 * creatures the current user may command, and reports mismatches as system messages. It then
 * passes the remaining creatures to the subclass. Popups are placed at the centre of the map view
 * on screen.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.event.KeyTriggerAction;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.CustomJMenuItem;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class CreatureTrigger_Abstract extends AbstractKeyTrigger implements
		TargetsMultipleCreatures {

	public CreatureTrigger_Abstract(String name, char key, AbstractApp app) {
		this(name, key, app, false);
	}

	public CreatureTrigger_Abstract(String name, char key, AbstractApp app,
			boolean shift, boolean ctrl, boolean alt) {
		super(key, shift, ctrl, alt);
		initialize(name, app, true);
	}

	public CreatureTrigger_Abstract(String name, char key, AbstractApp app,
			boolean ctrl) {
		this(name, key, app, false, ctrl, false);
	}

	public CreatureTrigger_Abstract(String name, KeyStroke stroke, AbstractApp app) {
		super(stroke);
		initialize(name, app, true);
		// This must come after initialize, which clears the accelerator to null; in the other
		// order the stroke would be lost.
		this.accelerator = stroke;
	}

	public CreatureTrigger_Abstract(String name, int code, AbstractApp app) {
		super(code);
		// A code of -1 means no key binding, so nothing is registered.
		initialize(name, app, code != -1);
	}

	public CreatureTrigger_Abstract(String name, AbstractApp app) {
		this(name, -1, app);
	}

	private void initialize(String name, AbstractApp app, boolean register) {
		if (register) app.registerKeyTrigger(this);
		this.app = app;
		this.name = name;
		this.minTargets = 1;
		this.maxTargets = 1;
		// After this, only the KeyStroke constructor and overrideAccelerator can set an
		// accelerator.
		this.accelerator = null;
	}

	private KeyStroke accelerator;

	public final void overrideAccelerator(char key) {
		overrideAccelerator(KeyStroke.getKeyStroke(key));
	}

	public final void overrideAccelerator(KeyStroke stroke) {
		// On Mac the override is ignored, so the accelerator stays as the constructor left it,
		// either the stroke or null.
		if (!MacHandler.isMac()) this.accelerator = stroke;
	}

	private String name;

	public final KeyTriggerAction spawnAction() {
		// A code of -1 is the same unbound sentinel the constructor uses, so the flag is false for
		// triggers built without a key code.
		boolean accelerateOF = getCode() != -1;
		KeyTriggerAction kta = new KeyTriggerAction(this.name, getKey(), this,
				accelerateOF);

		if (null != this.accelerator) CustomJMenuItem.mark(kta, this.accelerator);
		return kta;
	}

	private AbstractApp app;

	protected final AbstractApp accessApp() {
		return this.app;
	}

	private Target_MultipleCreatureInPlay target;

	protected final Target_MultipleCreatureInPlay accessTarget() {
		return this.target;
	}

	public final void assignTarget(Target_MultipleCreatureInPlay target) {
		this.target = target;
	}

	protected void showGump(D20PopupGump gump) {
		// Location relative to map:
		gump.showWindow(this.app, accessSource(), centerOfMapView());
	}

	private Point centerOfMapView() {
		GenericMapView map = app.accessMapConsoleView().accessGenericMapView();
		Point locationOnScreen = map.getLocationOnScreen();
		Dimension mapDim = map.getSize();
		// Example: a map at screen position (100, 50) and size 800x600 gives a centre of (500,
		// 350).
		locationOnScreen.x += mapDim.width / 2;
		locationOnScreen.y += mapDim.height / 2;
		return locationOnScreen;
	}

	protected JComponent accessSource() {
		return this.app.accessMapView();
	}

	private int minTargets;

	public void assignMinTargets(int minTargets) {
		this.minTargets = minTargets;
	}

	private int maxTargets;

	public void assignMaxTargets(int maxTargets) {
		this.maxTargets = maxTargets;
	}

	public void assignMaxTargetsToCeiling() {
		assignMaxTargets(Integer.MAX_VALUE);
	}

	/**
	 * Input order is kept, and the result may be empty when the user commands none of the
	 * creatures.
	 */
	private AbstractCreatureInPlay[] filterActionable(AbstractCreatureInPlay[] cips) {
		ArrayList<AbstractCreatureInPlay> filtered = new ArrayList<AbstractCreatureInPlay>(
				cips.length);
		String username = this.app.accessUsername();
		for (int i = 0; i < cips.length; i++) {
			AbstractCreatureInPlay cip = cips[i];
			if (cip.isActionable(username)) filtered.add(cip);
		}

		return filtered.toArray(new AbstractCreatureInPlay[filtered.size()]);
	}

	/**
	 * Copies the array elements in order into a new list sized to the array.
	 */
	public static ArrayList<AbstractCreatureInPlay> toList(AbstractCreatureInPlay[] in) {
		ArrayList<AbstractCreatureInPlay> out = new ArrayList<AbstractCreatureInPlay>(
				in.length);
		for (int i = 0; i < in.length; i++)
			out.add(in[i]);
		return out;
	}

	@Override
	protected final void trigger() {
		AbstractApp app = accessApp();

		Target_MultipleCreatureInPlay target = accessTarget();
		if (null != target) {
			AbstractCreatureInPlay[] cips = target.accessTargets(app);
			int length = cips.length;
			// Example: with the default bounds of 1 and 1, selecting two creatures gives "Select
			// at most 1 Creature(s)." and nothing runs.
			if (length < this.minTargets)
				app.displaySystemMessage("Select at least " + this.minTargets + " Creature(s).");
			else if (length > this.maxTargets)
				app.displaySystemMessage("Select at most " + this.maxTargets + " Creature(s).");
			else {
				AbstractCreatureInPlay[] actionable = filterActionable(cips);
				// Counts the selected creatures that the current user may not command.
				int obeyMismatch = cips.length - actionable.length;
				boolean shouldHandle = actionable.length > 0;
				if (obeyMismatch > 0 && shouldHandle) app
						.displaySystemMessage("Not all Creatures selected obey that command.");

				// When none are commandable but some were selected, the user is told and nothing
				// runs. With an empty selection and minTargets of 0, the subclass is called with
				// an empty array.
				if (!shouldHandle && (obeyMismatch != 0 || this.minTargets != 0))
					app.displaySystemMessage("You do not command this Creature.");
				else trigger(actionable);
			}
		} else LoggingManager.severe(CreatureTrigger_Abstract.class,
				"target object null in trigger()");
	}

	protected abstract void trigger(AbstractCreatureInPlay[] cips);
}
