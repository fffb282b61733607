/*
 * Actor for a judge: its name is the given name with a "Judge " prefix, and its image is always
 * creature image ID 0.
 */
package com.calsatro.d20.common.actor;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;

public class D20Actor_Judge extends D20Actor {
	
	private final String _name;

    /**
     * Public and static, so the same text can be built without an actor; "Bob" becomes "Judge
     * Bob".
     */
    public static String formatJudgeName(String name) {
    	return "Judge " + name;
    }
	
	public D20Actor_Judge( String name ) {
		this._name = name;
	}

	@Override
	public String declareName() {
		return formatJudgeName( this._name );
	}

	@Override
	public Image declareImage(ImageProvider ip) {
		return ip.getCreatureImage( (short) 0 );
	}
}
