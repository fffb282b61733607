/*
 * Initiative feat that carries a modifier and a chance of applying it. The encoding holds the
 * modifier and, only when the chance differs from 1.0, the chance as a second token;
 * recognizeTokens reads them back in that order. accessModifier rolls against the chance on every
 * call.
 */
package com.calsatro.d20.common.game.feat;

import com.calsatro.d20.common.dice.Dice;
import com.lorbenix.common.logging.LoggingManager;

/** 
 * Manages feats such as Improved Intiative
 * 
 *
 */
public final class Feat_InitModifier extends GenericFeat {
	public static Feat_InitModifier buildStandard() {
		// Standard Improved Initiative gives +4 with a chance of 1.0, so it always applies.
		return new Feat_InitModifier( IMPROVED_INIT, (short) 4);
	}
	
	public static final String IMPROVED_INIT = "Improved Initiative";
	
	/** initiative modifier granted by the feat */
	private short modifier;
	/** percentage chance that the modifier will be applied */
	private float chance;
	
	private static final float DEFAULT_CHANCE = 1.0f;

	public Feat_InitModifier() {
		this.chance = DEFAULT_CHANCE;
	}
	
	public Feat_InitModifier( String name, short modifier) {
		super( name);
		this.modifier = modifier;
		this.chance = DEFAULT_CHANCE;
	}
	
	@Override
	protected String appendTokens() {
		StringBuffer sb = new StringBuffer(DELIMITER);
		sb.append(this.modifier);
		if( this.chance != DEFAULT_CHANCE) {
			sb.append(DELIMITER);
			sb.append( this.chance);
		}
		
		return new String( sb);
	}

	@Override
	public void recognizeTokens(String[] excepted) {
		this.modifier = Short.parseShort( excepted[0]);
		// With a single token, the chance keeps the value set by the constructor.
		if( excepted.length == 2) {
			this.chance = Float.parseFloat(excepted[1]);
		}
	}
	
	public void setModifier(short modifier) {
		this.modifier = modifier;
	}

	public short getModifier() {
		return modifier;
	}

	public short accessModifier() {
		if( this.chance == DEFAULT_CHANCE)
			return this.modifier;
		
		// Example: with a chance of 0.25 the modifier applies when the d100 roll is 25 or less;
		// otherwise the call returns 0.
		if( Dice.d100() <= this.chance*100) {
			LoggingManager.info(Feat_InitModifier.class, "Modifier is applied");
			return this.modifier;
		} else {
			LoggingManager.info(Feat_InitModifier.class, "Modifier NOT applied");
			return 0;
		}
	}
	
}
