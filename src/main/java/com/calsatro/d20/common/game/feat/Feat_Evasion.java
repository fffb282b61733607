/*
 * Evasion-style feat whose only extra state is an improved flag. appendTokens writes the flag as
 * one boolean token after the base encoding, and recognizeTokens reads it back from the first
 * extra token.
 */
package com.calsatro.d20.common.game.feat;

/** 
 * Manages feats such as Evasion and Improved  Evasion
 * 
 *
 */
public final class Feat_Evasion extends GenericFeat {

	private boolean improved = false;
	
	@Override
	protected String appendTokens() {
		StringBuffer sb = new StringBuffer(DELIMITER);
		sb.append(Boolean.toString(improved));
		
		return sb.toString();
	}

	@Override
	public void recognizeTokens(String[] excepted) {
		this.improved = Boolean.parseBoolean(excepted[0]);
	}

	public boolean isImproved() {
		// A feat named exactly "Improved Evasion" counts as improved even while the stored flag is
		// false.
		return improved || "Improved Evasion".equals(getName());
	}

	public void setImproved(boolean improved) {
		this.improved = improved;
	}
}
