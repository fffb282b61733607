/*
 * Tracks which map objects are selected, keyed by their UIN so that different object instances
 * with the same UIN count as one. select either replaces the selection (NORMAL), flips each object
 * (TOGGLE) or adds to it (APPEND), and resolveSelectionAction picks the mode from mouse modifier
 * keys. validate prunes UINs no longer on the map, and the two accessors turn the stored UINs back
 * into creatures or items, logging and skipping any that cannot be found.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class MobSelectionModel
	{
	public final static int NORMAL = 0;
	public final static int TOGGLE = 1;
	public final static int APPEND = 2;
	
	/**
	 * Insertion order is kept, so the accessors return objects in the order they were first
	 * selected.
	 */
	private final LinkedHashSet<Long> selectedUins = new LinkedHashSet();
	
	private Long toUin(GenericMapObject mob)
		{ return new Long(mob.getUIN()); }
	
	public void select(List<? extends GenericMapObject> mobs, int selectionAction)
		{
		if(selectionAction==TOGGLE)
			{
			// Each entry flips on its own: with {1} selected, toggling [1, 2] leaves {2}. An
			// object listed twice flips twice and ends unchanged.
			for(GenericMapObject mob:mobs)
				{
				if(isSelected(mob))
					deselect(mob);
				else
					addToSelection(mob);
				}
			}
		else if(selectionAction==APPEND)
			{
			addToSelection(mobs);
			}
		else
			{
			// Any other value, including unknown ones, behaves as NORMAL.
			clear();
			addToSelection(mobs);	
			}
		}
	
	public void select(GenericMapObject mob, int selectionAction)
		{
		if(selectionAction==TOGGLE)
			{			
			if(isSelected(mob))
				deselect(mob);
			else
				addToSelection(mob);
			}
		else if(selectionAction==APPEND)
			{
			addToSelection(mob);
			}
		else
			{
			clear();
			addToSelection(mob);
			}
		}
	
	private void addToSelection(List<? extends GenericMapObject> mobs)
		{
		for(GenericMapObject mob:mobs)
			addToSelection(mob);
		}
	
	private void addToSelection(GenericMapObject mob)
		{
		this.selectedUins.add(toUin(mob));
		}
	
	public void deselect(GenericMapObject mob)
		{
		this.selectedUins.remove(toUin(mob));
		}
	
	public boolean isSelected(GenericMapObject mob)
		{
		return this.selectedUins.contains(toUin(mob));
		}
	
	public void clear()
		{
		this.selectedUins.clear();
		}
	
	public int size()
		{
		return this.selectedUins.size();
		}

	public void selectOnly(List<? extends GenericMapObject> mobs)
		{
		clear();
		addToSelection(mobs);
		}

	public void validate(ArrayList<? extends GenericMapObject> mobs)
		{
		// Keeps only selected UINs that appear in the given list; an empty list clears the
		// selection.
		HashSet<Long> set = new HashSet(mobs.size());
		for(GenericMapObject mob:mobs)
			set.add(toUin(mob));

		for(Iterator<Long> iterator = this.selectedUins.iterator();iterator.hasNext();)
			if(!set.contains(iterator.next()))
				iterator.remove();
		}

	public static int resolveSelectionAction(MouseEvent e)
		{
		int selectionAction = NORMAL;
		// Control takes priority, so Control+Shift toggles rather than appends.
		if(e.isControlDown())
			selectionAction = TOGGLE;
		else if(e.isShiftDown())
			selectionAction = APPEND;
		return selectionAction;
		}

	public ArrayList<AbstractCreatureInPlay> accessSelectedCreatures(GenericInitModel igd)
		{
		ArrayList<AbstractCreatureInPlay> toReturn = new ArrayList();

		for(Long uin:this.selectedUins)
			{
			GenericCreatureModel creature = igd.accessCreatureByUIN(uin);
			if(creature!=null)
				toReturn.add((AbstractCreatureInPlay) creature);
			else
				LoggingManager.info(MobSelectionModel.class, "Creature in selection model not found in game: " + uin);
			}

		return toReturn;
		}

	public ArrayList accessSelectedItems(List uppAccessBySystem)
		{
		// Items are matched on their map UIN, which is what the selection stores for them.
		Map uppAccessByMapUIN = new HashMap(uppAccessBySystem.size());		
		
		for(Object oItem: uppAccessBySystem)
			{
			ItemInPlay item = (ItemInPlay)oItem;
			uppAccessByMapUIN.put(item.getMapUIN(), item);
			}
		
		ArrayList itemsSelected = new ArrayList();
		
		for(Long selectionUIN: selectedUins)
			{
			ItemInPlay item = (ItemInPlay) uppAccessByMapUIN.get(selectionUIN);
			if(item!=null)
				itemsSelected.add(item);
			else
				LoggingManager.severe(MobSelectionModel.class, "Item not found: " + selectionUIN);
			}
		
		return itemsSelected;
		}
	}
