/*
 * Maps movement-type names to speeds, starting with a "Normal" speed of 6. introduceSpeed adds or
 * replaces any type, while assignSpeed changes only types already present and throws
 * UnknownSpeedException otherwise. The legacy methods read and write the Normal entry.
 */
package com.calsatro.d20.common.creature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CreatureSpeeds implements Serializable
{
  public static final int DEFAULT_SPEED = 6;
  private Map<String, Integer> speeds = new LinkedHashMap<String, Integer>();

  public CreatureSpeeds() {
    this.speeds.put(CreatureSpeeds.SpeedTypes.NORMAL, new Integer(6));
  }

  public void assignLegacySpeed(int speed) {
    introduceSpeed(CreatureSpeeds.SpeedTypes.NORMAL, speed);
  }

  public int accessLegacySpeed() {
    try {
      return accessSpeed(CreatureSpeeds.SpeedTypes.NORMAL);
    } catch (UnknownSpeedException e) {
    }
    // Falls back to the default of 6 when the map has no Normal entry, e.g. after setMapSpeed.
    return 6;
  }

  public void introduceSpeed(String name, int speed) {
    this.speeds.put(name, new Integer(speed));
  }

  public void assignSpeed(String type, int speed) throws CreatureSpeeds.UnknownSpeedException {
    if (!this.speeds.containsKey(type)) {
      throw new CreatureSpeeds.UnknownSpeedException(type);
    }
    introduceSpeed(type, speed);
  }

  public int accessSpeed(String type) throws CreatureSpeeds.UnknownSpeedException {
    Integer speed = this.speeds.get(type);
    if (null != speed) {
      return speed.intValue();
    }
    throw new CreatureSpeeds.UnknownSpeedException(type);
  }

  public Map<String, Integer> getMapSpeed()
  {
    // Returns the live map, so callers can add types without going through assignSpeed's check.
    return this.speeds;
  }

  @Deprecated
  public void setMapSpeed(Map<String, Integer> speeds) {
    this.speeds = speeds;
  }

  public static class SpeedTypes {
    public static final String NORMAL = "Normal";
  }

  public static class UnknownSpeedException extends Exception {
  	public UnknownSpeedException(String type) {
			super("Failed to recognize speedType: " + type);
		}
  }

  public static int feetToSquares(int feet) {
    // Integer division at 5 feet per square: 30 gives 6, and 32 also gives 6.
    return feet / 5;
  }
}
