/*
 * Represents a finite piece of line between two vertex objects and builds on Straight cut factors
 * for intersection, perpendicular foot, distance, splitting and sampling into points.
 */
package com.esri.texture.preparation.rectify.geom;

import java.util.ArrayList;

public class Segment {
	
	public Vect vert1;
	public Vect vert2;
	
	
	public Segment(Vect v1, Vect v2) {
		vert1 = v1;
		vert2 = v2;
	}	
	
	
	public double length2D() {
		return vert1.distance2D(vert2);
	}
	
	public double length() {
		return vert1.distance(vert2);
	}
	
	
	/**
	 * Cut factors are distances along each unit direction from the start point, so they are
	 * compared with the segment lengths, both ends included. Parallel segments give infinity and return
	 * false even when they overlap.
	 */
	public boolean cuts2D(Segment s){
		
		Straight s1 = new Straight(vert1, vert2, false);
		Straight s2 = new Straight(s.vert1, s.vert2, false);
		
		double f1 = s1.getDirectionCutFactor2D(s2);
		double f2 = s2.getDirectionCutFactor2D(s1);
		
		if (f1 >= 0 && f1 <= length() && 
			f2 >= 0  && f2 <= s.length()) {
			
			return true;
		} else {
			return false;
		}
	}
	

	public Vect cut2D(Straight s) {
		
		Straight s1 = new Straight(vert1, vert2, false);
		double cutFactor = s1.getDirectionCutFactor2D(s);
		
		// Unlike cuts2D the end vertex is excluded; the factor is a distance because Straight
		// normalizes its direction, and a parallel line's infinite factor fails the test.
		if (cutFactor >= 0 && cutFactor < length()) {
			
			Vect dirVect = s1.direction.multed(cutFactor);
			
			return vert1.added(dirVect);
		} else {
			return null;
		}
	}
	
	
	public Vect cut2D(Segment s) {
		
		Straight s1 = new Straight(vert1, vert2, false);
		Straight s2 = new Straight(s.vert1, s.vert2, false);
		
		double f1 = s1.getDirectionCutFactor2D(s2);
		double f2 = s2.getDirectionCutFactor2D(s1);
		
		boolean cut = (f1 >= 0 && f1 <= length()) &&
					  (f2 >= 0  && f2 <= s.length());
		
		if (cut) {
			
			Vect dirVect = s1.direction.multed(f1);
			
			return vert1.added(dirVect);
		} else {
			return null;
		}
	}
	
	
	public Straight normal2D(Vect v) {
		
		Vect normalDir = new Vect(vert1, vert2).rotated90_2D(true);
		
		return new Straight(v, normalDir, true);
	}
	
	
	/**
	 * Foot of the perpendicular from v, or null when it falls outside the segment or exactly on
	 * vert2.
	 */
	public Vect perpendicular2D(Vect v) {
		
		return this.cut2D( this.normal2D(v) );
	}
	
	
	public Vect getClosestPoint2D(Vect v) {
		
		Vect perp = this.perpendicular2D(v);
		
		if (perp != null) {
			return perp;
		} else {
			// Off the segment, the nearer endpoint wins, compared by 3D distance.
			return (vert1.distance(v) < vert2.distance(v)) ? vert1 : vert2;
		}
	}
	
	
	public double distance2D(Vect v) {
		
		Vect perp = this.perpendicular2D(v);
		
		if (perp != null) {
			return perp.distance2D(v);
		} else {
			return Math.min(vert1.distance2D(v), vert2.distance2D(v));
		}
	}
	
	
	public double getInnerTiling(Vect v) {
		
		Vect segmentDirVect = vert2.subtracted(vert1);
		// Unsigned fraction of the length from vert1 to v, e.g. 0.5 at the midpoint; it assumes v
		// is on the segment, and a zero-length segment divides by zero.
		double tiling = v.subtracted(vert1).length() / segmentDirVect.length();
		
		return tiling;
	}
	
	
	public double getInnerTiling2D(Vect v) {
		
		Vect segmentDirVect = vert2.subtracted(vert1);
		double tiling = v.subtracted(vert1).length2D() / segmentDirVect.length2D();
		
		return tiling;
	}

	
	public Segment[] tile(double unitLenRatio) {
		
		Segment[] segments = new Segment[2];
		
		// Both halves share the new point and the original endpoints.
		Vect v = vert1.added( vert2.subtracted(vert1).mult(unitLenRatio) );
		
		segments[0] = new Segment(vert1, v);
		segments[1] = new Segment(v, vert2);
		
		return segments;
	}
	
	
	public ArrayList<Vect> toPointSet(double stepLen) {
		
		// Steps are at most stepLen: length 10 with step 3 gives 4 steps of 2.5, points at 0, 2.5,
		// 5, 7.5, 10. A zero-length segment gives 0 steps, skips the loop and returns just the two
		// endpoint copies.
		int tiling = (int)Math.ceil(length2D() / stepLen);
		
		Vect tStep = vert2.subtracted(vert1).mult(1.0/tiling);
		Vect tPos = new Vect(0.0, 0.0, 0.0);
		
		ArrayList<Vect> pointSet = new ArrayList<Vect>();
		
		pointSet.add(new Vect(vert1));
		
		for (int i = 1; i < tiling; i++) {
			
			tPos.add(tStep);
			
			pointSet.add(vert1.added(tPos));
		}
		
		pointSet.add(new Vect(vert2));
		
		return pointSet;
	}
	
	
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		
		s
		.append("{ ")
		.append(vert1)
		.append(", ")
		.append(vert2)
		.append(" }");
		
		return s.toString();
	}
	
	public String toStringRel(Vect origo) {
		
		StringBuilder s = new StringBuilder();
		
		s
		.append("{ ")
		.append(vert1.toStringRel(origo))
		.append(", ")
		.append(vert2.toStringRel(origo))
		.append(" }");
		
		return s.toString();
	}
	
	
}
