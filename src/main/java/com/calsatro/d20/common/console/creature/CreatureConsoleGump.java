/*
 * Tabletop gump that shows a creature's portrait panel beside a console view. The creature is held
 * through a CreatureReference built from the in-play creature and the app, and ctr(), template(),
 * the title and existsInGame all read through it. update pushes the referenced creature into the
 * console template, which re-clones it and refreshes its tabs. Fido is a retrieval strategy that
 * picks out gumps whose creature matches a given in-play creature. ConsolePanel splits the gump
 * between a square creature area and the console view.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.border.Border;

/**
 * Gump that displays a Creature alongside its console view.
 */
public final class CreatureConsoleGump extends AbstractTabletopGump implements GroupableGump {

	private final AbstractApp _app;
	private final Console_CreatureTemplate _template;
	private final CreatureReference _reference;

	public CreatureConsoleGump(AbstractApp app, Console_CreatureTemplate template, AbstractCreatureInPlay ctr) {
		this._app = app;

		this._template = template;
		// The in-play creature is kept only inside the reference; every later lookup goes through
		// it rather than through the constructor argument.
		this._reference = new CreatureReference(ctr, app);
	}

	@Override
	public Color accessTint() {
		return LAF.Colors.CREATURE_GUMP_BG;
	}

	public boolean isPermanent() {
		return false;
	}

	public AbstractCreatureInPlay ctr() {
		return this._reference.ctr();
	}

	public CreatureTemplate template() {
		return this._reference.ctr().getTemplate();
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView view) {
		final Dimension EXT = view.getSize();

		final Dimension PREF_DIM = getGumpPrefSizeWithMinBound(EXT, .2d, .6d);

		// Anchors the gump to the top-right of the view. Example: with a view 1000 wide and a
		// preferred width of 200, x = 1000 - 200 = 800 and y = 0.
		final Rectangle BOUNDS = new Rectangle(EXT.width - PREF_DIM.width, 0, PREF_DIM.width, PREF_DIM.height);
		return new TabletopGumpModel(BOUNDS);
	}

	public String accessTitle() {
		return template().getName();
	}

	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	protected JComponent buildGumpContent() {
		return new ConsolePanel();
	}

	public Dimension defineMinimumSize() {
		return new Dimension(75, 75);
	}

	public boolean existsInGame() {
		return this._reference.existsInGame();
	}

	public void update() {
		// Each call makes the template re-clone the creature, so its tabs are rebound to a new
		// working copy.
		this._template.assignCreature(ctr(), false);
	}

	public String defineGroup() {
		return "Mini";
	}

	public JComponent declarePrimaryFocus() {
		return null;
	}

	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.ROSTER_ICON;
	}

	public static class Fido implements GumpRetrieverStrategy {

		private final AbstractCreatureInPlay _play;

		public Fido(AbstractCreatureInPlay play) {
			this._play = play;
		}

		public boolean wantsGump(TabletopGump gump) {
			// The cast relies on the gump being a CreatureConsoleGump, the only class allowedGumps
			// lists. Any other gump would raise ClassCastException here.
			CreatureConsoleGump ccg = (CreatureConsoleGump) gump;
			return this._play.matches(ccg.ctr());
		}

		public Class[] allowedGumps() {
			return new Class[]{CreatureConsoleGump.class};
		}
	}

	public class ConsolePanel extends JComponent {

		private final Creature _creature;
		private final JComponent _view;

		private ConsolePanel() {
			_creature = new Creature();
			_view = _template.buildView();

			// AbsoluteLayout leaves placement to doLayout below, which sets both children's bounds
			// by hand.
			setLayout(new AbsoluteLayout());

			add(_creature);
			add(_view);
		}

		@Override
		public void doLayout() {
			final Dimension EXTENTS = getSize();
			// The creature area is a square along the shorter side, and the view takes the rest.
			// Example: 200x500 gives a 200x200 square at the top and a 200x300 view below it;
			// 600x200 gives a 200x200 square on the left and a 400x200 view at x=200.
			if (EXTENTS.height >= EXTENTS.width) {
				_creature.setBounds(0, 0, EXTENTS.width, EXTENTS.width);
				_view.setBounds(0, EXTENTS.width, EXTENTS.width, EXTENTS.height - EXTENTS.width);
			} else {
				_creature.setBounds(0, 0, EXTENTS.height, EXTENTS.height);
				_view.setBounds(EXTENTS.height, 0, EXTENTS.width - EXTENTS.height, EXTENTS.height);
			}

		}

		public class Creature extends JComponent {

			private CreaturePanel _creaturePanel;

			private Creature() {
				_creaturePanel = new CreaturePanel(_reference, _app);

				setLayout(new BorderLayout());

				final Border match = D20LF.Brdr.padded(2);
				setBorder(match);

				add(_creaturePanel, BorderLayout.CENTER);
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				final Dimension SIZE = getSize();

				// The outline color comes from the creature's team and is read on each paint, so
				// it follows the current template.
				final Color LINE = D20LF.Team.colorWithAlpha(template().getTeam());

				g.setColor(LINE);
				// drawRect covers width+1 by height+1 pixels, hence the -1 and -3. The two nested
				// rectangles form a 2-pixel frame that sits inside the padded border.
				g.drawRect(0, 0, SIZE.width - 1, SIZE.height - 1);
				g.drawRect(1, 1, SIZE.width - 3, SIZE.height - 3);
			}
		}

	}

}
