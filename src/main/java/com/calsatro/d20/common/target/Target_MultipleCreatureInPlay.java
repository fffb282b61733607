/*
 * Targets several creatures at once by storing only their UINs, copied in list order when the
 * target is built. accessTargets resolves them again through the app on every call, so creatures
 * removed from the game since then are left out and logged rather than returned as null.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class Target_MultipleCreatureInPlay extends Target_Abstract
	{
	/**
	 * Holding UINs instead of creature objects means the target never keeps a stale creature.
	 */
	private long[] uins;

	public Target_MultipleCreatureInPlay(List<AbstractCreatureInPlay> targets)
		{
		uins = new long[targets.size()];
		for(int i = 0;i<uins.length;i++)
			uins[i]=targets.get(i).getUIN();
		}

	public AbstractCreatureInPlay[] accessTargets(AbstractApp app)
		{
		int count = uins.length;
		ArrayList<AbstractCreatureInPlay> list = new ArrayList(count);
		for(int i =0;i<count;i++)
			{
			// With UINs 7, 9 and 12 where 9 is no longer found, the result holds the creatures for
			// 7 and 12 in that order.
			AbstractCreatureInPlay creature = app.accessCreature(uins[i]);
			if(null!=creature)
				list.add(creature);
			else
				LoggingManager.info(Target_MultipleCreatureInPlay.class, "Target dropped becuase not found: " + uins[i]);
			}

		// The array is sized to the creatures found, so dropped creatures leave no
		// entries.
		return list.toArray(new AbstractCreatureInPlay[list.size()]);
		}

	public void assignProviders (GenericInitModel gid)
		{
		}

	public String declareName()
		{
		return "Multiple";
		}

	public Image declareImage(ImageProvider imgCache)
		{
		return imgCache.getCreatureImage((short)0);
		}

	public boolean isVisible(){
		
		throw new UnsupportedOperationException("todo");
	}

	public Rectangle accessFootprint()
		{
		throw new UnsupportedOperationException("todo");
		}
	}
