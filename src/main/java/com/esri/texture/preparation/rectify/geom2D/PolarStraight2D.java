package com.esri.texture.preparation.rectify.geom2D;

import org.corebounce.math.Vector2D;

/** A 2-dimensional vector point and direction vector pair which can be given a
* polar description. Used anywhere where an angular form of straight is needed. */
public class PolarStraight2D extends Straight2D {

	public double theta, rho;

	/** Creates a Straight2D object from polar coordinates. */
	public PolarStraight2D(double theta, double rho){
		// theta and rho are stored as given. Base is X turned by theta and scaled by rho;
		// direction is Y turned by theta.
		super(
			(Vector2D.X.vec().rotate(theta)).mulEq(rho),
			Vector2D.Y.vec().rotate(theta),
			true
		);
		this.theta = theta;
		this.rho = rho;
	}

	/** Get a stable copy. */
	public PolarStraight2D(PolarStraight2D pStraight){
		super(pStraight);
		this.theta = pStraight.theta;
		this.rho = pStraight.rho;
	}
	
	/** Creates a Polar Straight2D version from a normal Straight2D. */
	public PolarStraight2D(Straight2D straight2D){
		super(straight2D);
		theta = Math.atan2(base.c[1], base.c[0]);
		double dot = base.dot(direction) / direction.length();
		// Distance from the origin to the straight, by Pythagoras. E.g. base (3, 4) and direction
		// (2, 0) give dot 3 and rho 4.
		rho = Math.sqrt(base.c[0] * base.c[0] + base.c[1] * base.c[1] - dot * dot);
	}

	/** Move the straight along a vector; rho is truncated to an integer. */
	@Override
	public PolarStraight2D move(Vector2D vect){
		super.move(vect);
		// E.g. a distance of 4.9 is stored as 4.0; theta keeps its earlier value.
		rho = (int) PolarStraight2D.this.distance(new Vector2D());
		return this;
	}

	/** Get a moved copy of the straight. */
	@Override
	public PolarStraight2D moved(Vector2D vect){
		return new PolarStraight2D(this).move(vect);
	}
	
	/** String representation. */
	@Override
	public String toString(){
		String superStr = super.toString();
		return new StringBuilder()
			.append(superStr).append("\n")
			.append("-- theta:").append(theta)
			.append(", rho:").append(rho)
			.append(" --")
			.toString();
	}

}
