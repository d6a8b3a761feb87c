/*
 * Represents an infinite line by a base point and a unit direction; its cut factor underlies the
 * crossing tests in the other geometry types.
 */
package com.esri.texture.preparation.rectify.geom;

public class Straight {
	
	private static double parallelThreshold = 0.0001;
	
	public Vect base = null;
	public Vect direction = null;
	
	
	public Straight(Vect base, Vect direction, boolean isDir) {
		
		this.base = new Vect(base);
		// With isDir false the second vector is a point on the line; normalizing makes every cut
		// factor a distance.
		this.direction = isDir ? new Vect(direction) : direction.subtracted(base);
		
		normalizedDirection();
	}

	/**
	 * Copies without renormalizing, relying on the source already holding a unit direction.
	 */
	public Straight(Straight straight) {
		
		base = new Vect(straight.base);
		direction = new Vect(straight.direction);
	}
	
	
	public Straight(Segment segment) {
		this(segment.vert1, segment.vert2, false);
	}

	
	private void normalizedDirection() {
		direction = direction.normalized();
	}

	
	public Straight move(Vect v) {
		
		base.add(v);
		
		return this;
	}
	
	public Straight moved(Vect v) {
		return new Straight(this).move(v);
	}
	
	/**
	 * Rotates the base around origo and the direction by the same angle.
	 */
	public Straight rotate2D(double angle, Vect origo) {
		
		Vect rotImg = new Vect(origo, base);
		rotImg.rotate2D(angle);
		
		base = origo.added(rotImg);
		
		direction.rotate2D(angle);
		
		return this;
	}
	
	public Straight rotated2D(double angle, Vect origo) {
		return new Straight(this).rotate2D(angle, origo);
	}
	
	
	public boolean isParallel(Straight anotherStraight) {
		
		// Parallel means equal or opposite unit directions within the tolerance.
		if (    !direction.thresholdEquals(anotherStraight.direction, parallelThreshold) &&
				!direction.thresholdEquals(anotherStraight.direction.multed(-1), parallelThreshold)
			) {
			
			return false;
		}
		
		return true;
	}
	
	public boolean isParallel(Straight anotherStraight, double threshold) {
		
		if (    !direction.thresholdEquals(anotherStraight.direction, threshold) &&
				!direction.thresholdEquals(anotherStraight.direction.multed(-1), threshold)
			) {
			
			return false;
		}
		
		return true;
	}
		
	
	public Straight normal2D(Vect v) {
		
		Vect normalDir = direction.rotated90_2D(true);
		
		return new Straight(v, normalDir, true);
	}
	
	
	public Vect perpendicular2D(Vect v) {
		
		return this.cut2D( this.normal2D(v) );
	}
	
	
	public double distance(Vect v) {
		
		return v.distance(this.perpendicular2D(v));
	}
	
	
	public Vect cut2D(Straight s) {
		
		double f = getDirectionCutFactor2D(s);
		
		if (f == Double.POSITIVE_INFINITY) {
			return null;
		} else {
			return base.added( direction.multed(f) );
		}
	}
	
	
	public double getDirectionCutFactor2D(Straight s) {
		
		if (isParallel(s)) return Double.POSITIVE_INFINITY;
		
		// Solves base + f·direction = s.base + g·s.direction with 2D cross products: base (0,0),
		// direction (1,0) against base (3,-1), direction (0,1) gives f = 3/1 = 3, the point (3,0).
		double f = ( (base.y-s.base.y) * s.direction.x - (base.x-s.base.x) * s.direction.y ) / 
					( direction.x * s.direction.y - direction.y * s.direction.x );
		
		return f;
	}
	
	
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		
		s.append("-- b:").append(base).append(", d:").append(direction).append(" --");
		
		return s.toString();
	}
	
}
