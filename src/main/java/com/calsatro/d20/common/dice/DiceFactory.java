/*
 * Builds Dice whose count, sides and modifier each come either from a fixed value or from the
 * character level times a ratio, each optionally capped from above. A null value field marks a
 * part as variable: the vary methods null it and store the ratio, the fix methods replace it, and
 * spawn reads that state on every call without changing it. Count and sides are floored at 1 when
 * spawning, while the modifier has no floor and may be zero or negative.
 */
package com.calsatro.d20.common.dice;

public final class DiceFactory {

	/**
	 * Defaults give one six-sided die with no modifier; null in any of these means that part
	 * scales with level.
	 */
	private Integer count = new Integer(1), sides = new Integer(6), mod = new Integer(0);
	
	/**
	 * A ratio is read only while its matching value field is null, so a ratio left from an earlier
	 * vary call is ignored after a fix.
	 */
	private float 
			countRatio = 1,
			sidesRatio = 1,
			modRatio   = 1;
	
	/**
	 * Null means no upper cap; a cap applies to fixed and scaled values alike.
	 */
	private Integer
		countMax = null,
		sidesMax = null,
		modMax   = null;
	
	
	// Booleans
	
	
	public boolean isCountVariable() {
		return null == count;	
	}
	
	
	public boolean isSidesVariable() {
		return null == sides;	
	}
	
	
	public boolean isModVariable() {
		return null == mod;	
	}
	
	// caps
	
	
	public boolean isCountCapped() {
		return null != countMax;
	}
	
	
	public boolean isSidesCapped() {
		return null != sidesMax;
	}
	
	
	public boolean isModCapped() {
		return null != modMax;
	}
	
	
	// Mutators
	
	
	public void fixCount(final int value) {
		// Values below 1 become 1, e.g. fixCount(0) stores 1.
		final int minCount = Math.max(1, value);
		this.count = new Integer( minCount );
	}
	
	
	public void varyCount(final float ratio) {
		this.count = null;
		this.countRatio = ratio;
	}
	
	
	public void fixSides(final int value) {
		final int minCount = Math.max(1, value);
		this.sides = new Integer( minCount );
	}
	
	
	public void varySides(final float ratio) {
		this.sides = null;
		this.sidesRatio = ratio;
	}
	
	
	public void fixMod(final int value) {
		// Unlike count and sides, the modifier is stored as given, negatives included.
		this.mod = new Integer( value );
	}
	
	
	public void varyMod(final float ratio) {
		this.mod = null;
		this.modRatio = ratio;
	}
	
	
	public void capCount(final int count) {
		this.countMax = new Integer( count );
	}
	
	
	public void uncapCount() {
		this.countMax = null;
	}
	
	
	public void capSides(final int sides) {
		this.sidesMax = new Integer( sides );
	}
	

	public void uncapSides() {
		this.sidesMax = null;
	}
	
	
	public void capMod(final int mod) {
		this.modMax = new Integer( mod );
	}
	
	
	public void uncapMods() {
		this.modMax = null;
	}
	
	
	// Factory
	
	
	private static int scale(final int charLevel, final float ratio) {
		// Math.round on a float rounds halves up: level 7 at ratio 0.5 gives 3.5, returned as 4.
		return Math.round(charLevel * ratio);
	}
	
	
	/**
	 * Each part is resolved in the same order: fixed or scaled value first, then the cap if set,
	 * then for count and sides a floor of 1.
	 */
	public Dice spawn(final int charLevel) {
		int num;
		{ // Number of dice
			if (isCountVariable())
				num = scale(charLevel, this.countRatio);
			else
				num = this.count.intValue();
			
			// Trace with varyCount(0.5f) and capCount(5): level 15 scales to 8 and is cut to 5,
			// while level 0 scales to 0 and the floor below lifts it to 1.
			if (isCountCapped())
				num = Math.min(num, this.countMax.intValue());
		
			// The floor runs after the cap, so a cap below 1 still yields one die.
			num = Math.max(1, num);
		}
		
		int sides;
		{ // Number of sides
			if (isSidesVariable())
				sides = scale(charLevel, this.sidesRatio);
			else
				sides = this.sides.intValue();
			
			if (isSidesCapped())
				sides = Math.min(sides, this.sidesMax.intValue());
			
			sides = Math.max(1, sides);
		}
		
		int mod;
		{ // Modifier
			if (isModVariable())
				mod = scale(charLevel, this.modRatio);
			else
				mod = this.mod.intValue();
			
			// Only a ceiling applies here, so a negative scaled modifier passes through unchanged.
			if (isModCapped())
				mod = Math.min(mod, this.modMax.intValue());
		}
		
		return new Dice(num, sides, mod);
	}
	
	
	public Integer getCount() {
		return count;
	}

	@Deprecated
	public void setCount(final Integer count) {
		this.count = count;
	}

	public Integer getSides() {
		return sides;
	}

	@Deprecated
	public void setSides(final Integer sides) {
		this.sides = sides;
	}

	public Integer getMod() {
		return mod;
	}

	@Deprecated
	public void setMod(final Integer mod) {
		this.mod = mod;
	}

	public float getCountRatio() {
		return countRatio;
	}

	@Deprecated
	public void setCountRatio(final float countRatio) {
		this.countRatio = countRatio;
	}

	public float getSidesRatio() {
		return sidesRatio;
	}

	@Deprecated
	public void setSidesRatio(final float sidesRatio) {
		this.sidesRatio = sidesRatio;
	}

	public float getModRatio() {
		return modRatio;
	}

	@Deprecated
	public void setModRatio(final float modRatio) {
		this.modRatio = modRatio;
	}

	public Integer getCountMax() {
		return countMax;
	}

	@Deprecated
	public void setCountMax(final Integer countMax) {
		this.countMax = countMax;
	}

	public Integer getSidesMax() {
		return sidesMax;
	}

	@Deprecated
	public void setSidesMax(final Integer sidesMax) {
        this.sidesMax = sidesMax;
    }


    @Deprecated
	public void setModMax(final Integer modMax) {
		this.modMax = modMax;
	}

	
	public Integer getModMax() {
		return modMax;
	}
	
	
	// TEST
	
	
	public static void main(String[] args) {
		// Prints the spawned dice for levels 0 to 19 under two setups: a level-scaled count capped
		// at 10 on fixed six-sided dice, then a half-level count capped at 5 on four-sided dice
		// with a half-level modifier capped at 5.
		DiceFactory factory = new DiceFactory();
		factory.varyCount(1);
		factory.capCount(10);
		factory.fixSides(6);
		factory.fixMod(0);
		
		for (int i = 0; i < 20; i++)
			System.out.println("Level " + i + " -> " + factory.spawn(i));
		
		factory = new DiceFactory();
		factory.varyCount(0.5f);
		factory.capCount(5);
		factory.fixSides(4);
		factory.varyMod(0.5f);
		factory.capMod(5);
		
		for (int i = 0; i < 20; i++)
			System.out.println("Level " + i + " -> " + factory.spawn(i));
	}
}
