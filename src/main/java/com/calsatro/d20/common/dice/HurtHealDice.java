/*
 * Wraps a Dice with a direction: new instances hurt, and roll returns the dice's simple roll
 * negated for hurt or left positive for heal.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public final class HurtHealDice implements Serializable {
	
	private Dice dice;
	private boolean toHurt;
	
	
	public HurtHealDice(Dice d) {
		this.dice = d;
		setToHurt();
	}
	
	
	public void setToHurt() {
		this.toHurt = true;
	}
	public void setToHeal() {
		this.toHurt = false;
	}
	
	
	public int sign() { return this.toHurt ? -1 : +1; }
	
	
	public Dice accessDice() {
		return this.dice;
	}
	
	
	public int roll() {
		return dice.simpleRoll() * sign();
	}
}
