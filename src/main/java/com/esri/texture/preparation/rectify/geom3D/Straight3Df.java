/*
 * Float form of the line, with a base point and a unit dir and the same moves, rotations, parallel
 * tests, projection and plane intersection. Line parallelism is measured as the Euclidean distance
 * between directions. rotatePoint never sets its argument, so rotateStraight and rotatePlane store
 * the returned points back into the line or plane. The rotated variants work on copies.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3Df;

public class Straight3Df {
	
	private static float parallelThreshold = 0.0001f;
	
	public Vector3Df base = null;
	public Vector3Df dir = null;
	
	public Straight3Df(Vector3Df base, Vector3Df toOrDir, boolean toVectorIsDirection) {
		this.base = new Vector3Df(base);
		
		if(toVectorIsDirection) {
			dir = new Vector3Df(toOrDir);
		} else {
			// Here toOrDir is a second point, and dir points from base toward it.
			dir = toOrDir.sub(base);
		}
		
		normalizedDirection();
	}
	
	public Straight3Df(Straight3Df s) {
		base = new Vector3Df(s.base);
		dir = new Vector3Df(s.dir);
	}
	
	public Straight3Df(Segment3Df s) {
		this(s.vert1, s.vert2, false);
	}
	
	private void normalizedDirection() {
		dir = dir.legacyNormalized(null);
	}
	
	// transformation methods
	
	public Straight3Df move(Vector3Df v) {
		this.base.add(v, this.base);
		return this;
	}
	public Straight3Df moved(Vector3Df v) {
		return new Straight3Df(this).move(v);
	}
	
	public Vector3Df rotatePoint(Vector3Df p, float angle) {
		// Unit vector from the axis out to p; for a point on the axis, the length check returns p
		// unchanged.
		Vector3Df tangent = p.sub(perpendicular(p)).normalize();
		if(tangent.length() <= 1e-20) {
			return p;
		}
		
		// dir × tangent completes a right-handed frame with tangent and dir, and the rotation
		// happens in that frame.
		Vector3Df radial = dir.cross(tangent, null).normalize();
		Vector3Df tangent2 = dir.legacyNormalized(null);
		
		Vector3Df p_base = p.sub(base);
		
		float p_tangent = p_base.directionalComponent(tangent); /* never changes */
		float p_radial = p_base.directionalComponent(radial);
		float p_tangent2 = p_base.directionalComponent(tangent2);
		
		// Only the part of p off the axis is turned, while the along-axis part p_tangent2 stays.
		// Example: axis x through the origin, p=(0,1,0) and angle π/2 give tangent (0,1,0), radial
		// (0,0,1) and result (0,0,1).
		float tangent_weight = (float)Math.cos(angle)*p_tangent;
		float radial_weight = (float)Math.sin(angle)*p_tangent;
		
		Vector3Df result = base.add(tangent.mul(tangent_weight)).add(radial.mul(radial_weight)).add(tangent2.mul(p_tangent2));

		// p is not written to here, so callers must use the returned vector.
		return result;
	}
	
	public Vector3Df rotatedPoint(Vector3Df p, float angle) {
		return rotatePoint(new Vector3Df(p), angle);
	}
	
	public Straight3Df rotateStraight(Straight3Df s, float angle) {
		// The tip base+dir is rotated from the old base first, then base is replaced. dir is
		// rebuilt from the two rotated points.
		Vector3Df pOutside = s.base.add(s.dir);
		pOutside = rotatePoint(pOutside, angle);
		
		s.base = rotatePoint(s.base, angle);
		
		s.dir = pOutside.sub(s.base);
		return s;
	}
	public Straight3Df rotatedStraight(Straight3Df s, float angle) {
		return rotateStraight(new Straight3Df(s), angle);
	}
	
	public Plane3Df rotatePlane(Plane3Df p, float angle) {
		// The normal is carried as the point a+n, so after rotation it is recovered as that point
		// minus the new a.
		Vector3Df pOutside = p.a.add(p.n);
		pOutside = rotatePoint(pOutside, angle);
		
		p.a = rotatePoint(p.a, angle);
		
		p.n = pOutside.sub(p.a);
		return p;
	}
	public Plane3Df rotatedPlane(Plane3Df p, float angle) {
		return rotatePlane(new Plane3Df(p), angle);
	}
	
	// comparison methods
	
	public boolean isParallel(Straight3Df s) {
		// Because directions have unit length, a small distance to dir or to its negation means
		// nearly the same or the opposite direction.
		if(dir.distance(s.dir) < parallelThreshold || dir.distance(s.dir.mul(-1)) < parallelThreshold) {
			return true;
		}
		return false;
	}
	
	public boolean isParallel(Straight3Df s, float threshold) {
		if(dir.distance(s.dir) < threshold || dir.distance(s.dir.mul(-1)) < threshold) {
			return true;
		}
		return false;
	}
	
	public boolean isParallel(Plane3Df p, float threshold) {
		// A near-zero dot product with the normal means the line does not cross the plane.
		if(Math.abs(this.dir.dot(p.n)) <= threshold) {
			return true;
		}
		return false;
	}
	
	// nearest point calculation methods
	
	public Vector3Df perpendicular(Vector3Df p) {
		// k is the projection coefficient along the unit dir, and the foot is base + k·dir.
		float k = p.sub(base).dot(dir);
		return base.add(dir.mul(k));
	}
	
	public Plane3Df normalPlane(Vector3Df p) {
		Vector3Df basePoint = perpendicular(p);
		return new Plane3Df(basePoint, new Vector3Df(dir));
	}
	
	public Straight3Df normalStraight(Vector3Df basePoint) {
		Vector3Df basePoint2 = perpendicular(basePoint);
		// Direction from the foot to basePoint, which the constructor normalizes.
		return new Straight3Df(basePoint2, basePoint.sub(basePoint2), true);
	}
	
	public float distance(Vector3Df p) {
		return (p.distance(perpendicular(p)));
	}
	
	// intersection calculation methods
	
	public Vector3Df cut(Plane3Df p) {
		float k = getDirectionCutFactor(p);
		// The float infinity from getDirectionCutFactor widens to Double.POSITIVE_INFINITY, so
		// this comparison catches the parallel case.
		if(k == Double.POSITIVE_INFINITY) {
			return null;
		}
		
		return base.add(dir.mul(k));
	}
	
	public float getDirectionCutFactor(Plane3Df p) {
		if(isParallel(p, 1e-10f)) {
			return Float.POSITIVE_INFINITY; 
		}
		
		// k satisfies (base + k·dir − a)·n = 0; the parallel check above keeps |dir·n| above
		// 1e-10, so the divisor is nonzero.
		float d = p.a.sub(base).dot(p.n)/dir.dot(p.n);
		return d;
	}
	
	// other
	
	@Override
	public String toString() {
		return "-- b:" + base + ", d:" + dir + " --";
	}

}
