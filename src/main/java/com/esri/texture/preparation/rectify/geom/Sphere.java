/*
 * Represents a sphere and intersects lines with it by solving a quadratic in the line parameter.
 */
package com.esri.texture.preparation.rectify.geom;

import org.corebounce.math.MathUtilities;

public class Sphere {
	
	private Vect center;
	private double radius;
	
	public Sphere(Vect center, double radius) {
		this.center = new Vect(0, 0, 0);
		this.radius = 1;
		
		this.center = center;
		this.radius = radius;
	}
	
	
	public Vect getCenter() {
		return center;
	}

	public void setCenter(Vect center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
	
	
	public Vect cut(Straight s, boolean getClosest) {
	
		double l = 1;
		Vect centerLineDirVect = s.base.subtracted(center);
				
		// Straight keeps a unit direction, so f² + 2f·d·(b−c) + |b−c|² − r² = 0 has leading
		// coefficient 1; a NaN result means no intersection.
		double q1 = l;
		double q0 = centerLineDirVect.mult(centerLineDirVect) - radius*radius;
		double q2 = 2 * s.direction.mult(centerLineDirVect);
		
		double f = MathUtilities.solveSqrEquation(q1, q2, q0, getClosest);
		
		if (!Double.isNaN(f)) {
			
			return s.base.added(s.direction.multed(f));
			
		} else {
			
			return null;
		}
	}
			
}
