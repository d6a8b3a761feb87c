/*
 * Describes a line in normal form: theta is the angle of the perpendicular dropped from the origin
 * and rho its length, kept alongside the base and unit direction inherited from Straight.
 */
package com.esri.texture.preparation.rectify.geom;

public class PolarStraight extends Straight {

	/*
	 * angle in radian CCW starting with the x axis
	 */
	public double theta;
	
	public double rho;
	
	
	public PolarStraight(double theta, double rho) {
		super(Vect.xUnitVect().rotate2D(theta).mult(rho), 
				Vect.yUnitVect().rotate2D(theta), true);
		
		this.theta = theta;
		this.rho = rho;
	}
	
	public PolarStraight(PolarStraight polarStraight) {
		super(polarStraight);
		this.theta = polarStraight.theta;
		this.rho = polarStraight.rho;
	}
	
	public PolarStraight(Straight straight) {
		super(straight);
		
		// s and foot give the point of the line nearest the origin; for a line through the origin
		// that point is the origin, so theta comes from the direction turned back a quarter turn
		// instead.
		double s = base.mult2D(direction) / (direction.length2D() * direction.length2D());
		double footX = base.x - s * direction.x, footY = base.y - s * direction.y;
		theta = (footX == 0 && footY == 0) ? Math.atan2(-direction.x, direction.y) : Math.atan2(footY, footX);
		
		// Pythagoras: base (2,1) and direction (1,0) give t = 2 and rho = sqrt(5 - 4) = 1.
		double t = base.mult2D(direction) / direction.length2D();
		rho = Math.sqrt(base.x * base.x + base.y * base.y - t * t);
	}
	
	public PolarStraight move(Vect v) {
		super.move(v);
		
		// Only rho is recomputed here, as the perpendicular distance from the origin.
		rho = distance(Vect.origoVect()); 
		
		return this;
	}
	
	public PolarStraight moved(Vect v) {
		return new PolarStraight(this).move(v);
	}
	
	
	public String toString() {
		return new StringBuilder(super.toString()).append("\n-- theta:").append(theta).append(", rho:").append(rho).append(" --").toString();
	}
	
	
}
