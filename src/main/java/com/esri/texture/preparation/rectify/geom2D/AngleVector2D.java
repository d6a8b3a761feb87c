package com.esri.texture.preparation.rectify.geom2D;

import org.corebounce.math.Vector2D;

/** Binds together an angle with a vector. Vector is Vector2D. Angle is double.
* Announcing that AngleVector2D is implementing Comparable fixates comparison
* by angle. */
public class AngleVector2D implements Comparable<AngleVector2D> {

	/** A referenced Vector2D. */
	public Vector2D v;

	/** Angle of rotation in radians. */
	public double angle;

	public AngleVector2D(){ };

	/** Creates an instance binding the given vector and angle. */
	public AngleVector2D(Vector2D v, double angle){
		// v is stored by reference, so changes made to it elsewhere show here.
		this.v = v;
		this.angle = angle;
	}

	/** A Comparable implementation, comparing by angle so that a sorting of array
	* can be performed. */
	@Override
	public int compareTo(AngleVector2D anotherAngleVector2D){
		// A NaN angle on either side fails both tests and gives 1.
		double res = this.angle - anotherAngleVector2D.angle;
		if(res < 0) return -1;
		else if(res == 0) return 0;
		else return 1;
	}
	
	/** Comparison is based on the angle. */
	@Override
	public boolean equals(Object obj){
		// Different vectors with the same angle are equal, matching compareTo.
		if((obj instanceof AngleVector2D) && 
			this.angle == ((AngleVector2D)obj).angle
		) return true;
		else
			return false;
	}
	
	@Override
	public int hashCode(){
		// The cast keeps only the low 32 bits of the angle's bit pattern.
		return (int) (Double.doubleToLongBits(this.angle));
	}

	@Override
	public String toString(){
		return new StringBuilder()
			.append("AngleVector2D{ ")
			.append("v: ").append(v).append(", ")
			.append("angle: ").append(angle).append(" }")
			.toString();
	}
	
}
