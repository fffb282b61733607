/*
 * Serializable 2D vertex with an integer id, a count of associated segments, and two transient
 * flags (active, part of segment) that are not serialized. segmentAssociated and
 * segmentDisAssociated move the count, which is clamped at zero, and isLeaf reports fewer than two
 * associations. equals(Knot) compares ids, while areEqual compares coordinates through
 * MathUtilities.areEqual. Provider supplies ids, and TrivialProvider hands out 0, 1, 2 and so on
 * from a counter in each instance.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class Knot
  implements Serializable
{
  private final Point2D.Double _point = new Point2D.Double();
  private transient boolean _active = false;
  private transient boolean _partOfSegment = false;
  private int _id;
  private int _count = 0;
  
  /** @deprecated */
  @Deprecated
  public Knot() {}
  
  /**
   * Copies the coordinates and id only, so the copy starts with count 0 and both flags false.
   */
  public Knot(Knot incomingKnot)
  {
    setKnot(incomingKnot.X(), incomingKnot.Y());
    setId(incomingKnot.getId());
  }
  
  public Knot(double xPixel, double yPixel)
  {
    setKnot(xPixel, yPixel);
  }
  
  /** @deprecated */
  @Deprecated
  public int getCount()
  {
    return this._count;
  }
  
  /** @deprecated */
  @Deprecated
  public void setCount(int curCount)
  {
    this._count = curCount;
  }
  
  public void segmentAssociated()
  {
    this._count += 1;
  }
  
  public void segmentDisAssociated()
  {
    this._count -= 1;
    // Clamping means extra disassociations can't push the count below zero, so isLeaf stays true
    // for a knot with no segments.
    if (this._count < 0) {
      this._count = 0;
    }
  }
  
  public boolean isLeaf()
  {
    // True for counts 0 and 1, so a knot joined to one segment is still a leaf.
    return this._count < 2;
  }
  
  public double X()
  {
    return this._point.getX();
  }
  
  public double Y()
  {
    return this._point.getY();
  }
  
  public int getId()
  {
    return this._id;
  }
  
  public void setId(int id)
  {
    this._id = id;
  }
  
  /**
   * Returns the internal point itself, so changes made through it move the knot.
   */
  public Point2D.Double getPoint()
  {
    return this._point;
  }
  
  public void setPoint(Point2D.Double curPoint)
  {
    this._point.setLocation(curPoint);
  }
  
  public void setKnot(double xPixel, double yPixel)
  {
    this._point.setLocation(xPixel, yPixel);
  }
  
  public void pokeKnot(Knot incomingKnot)
  {
    this._point.setLocation(incomingKnot.X(), incomingKnot.Y());
  }
  
  public Knot copyKnot()
  {
    return new Knot(this);
  }
  
  public void translateBy(Point2D incomingPoint)
  {
    this._point.setLocation(this._point.getX() + incomingPoint.getX(), this._point.getY() + incomingPoint.getY());
  }
  
  public boolean isActive()
  {
    return this._active;
  }
  
  public void activate()
  {
    this._active = true;
  }
  
  public void deactivate()
  {
    this._active = false;
  }
  
  public boolean isPartOfSegment()
  {
    return this._partOfSegment;
  }
  
  public void makeAsPartOfSegment(boolean curValue)
  {
    this._partOfSegment = curValue;
  }
  
  /**
   * This takes a Knot, so it overloads rather than overrides Object.equals. Code that calls
   * equals(Object), including the collections, still compares by reference.
   */
  public boolean equals(Knot incomingKnot)
  {
    return this._id == incomingKnot.getId();
  }
  
  public boolean areEqual(Knot incomingKnot)
  {
    return (MathUtilities.areEqual(this._point.x, incomingKnot.getPoint().x)) && (MathUtilities.areEqual(this._point.y, incomingKnot.getPoint().y));
  }
  
  public String toString()
  {
    return this._id + ":[" + this._point.getX() + " , " + this._point.getY() + "]";
  }
  
  public static class TrivialProvider
    implements Knot.Provider
  {
    private int _nextId = 0;
    
    public int generateKnotId()
    {
      // Post-increment, so the first id is 0. Ids are unique only within one provider instance.
      return this._nextId++;
    }
  }
  
  public static abstract interface Provider
  {
    public abstract int generateKnotId();
  }
}
