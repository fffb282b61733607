/*
 * Targets one item in play, taking its name, image and map footprint from that item. It always
 * reports itself visible.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;
import java.awt.Rectangle;

public class Target_ItemInPlay extends Target_Abstract
	{
	private PublicItemInPlay item;
	
	public Target_ItemInPlay(PublicItemInPlay item)
		{
		this.item = item;
		}
	
	@Override
	public String declareName()
		{
		return item.getName();
		}

	@Override
	public Image declareImage(ImageProvider imgCache)
		{
		return imgCache.getItemImage(item.accessItem().accessImageID());
		}

	@Override
	public boolean isVisible()
		{
		return true;
		}

	@Override
	public Rectangle accessFootprint()
		{
		return item.getFootprint();
		}
	}
