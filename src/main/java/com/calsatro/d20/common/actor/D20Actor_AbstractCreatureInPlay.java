/*
 * Adapts a creature in play into an actor, taking its name and image ID from that creature, or the
 * name "Judge" and creature image ID 0 when the creature is null.
 */
package com.calsatro.d20.common.actor;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;

public class D20Actor_AbstractCreatureInPlay extends D20Actor {
	private AbstractCreatureInPlay _creature;
	
	public D20Actor_AbstractCreatureInPlay( AbstractCreatureInPlay creature ) {
		this._creature = creature;
	}
	
	public AbstractCreatureInPlay accessCreature() {
		return this._creature;
	}

	@Override
	public String declareName() {
		// The constructor accepts null, so both declare methods check it before dereferencing the
		// creature.
		if( null == this._creature)
			return "Judge";
		
		return this._creature.getName();
	}
	
	@Override
	public Image declareImage( ImageProvider ip ) {
		if( null == this._creature)
			return ip.getCreatureImage( (short) 0 );
		
		return ip.getCreatureImage( this._creature.getImageID() );
	}
}
