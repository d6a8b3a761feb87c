/*
 * Infinite line given by a base point and a unit direction. It supports moves, rotation of points,
 * lines and planes about itself, parallel tests, point projection and line–plane intersection. The
 * main constructor copies its inputs and normalizes dir; projection, distance and the cut factor
 * rely on that unit length. The rotate methods write into their argument and return it, while the
 * rotated variants work on a copy.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3D;

public class Straight3D {
	
	private static double parallelThreshold = 0.0001;
	
	public Vector3D base = null;
	public Vector3D dir = null;
	
	/**
	 * When toVectorIsDirection is false, toOrDir is a second point and dir runs from base toward
	 * it.
	 */
	public Straight3D(Vector3D base, Vector3D toOrDir, boolean toVectorIsDirection) {
		this.base = new Vector3D(base);
		
		if(toVectorIsDirection) {
			dir = new Vector3D(toOrDir);
		} else {
			dir = toOrDir.sub(base);
		}
		
		normalizedDirection();
	}
	
	public Straight3D(Straight3D s) {
		base = new Vector3D(s.base);
		dir = new Vector3D(s.dir);
	}
	
	public Straight3D(Segment3D s) {
		this(s.vert1, s.vert2, false);
	}
	
	private void normalizedDirection() {
		dir = dir.normalized();
	}
	
	// transformation methods
	
	public Straight3D move(Vector3D v) {
		this.base.addEq(v);
		return this;
	}
	public Straight3D moved(Vector3D v) {
		return new Straight3D(this).move(v);
	}
	
	public Vector3D rotatePoint(Vector3D p, double angle) {
		// tangent is the unit vector from the axis out to p. A point on the axis has no such
		// vector and is returned unchanged.
		Vector3D tangent = p.sub(perpendicular(p)).normalize();
		if(tangent.length() <= 1e-20) {
			return p;
		}
		
		// radial is tangent turned a quarter around dir, so tangent, radial and dir form a
		// right-handed frame.
		Vector3D radial = dir.cross(tangent).normalize();
		Vector3D tangent2 = dir.normalized();
		
		Vector3D p_base = p.sub(base);
		
		double p_tangent = p_base.directionalComponent(tangent); /* never changes */
		double p_radial = p_base.directionalComponent(radial);
		double p_tangent2 = p_base.directionalComponent(tangent2);
		
		// Only p's offset from the axis is turned, within the tangent–radial plane; the along-axis
		// part p_tangent2 is kept. Example: axis z through the origin, p=(1,0,0) and angle π/2
		// give (0,1,0).
		double tangent_weight = Math.cos(angle)*p_tangent;
		double radial_weight = Math.sin(angle)*p_tangent;
		
		Vector3D result = base.add(tangent.mul(tangent_weight)).addEq(radial.mul(radial_weight)).addEq(tangent2.mul(p_tangent2));

		// p itself is overwritten as well as returned, which rotateStraight and rotatePlane depend
		// on.
		p.set(result);
		return result;
	}
	
	public Vector3D rotatedPoint(Vector3D p, double angle) {
		return rotatePoint(new Vector3D(p), angle);
	}
	
	public Straight3D rotateStraight(Straight3D s, double angle) {
		// The tip base+dir is rotated before base, because rotatePoint overwrites s.base in place.
		// The new dir is the difference of the two rotated points.
		Vector3D pOutside = s.base.add(s.dir);
		pOutside = rotatePoint(pOutside, angle);
		
		rotatePoint(s.base, angle);
		
		s.dir = pOutside.subEq(s.base);
		return s;
	}
	public Straight3D rotatedStraight(Straight3D s, double angle) {
		return rotateStraight(new Straight3D(s), angle);
	}
	
	public Plane3D rotatePlane(Plane3D p, double angle) {
		// The normal is carried as the point a+n and rotated before a is overwritten. The new
		// normal is recovered as that point minus the rotated a.
		Vector3D pOutside = p.a.add(p.n);
		pOutside = rotatePoint(pOutside, angle);
		
		rotatePoint(p.a, angle);
		
		p.n = pOutside.subEq(p.a);
		return p;
	}
	public Plane3D rotatedPlane(Plane3D p, double angle) {
		return rotatePlane(new Plane3D(p), angle);
	}
	
	// comparison methods
	
	public boolean isParallel(Straight3D s) {
		// Accepts both equal and opposite directions within parallelThreshold.
		if(dir.thresholdEquals(s.dir, parallelThreshold) || dir.thresholdEquals(s.dir.mul(-1), parallelThreshold)) {
			return true;
		}
		return false;
	}
	
	public boolean isParallel(Straight3D s, double threshold) {
		if(dir.thresholdEquals(s.dir, threshold) || dir.thresholdEquals(s.dir.mul(-1), threshold)) {
			return true;
		}
		return false;
	}
	
	public boolean isParallel(Plane3D p, double threshold) {
		// A direction perpendicular to the normal means the line runs parallel to the plane or
		// inside it.
		if(Math.abs(this.dir.dot(p.n)) <= threshold) {
			return true;
		}
		return false;
	}
	
	// nearest point calculation methods
	
	public Vector3D perpendicular(Vector3D p) {
		// k is p's coordinate along the unit dir, measured from base.
		double k = p.sub(base).dot(dir);
		return base.add(dir.mul(k));
	}
	
	public Plane3D normalPlane(Vector3D p) {
		Vector3D basePoint = perpendicular(p);
		// This plane goes through p's foot with dir as normal, so it also contains p.
		return new Plane3D(basePoint, new Vector3D(dir));
	}
	
	public Straight3D normalStraight(Vector3D basePoint) {
		Vector3D basePoint2 = perpendicular(basePoint);
		// The new line runs from the foot toward basePoint; a basePoint on the line gives a zero
		// direction.
		return new Straight3D(basePoint2, basePoint.sub(basePoint2), true);
	}
	
	public double distance(Vector3D p) {
		return (p.distance(perpendicular(p)));
	}
	
	// intersection calculation methods
	
	public Vector3D cut(Plane3D p) {
		double k = getDirectionCutFactor(p);
		// Infinity is the marker getDirectionCutFactor returns for a parallel plane.
		if(k == Double.POSITIVE_INFINITY) {
			return null;
		}
		
		return base.add(dir.mul(k));
	}
	
	public double getDirectionCutFactor(Plane3D p) {
		if(isParallel(p, 1e-10)) {
			return Double.POSITIVE_INFINITY; 
		}
		
		// Solves (base + k·dir − a)·n = 0 for k, which is a length along dir because dir has unit
		// length.
		double d = p.a.sub(base).dot(p.n)/dir.dot(p.n);
		return d;
	}
	
	// other
	
	@Override
	public String toString() {
		return "-- b:" + base + ", d:" + dir + " --";
	}

}
