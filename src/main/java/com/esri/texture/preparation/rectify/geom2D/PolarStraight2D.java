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
		double dot = base.dot(direction) / direction.length();
		double footX = base.c[0] - dot * direction.c[0] / direction.length();
		double footY = base.c[1] - dot * direction.c[1] / direction.length();
		theta = (footX == 0 && footY == 0) ? Math.atan2(-direction.c[0], direction.c[1]) : Math.atan2(footY, footX);
		// Distance from the origin to the straight, by Pythagoras. E.g. base (3, 4) and direction
		// (2, 0) give dot 3 and rho 4.
		rho = Math.sqrt(base.c[0] * base.c[0] + base.c[1] * base.c[1] - dot * dot);
	}

	/** Move the straight along a vector. */
	@Override
	public PolarStraight2D move(Vector2D vect){
		super.move(vect);
		// theta keeps its earlier value.
		rho = PolarStraight2D.this.distance(new Vector2D());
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
