/*
 * Shows creatures sorted into named destinations, one column each, and lets the user move one
 * creature or a whole team to the column on either side. addDestination fills an insertion-ordered
 * map of name to creature list, and buildContent then lays the columns out left to right in that
 * order. Each column is sorted in place by TeamThenNameComparator and rendered as a team header
 * token followed by its creature tokens. Destination objects hold the same list objects as the
 * map, so the arrow actions change the stored lists directly and then call rebuildDestinations to
 * redraw every column from them.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Shows creatures grouped by named destination, one column per destination, and lets the user
 * move creatures or whole teams to the neighbouring destination.
 */
public class CreatureDestinationView extends JComponent
	{	
	/**
	 * A destination whose name starts with this prefix is shown without a header label above its
	 * column.
	 */
	public static final String SUPPRESS_HEADER_PREFIX = "_";
	
	private final AbstractApp app;
	/**
	 * Insertion order of this map fixes the column order and which destinations count as
	 * neighbours for the arrow buttons.
	 */
	private final LinkedHashMap destinations;	
	
	public CreatureDestinationView(AbstractApp app)
		{			
		this.app = app;
		this.destinations = new LinkedHashMap();
		}
	
	public final void addDestination(String name)
		{
		addDestination(name, Collections.EMPTY_LIST);
		}
	
	public final void addDestination(String name, List creaturesInLimbo)
		{		
		// The list is copied, so later changes to the caller's list do not affect the view. Adding
		// an existing name replaces its list but keeps its original column position.
		destinations.put(name, new ArrayList(creaturesInLimbo));
		}
	
	public final ArrayList accessCreaturesAtDestination(String datum)
		{
		// Returns the live list that the arrow actions change, so it reflects moves made by the
		// user. Returns null for a name never added.
		return (ArrayList)this.destinations.get(datum);
		}
	
	public final void buildContent()
		{	
		// One row with any number of columns and a 4 pixel gap. This does not remove existing
		// columns, so refreshing goes through rebuildDestinations.
		setLayout(new GridLayout(1, 0, 4, 0));		
		
		buildDestinations();
		}
	
	private void buildDestinations()
		{		
		final TeamThenNameComparator comptor = new TeamThenNameComparator();
		
		final ArrayList destinations = new ArrayList(this.destinations.entrySet());
		final int destinationsS = destinations.size();
		Destination destination = null;
		
		for(int i=0; i<destinationsS; i++)
			{				
			// The previous neighbour is the list of the Destination built in the last pass, which
			// is the same list object stored in the map. For destinations A, B, C, A gets no
			// previous list and C gets no next list, so their outer arrow buttons are not shown.
			final ArrayList previousCreatures = i>0 ? destination.creatures : null;
			final ArrayList nextCreatures = i+1>=destinationsS ? null : (ArrayList)((Map.Entry)destinations.get(i+1)).getValue();
			Map.Entry entry = (Map.Entry)destinations.get(i);
		
			String destinationName = (String)entry.getKey();
			ArrayList creaturesAtDestination = (ArrayList)entry.getValue();
			
			// Sorting in place changes the stored list; the team grouping in
			// buildContent_Destination relies on members of a team being next to each other.
			Collections.sort(creaturesAtDestination, comptor);
			
			destination = new Destination(destinationName, creaturesAtDestination, previousCreatures, nextCreatures);
			
			add(buildContent_Destination(destination));
			}
		}
	
	public final void rebuildDestinations()
		{
		removeAll();
		
		buildDestinations();
		
		MGWinUtil.forceValidate(this);
		repaint();
		}
	
	protected JComponent buildContent_Destination(Destination destination)
		{
		final JComponent body = Box.createVerticalBox();
		body.setBorder(D20LF.Brdr.padded(4));
		
		final Iterator iterator = destination.creatures.iterator();
		// Null until the first creature, so the first creature always gets a team header.
		Byte currentTeam = null;
		
		while(iterator.hasNext())
			{
			final AbstractCreatureInPlay creatureInLimbo = (AbstractCreatureInPlay)iterator.next();
			final byte creatureTeam = creatureInLimbo.getTemplate().getTeam();
			
			// A header is added each time the team changes. Sorted teams 3, 3, 5 give header 3,
			// creature, creature, header 5, creature. An empty list adds nothing, leaving an empty
			// scroll area under the label.
			if(null==currentTeam || currentTeam.byteValue()!=creatureTeam)
				{
				currentTeam  = new Byte(creatureTeam);
				body.add(new DestinationToken_Team(currentTeam, destination));
				body.add(Box.createVerticalStrut(2));
				}
			
			body.add(new DestinationToken_Creature(creatureInLimbo, destination));		
			
			// Spacing goes between entries only, not after the last one.
			if(iterator.hasNext())
				{
				body.add(Box.createVerticalStrut(2));
				}
			}
		
		final JPanel view = PanelFactory.newHuggingPanelN(body);
		
		final JScrollPane scrollPane = LAF.Area.sPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		final JPanel buildPanel = LAF.Area.Background.two();
		buildPanel.add(scrollPane, BorderLayout.CENTER);
		
		final JPanel toReturn = PanelFactory.newClearPanel();
		toReturn.setBorder(D20LF.Brdr.padded(2));
		
		if(!destination.name.startsWith(SUPPRESS_HEADER_PREFIX))
			toReturn.add(D20LF.L.labelCommon(destination.name, SwingConstants.LEFT, 12), BorderLayout.NORTH);
		
		toReturn.add(buildPanel, BorderLayout.CENTER);
		
		return toReturn;
		}	
	
	/**
	 * Orders party teams before all other teams, then by team number, then by name ignoring case.
	 */
	public static class TeamThenNameComparator implements Comparator<AbstractCreatureInPlay>
		{
		public int compare(AbstractCreatureInPlay left, AbstractCreatureInPlay right)
			{
			final byte leftTeam = left.getTemplate().getTeam();
			final byte rightTeam = right.getTemplate().getTeam();
		
			//party members first, then by team, then by name
			final boolean isLeftParty = D20LF.Team.isParty(leftTeam);
			final boolean isRightParty = D20LF.Team.isParty(rightTeam);
			if(isLeftParty && !isRightParty)
				{
				return -1;
				}
			else if(!isLeftParty && isRightParty)
				{
				return 1;
				}
		
			if(leftTeam != rightTeam)
				{			
				// Subtracting two bytes cannot overflow an int. Non-party teams 2 and 5 give -3,
				// so team 2 sorts first.
				return leftTeam - rightTeam;
				}

			final String leftName = left.getName();
		
			return leftName.compareToIgnoreCase(right.getName());
			}
		}

	/**
	 * One row per creature. Clicking it passes the creature to the app through recognizeDemand,
	 * and its arrows move only this creature.
	 */
	private class DestinationToken_Creature extends DestinationToken implements ActionListener
		{
		private final AbstractCreatureInPlay creature;
		
		private DestinationToken_Creature(AbstractCreatureInPlay creatureInLimbo, Destination destination)
			{
			super(destination);

			this.creature = creatureInLimbo;

			final JPanel toReturn = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			toReturn.setBorder(D20LF.Brdr.padded(2));

			toReturn.add(D20LF.L.creature(CreatureDestinationView.this.app.accessImageProvider().getCreatureImage(creatureInLimbo.getImageID()), new Dimension(32, 32)), BorderLayout.WEST);

			final String creatureName = creatureInLimbo.getName();

			toReturn.add(D20LF.L.labelCommon(creatureName, SwingConstants.LEFT, 14), BorderLayout.CENTER);

			if(CreatureDestinationView.this.app.showTooltips())
				toReturn.setToolTipText(creatureName);

			PanelFactory.fixWidth(toReturn, 0);

			assignContent(toReturn);

			// The adapter makes the panel act like a button and calls actionPerformed on a click.
			new ButtonMimicAdapter(toReturn, this);
			toReturn.setCursor(new Cursor(Cursor.HAND_CURSOR));

			if(CreatureDestinationView.this.app.showTooltips())
				toReturn.setToolTipText("Click here to locate this Creature");
			}

		protected List resolveCreaturesWithin()
			{
			return Collections.singletonList(this.creature);
			}

		public void actionPerformed(ActionEvent e)
			{
			CreatureDestinationView.this.app.recognizeDemand(this.creature);
			}
		}
	
	/**
	 * Header row for one team within a column. Its arrows move every creature of that team in the
	 * column.
	 */
	private class DestinationToken_Team extends DestinationToken
		{
		private final Byte team;
		
		private DestinationToken_Team(Byte team, Destination destination)
			{
			super(destination);
			
			this.team = team;
			
			// get(0) does not fail here because a header is only created for a team that has at
			// least one creature in the column. The team field must already be set, because
			// resolveCreaturesWithin filters on it.
			final AbstractCreatureInPlay teamMember = (AbstractCreatureInPlay)resolveCreaturesWithin().get(0);

			final JPanel toReturn = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			toReturn.setBorder(D20LF.Brdr.padded(2));

			toReturn.add(D20LF.L.team(team.byteValue(), new Dimension(32, 16)), BorderLayout.WEST);		

			String teamName = D20LF.Team.name(teamMember.getTemplate().getTeam());
			toReturn.add(D20LF.L.labelCommon(teamName, SwingConstants.LEFT, 12), BorderLayout.CENTER);

			assignContent(toReturn);
			}

		/**
		 * Scans the column's live list each time it is called, so the result reflects the column
		 * as it stands when an arrow is pressed.
		 */
		protected List resolveCreaturesWithin()
			{
			final ArrayList creatures = new ArrayList();
			
			final Iterator i = accessDestination().creatures.iterator();
			while(i.hasNext())
				{
				final AbstractCreatureInPlay creature = (AbstractCreatureInPlay)i.next();
				
				if((creature.getTemplate().getTeam()==this.team.byteValue()))
					{
					creatures.add(creature);
					}
				}
			
			return creatures;
			}
		}
	
	/**
	 * Holds the column's own list and its neighbours' lists by reference. A null neighbour list
	 * means there is no column on that side.
	 */
	private class Destination
		{
		private final String name;		
		private final ArrayList creatures;
		private final ArrayList previousCreatures;
		private final ArrayList nextCreatures;
		
		private Destination(String name, ArrayList creaturesAtDestination, ArrayList previousCreatures, ArrayList nextCreatures)
			{
			this.name = name;
			this.creatures = creaturesAtDestination;
			this.previousCreatures = previousCreatures;
			this.nextCreatures = nextCreatures;
			}
		}
	
	private abstract  class DestinationToken extends JPanel
		{
		private final Destination destination;

		protected DestinationToken(Destination destination)
			{
			this.setName("BackgroundOne");
			this.destination = destination;
			}

		protected Destination accessDestination()
			{
			return this.destination;
			}

		/**
		 * Wraps the content in a panel tinted by team colour and adds a left or right arrow only
		 * where a neighbour column exists. Subclasses must call this after their own fields are
		 * set, because teamColor calls resolveCreaturesWithin.
		 */
		protected void assignContent(JComponent assignContent)
			{
			final D20TintPanel tinted = new D20TintPanel();
			tinted.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
			tinted.assignColor(teamColor(), 50);

			tinted.add(assignContent, BorderLayout.CENTER);

			if(this.destination.previousCreatures != null)
				tinted.add(PanelFactory.newFloatingPanelV(LAF.Button.miniL(new TargetLeftAction())), BorderLayout.WEST);

			if(this.destination.nextCreatures != null)
				{
				tinted.add(PanelFactory.newFloatingPanelV(LAF.Button.miniR(new TargetRightAction())), BorderLayout.EAST);
				}
			
			setLayout(new BorderLayout());
			add(tinted, BorderLayout.CENTER);
			}
		
		private class TargetRightAction extends AbstractAction
			{
			private TargetRightAction()
				{
				this.putValue(SHORT_DESCRIPTION, "Change destination");
				}

			public void actionPerformed(ActionEvent e)
				{
				// The creatures to move are copied into a new list before any list is changed.
				// removeAll matches by equals, then the creatures are appended to the neighbour,
				// and the rebuild re-sorts every list so they fall into their team groups.
				final ArrayList creaturesToMove = new ArrayList(resolveCreaturesWithin());

				destination.creatures.removeAll(creaturesToMove);

				destination.nextCreatures.addAll(creaturesToMove);

				rebuildDestinations();
				}
			}

		private class TargetLeftAction extends AbstractAction
			{
			private TargetLeftAction()
				{
				this.putValue(SHORT_DESCRIPTION, "Change destination");
				}

			public void actionPerformed(ActionEvent e)
				{
				final ArrayList creaturesToMove = new ArrayList(resolveCreaturesWithin());

				destination.creatures.removeAll(creaturesToMove);

				destination.previousCreatures.addAll(creaturesToMove);

				rebuildDestinations();
				}
			}

		protected abstract List resolveCreaturesWithin();

		private Color teamColor()
			{
			// For a creature token this is the creature itself; for a team token every entry
			// shares the team, so the first one gives the colour.
			AbstractCreatureInPlay teamMember = (AbstractCreatureInPlay)resolveCreaturesWithin().get(0);
			return D20LF.Team.color(teamMember.getTemplate().getTeam());
			}
		}
	}
