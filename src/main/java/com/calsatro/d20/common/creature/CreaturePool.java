/*
 * Tracks a named counter with a current value and a maximum of at least 1. It offers clamped
 * increments, ratio and modifier helpers, plus a static table that turns a score into points. The
 * constructors set value and max together, and the three-argument form then replaces the value.
 */
package com.calsatro.d20.common.creature;

public class CreaturePool
{
  private String name;
  private int value;
  private int max;

  public CreaturePool(String poolName, int maxRef)
  {
    this.name = poolName;
    checkMax(maxRef);
    initValue(maxRef);
  }

  public CreaturePool(String poolName, int value, int maxRef) {
    this(poolName, maxRef);
    setValue(value);
  }

  public final String getName() {
    return this.name;
  }
  public final void setName(String name) {
    this.name = name;
  }
  /**
   * Resets value and max to the same number.
   */
  public void initValue(int value) { this.value = value; this.max = value; }

  public final int getValue() {
    return this.value;
  }
  public final void setValue(int value) {
    this.value = value;
  }

  public final int getMax() {
    return this.max;
  }
  public final void setMax(int max) {
    checkMax(max);
    this.max = max;
  }


  public void dec(int amount) {
    this.value -= amount;
  }

  /**
   * The value is clamped to max unless allowExcess is set; dec, by contrast, has no lower bound.
   */
  public void inc(int amount, boolean allowExcess)
  {
    this.value += amount;
    if (allowExcess)
      return;
    if (this.value <= this.max)
      return;
    this.value = this.max;
  }

  public float resolveRatio()
  {
    // Values below 1 give 0; otherwise the result is value over max, which can exceed 1 after an
    // excess increment.
    if (this.value < 1)
      return 0.0F;

    return (float) this.value / this.max;
  }

  private void checkMax(int max) {
    if (max >= 1) return;
    throw new IllegalArgumentException("max can't be < 1");
  }

  public int resolveModifier()
  {
    // Half the value minus 5, floored: 15 gives 2, and 7 gives -2.
    return (int)Math.floor(0.5D * this.value - 5.0D);
  }

  /**
   * Scores of 8 or less cost 0, and 9 to 14 cost one point per step above 8. Scores 15 to 18 cost
   * 8, 10, 13 and 16, and each step past 18 adds 4, so 20 gives 24.
   */
  public static int resolvePoints(int scoreValue) {
    int modifier = 0;
    if (scoreValue <= 8) {
      modifier = 0;
    } else if (scoreValue <= 14) {
      modifier = scoreValue - 8;
    } else if (scoreValue == 15) {
      modifier = 8;
    } else if (scoreValue == 16) {
      modifier = 10;
    } else if (scoreValue == 17) {
      modifier = 13;
    } else if (scoreValue == 18) {
      modifier = 16;
    } else {
      modifier = 16 + (scoreValue - 18) * 4;
    }

    return modifier;
  }
}
