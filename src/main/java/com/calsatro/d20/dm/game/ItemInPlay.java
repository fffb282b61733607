/*
 * Wraps an item template for a game session with DM-side state: a visibility mask that starts at
 * fog of war and an unknown flag. determineIfItemIsVisible resolves the mask against the DM's fog
 * of war, makeCopy duplicates the item with a cloned template, and makePublic yields a plain
 * PublicItemInPlay built from this one.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;

public final class ItemInPlay extends PublicItemInPlay {

	
	private int visibilityMask;
	private boolean unknown;
	
	
	public ItemInPlay(ItemTemplate itemDef) {
		super(itemDef);
		this.visibilityMask = DM.MASK_FOW;
		this.unknown = false;
	}
	
	public ItemInPlay makeCopy(){
		// Mask and flag are set after construction because the constructor always resets them to
		// fog of war and known.
		ItemInPlay item = new ItemInPlay((ItemTemplate)ObjectLibrary.deepCloneUsingSerialization( this.accessItem() ) );

		item.visibilityMask = this.visibilityMask;
		item.unknown = this.unknown;
		return item;
	}
	
	public int getVisibilityMask(){
		return this.visibilityMask;
	}
	
	public void setVisibilityMask(int visibilityMask){
		this.visibilityMask = visibilityMask;
	}

	public void setUnknown(boolean unknown){
		this.unknown = unknown;
	}
	
	public boolean isUnknown(){
		return this.unknown;
	}
	
	public boolean isVisible() {
		// True only for MASK_NONE; unlike determineIfItemIsVisible it ignores fog of war, so
		// MASK_FOW items count as not visible.
		return DM.MASK_NONE==this.visibilityMask;
	}
	
	/**
	 * Used for determining if characters may currently see item.
	 * @return false if fully masked, true if unmasked, otherwise whether fog of war leaves it uncovered.
	 */
	public boolean determineIfItemIsVisible(DM dm) {
		int mask = this.visibilityMask;
		if(DM.MASK_ALL==mask)
			return false;
		
		if(DM.MASK_NONE==mask)
			return true;
		
		return ! dm.isHiddenByFogOfWar(this);
	}
	
	public PublicItemInPlay makePublic(){
		return new PublicItemInPlay(this);
	}
	
	
	@Deprecated
	public ItemInPlay(){
		this(null);
	}
}
