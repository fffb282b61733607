/*
 * Builds the judge's popup menu for a creature on the map, combining triggers and submenus from
 * the common package with judge-only triggers for cloning, editing, damage, healing, status and
 * deletion. initialize must run before accessMenu, because the popup is only created there;
 * accessMenu then records the target through assignTarget and returns the same popup each time.
 * Submenus such as abilities, save/check, alter and location are both added to the popup and
 * passed to addListener. Damage, heal and status copy the targets into a list and open an action
 * card, while delete confirms first and then removes the creatures from the game and from the
 * maps.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Talk;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abilities;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Action;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.creature.menu.Menu_Creature_SaveOrCheck;
import com.calsatro.d20.common.creature.view.CreatureViewManager;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.actioncard.HealActionCard;
import com.calsatro.d20.dm.actioncard.HurtActionCard;
import com.calsatro.d20.dm.actioncard.StatusActionCard;
import com.calsatro.d20.dm.creature.EditCreatureView;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Popup menu of actions for a Creature.
 * 
 */
public final class JudgeMenu_Creature_Main extends Menu_Creature_Abstract {

	/**
	 * Remains null until initialize runs.
	 */
	private JPopupMenu popupMenu;

	private Menu_Creature_Action actionMenu;

	public JudgeMenu_Creature_Main(DM app) {
		super(app);
	}

	/**
	 * The order of the add calls is the order of the popup's items, with separators between the
	 * groups.
	 */
	public void initialize() {
		DM app = accessJudgeDM();

		this.popupMenu = new JPopupMenu();

		this.popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Attack(app)));
		this.popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_RepeatAttack(app)));
		this.popupMenu.add(buildCheckMenu(app));
		this.popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Skill(app)));
		this.popupMenu.add(addTrigger(new Menu_Creature_Common.CreatureTrigger_Spell(app)));

		Menu_Creature_Abilities abilitiesMenu = new Menu_Creature_Abilities(app);
		addListener(abilitiesMenu);
		this.popupMenu.add(abilitiesMenu);

		// The action and rotate submenus come from static factories that take this menu as a
		// parameter.
		this.actionMenu = Menu_Creature_Action.buildMenu_Action(app, this);
		this.popupMenu.add(this.actionMenu.getMenu());

		this.popupMenu.add(Menu_Creature_Rotate.buildMenu_Rotate(app, this));
		this.popupMenu.add(addTrigger(new CreatureTrigger_Status(app)));

		this.popupMenu.addSeparator();

		this.popupMenu.add(addTrigger(new CreatureTrigger_Damage(app)));
		this.popupMenu.add(addTrigger(new CreatureTrigger_Heal(app)));

		this.popupMenu.addSeparator();

		this.popupMenu.add(buildAlterMenu(app));
		this.popupMenu.add(addTrigger(new CreatureTrigger_Clone()));
		this.popupMenu.add(addTrigger(new CreatureTrigger_Edit()));

		this.popupMenu.addSeparator();
		this.popupMenu.add(addTrigger(new CreatureTrigger_Talk(app)));

		this.popupMenu.add(buildLocationMenu(app));

		this.popupMenu.addSeparator();
		this.popupMenu.add(addTrigger(new CreatureTrigger_Destroy(app)));
	}

	private DM accessJudgeDM() {
		return (DM) accessApp();
	}

	private JMenu buildCheckMenu(DM app) {
		Menu_Creature_SaveOrCheck save_or_check = new Menu_Creature_SaveOrCheck(app);
		// The save/check menu is initialized before its Swing menu is taken and registered.
		save_or_check.initialize();
		addListener(save_or_check);
		return save_or_check.accessMenu();
	}

	private JMenu buildAlterMenu(DM app) {
		JudgeMenu_Creature_Alter alter_menu = new JudgeMenu_Creature_Alter(app);
		addListener(alter_menu);
		return alter_menu.accessMenu();
	}

	private JMenu buildLocationMenu(DM app) {
		JudgeMenu_Creature_Location location_menu = new JudgeMenu_Creature_Location(app);
		addListener(location_menu);
		return location_menu.accessMenu();
	}
	
	public JPopupMenu accessMenu(AbstractCreatureInPlay target) {
		// The target is assigned before the shared popup is returned, so the triggers inside it
		// act on this creature.
		assignTarget(target);
		return this.popupMenu;
	}

	/**
	 * Duplicates each target as a new creature on the current map, placing it in the nearest free
	 * square to the right of the original.
	 */
	private class CreatureTrigger_Clone extends CreatureTrigger_Abstract {
		private CreatureTrigger_Clone() {
			super("Clone", JudgeHotKeys.Creature.CLONE, accessJudgeDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = accessJudgeDM();
			cloneCreatures(app, toList(plays));
			app.accessMapView().repaint();
		}

		private void cloneCreatures(DM app, List<?> creatures) {
			GenericMapView gmv = app.accessMapView();
			DMMapModel map = (DMMapModel) gmv.accessMap();
			GameModel game = app.accessGameNative();

			CreatureClassBinder binder = app.accessBinder_CreatureClass();

			// The list is cast unchecked, so every element is assumed to be a CreatureInPlay.
			for (CreatureInPlay original : (List<CreatureInPlay>) creatures) {
				// Clone via duplicated template
				CreatureTemplate template =
						original.dupeTemplate();
				// The duplicated template has its transient references restored through the
				// creature-class binder before it enters the game.
				template.restoreTransientReferences(binder);

				Point location = original.getLocation();
				// The original occupies its own square, so the search always steps at least once:
				// from (3,4), with (4,4) also taken, the clone lands on (5,4).
				while (gmv.accessMap().getCreature(location) != null)
					location.translate(1, 0);

				// The clone joins initiative only if the original is active in the game.
				boolean initiative = game.isCreatureActive(original);
				CreatureInPlay clone = game.addCreature(template, map,
						new Point(0, 0), null, initiative);
				clone.setVisibilityMask(original.getVisibilityMask());
				gmv.assignMobLocation(clone, location);
			}
		}
	}

	private class CreatureTrigger_Edit extends CreatureTrigger_Abstract {
		private CreatureTrigger_Edit() {
			super("Edit", CommonHotKeys.Creature.EDIT_OR_VIEW, accessJudgeDM());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = accessJudgeDM();
			CreatureInPlay selected_creature = (CreatureInPlay) plays[0];

			long uin = selected_creature.getUIN();
			CreatureViewManager manager = app
					.accessManager_CreatureView();
			// At most one view is opened per creature UIN; if a view is already showing, the
			// manager is asked to demand that view instead of opening a second one.
			if (!manager.isShowing(uin)) {
				EditCreatureView dialog = new EditCreatureView(app,
						selected_creature, "Game");
				manager.show(uin, dialog);
			} else {
				manager.demand(uin);
			}
		}
	}

	public static class CreatureTrigger_Damage extends CreatureTrigger_Abstract {
		public CreatureTrigger_Damage(DM app) {
			super("Damage", JudgeHotKeys.Creature.DAMAGE, app);
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = (DM) accessApp();

			// The array is copied into a list sized to the target count, because the card takes a
			// list.
			ArrayList<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>(
					plays.length);
			for (AbstractCreatureInPlay play : plays)
				targets.add(play);

			HurtActionCard card = new HurtActionCard(app, targets);
			card.assignMini(null);
			app.demandCard(card);
		}
	}

	public static class CreatureTrigger_Heal extends CreatureTrigger_Abstract {
		public CreatureTrigger_Heal(DM app) {
			super("Heal", JudgeHotKeys.Creature.HEAL, app);
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = (DM) accessApp();

			ArrayList<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>(
					plays.length);
			for (AbstractCreatureInPlay play : plays)
				targets.add(play);

			HealActionCard card = new HealActionCard(app, targets);
			card.assignMini(null);
			app.demandCard(card);
		}
	}

	public static class CreatureTrigger_Status extends CreatureTrigger_Abstract {
		public CreatureTrigger_Status(DM app) {
			super("Status", JudgeHotKeys.Creature.STATUS, app);
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = (DM) accessApp();

			ArrayList<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>(
					plays.length);
			for (AbstractCreatureInPlay play : plays)
				targets.add(play);

			StatusActionCard card = new StatusActionCard(app, targets);
			app.demandCard(card);
		}
	}

	public static class CreatureTrigger_Destroy extends
			CreatureTrigger_Abstract {
		/**
		 * Both constructors are private, so only this class creates delete triggers.
		 */
		private CreatureTrigger_Destroy(DM app) {
			this(JudgeHotKeys.Creature.DELETE, app);
		}

		private CreatureTrigger_Destroy(KeyStroke k, DM app) {
			super("Delete", k, app);
			// Besides its hotkey, the trigger's accelerator is overridden to the space character.
			overrideAccelerator(' ');
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] plays) {
			DM app = (DM) accessApp();
			GenericMapView gmv = app.accessMapView();

			ConfirmCreatureDeleteWRP wrp = new ConfirmCreatureDeleteWRP(app,
					plays);
			wrp.showDialog(gmv);
			// A cancelled confirmation returns before anything is removed.
			if (wrp.isCancelled())
				return;

			GameModel native_game = app.accessGameNative();
			DMManyMapView maps = app.accessMaps();
			for (int a = 0; a < plays.length; a++) {
				CreatureInPlay play = (CreatureInPlay) plays[a];
				// Each creature is removed from the native game model, with false passed as the
				// flag, and then from every map in the many-map view.
				native_game.removeCreature(play, false);
				maps.removeCreature(play);
			}
			// The selection is checked against the removed creatures after the loop, and then the
			// map is notified, refreshed and its float cleared.
			app.accessSelectedCreatures().validate(toList(plays));
			native_game.notifyPopulationChanged();
			gmv.refresh();
			gmv.clearFloat();
		}
	}

}
