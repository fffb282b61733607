/*
 * Records the points a map object has moved through, starting from its location when the model was
 * built, and measures grid distance along them. Callers append points with addToEndOfPath.
 * resolveDistance(boolean) then measures from the first point through each stored point to the
 * object's current location, without changing the stored list.
 */
package com.calsatro.d20.common.map.movement;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.map.GenericMapObject;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

public class MapObjectMovementModel implements Serializable {

	private GenericMapObject mapObject;
	private ArrayList<Point> returnPath;

	/**
	 * Seeding the list with the object's location keeps it non-empty, which accessStartOfPath and
	 * accessEndOfPath rely on.
	 */
	public MapObjectMovementModel(GenericMapObject object) {
		mapObject = object;
		returnPath = new ArrayList<Point>();
		returnPath.add(object.getLocation());
	}
	
	public MapObjectMovementModel copyTo(GenericMapObject toMOB) {
		MapObjectMovementModel copy = new MapObjectMovementModel(toMOB);
		// The constructor already seeded toMOB's location; that list is replaced with a copy of
		// this path, so the two models never share one list.
		copy.returnPath = new ArrayList<Point>(accessReturnPath());
		return copy;
	}
	
	public final void assignMOB(GenericMapObject mob) {
		mapObject = mob;
	}

	public static int resolveDistance(Point fromPoint, Point toPoint, boolean alternateDiagonal) {
		ArrayList<Point> pointList = new ArrayList(2);
		pointList.add(fromPoint);
		pointList.add(toPoint);

		return resolveDistance(pointList, alternateDiagonal);
	}

	public static int resolveDistance(ArrayList<Point> pathSequence, boolean alternateDiagonal) {
		int tally = 0;
		Point p0 = null;
		Point p1 = null;
		// Diagonal steps cost 1, or alternate 1,2,1,... when alternateDiagonal is set, and the
		// alternation carries across segments. Example (0,0) to (3,2): two diagonals cost 1+2,
		// then one straight step costs 1, total 4; without alternation the total is 3.
		boolean alt = true;//start by incrementing by 1
		for(Point point:pathSequence){
			p0 = p1;
			p1 = point;
			if(null==p0)continue;

			int diffX = Math.abs(p1.x-p0.x);
			int diffY = Math.abs(p1.y-p0.y);

			while(diffX>0 || diffY>0){
				if(diffX>0 && diffY>0){
					tally += alt ? 1 : 2;
					if (alternateDiagonal) alt = !alt;
					diffX--;
					diffY--;
				}else if(diffX>0){
					tally++;
					diffX--;
				}else {
					tally++;
					diffY--;
				}
			}
		}
		return tally;
	}

	public int resolveDistance(boolean alternateDiagonal) {
		ArrayList<Point> revisedPath = accessReturnPath();
		// accessReturnPath hands back a copy, so appending the current location here leaves
		// returnPath untouched.
		revisedPath.add(mapObject.getLocation());

		return resolveDistance(revisedPath, alternateDiagonal);
	}

	public boolean isReturnPathSinglePoint() {
		return returnPath.size() == 1;
	}

	public ArrayList<Point> accessReturnPath() {
		return new ArrayList<Point>(returnPath);
	}

	public Point accessStartOfPath() {
		return new Point(returnPath.get(0));
	}

	public Point accessEndOfPath() {
		return new Point(returnPath.get(returnPath.size()-1));
	}

	public void addToEndOfPath(Point point) {
		returnPath.add(point);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder("Movement for: ");
		sb.append(mapObject).append(" at ").append(mapObject.getLocation()).append(" is: ");
		sb.append(ObjectLibrary.formatList(returnPath, ", "));
		return sb.toString();
	}

	@Deprecated
	public MapObjectMovementModel(){
	}

	@Deprecated
	public void setMOB(GenericMapObject mob) {
		mapObject = mob;
	}

	@Deprecated
	public GenericMapObject getMOB() {
		return mapObject;
	}

	@Deprecated
	public ArrayList<Point> getReturnPath() {
		return returnPath;
	}

	@Deprecated
	public void setReturnPath(ArrayList<Point> returnPath) {
		this.returnPath = returnPath;
	}
}
