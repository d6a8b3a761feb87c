/*
 * Pairs a Vect with an angle so that sorting, equality and hashing all use the angle alone and
 * ignore the vector.
 */
package com.esri.texture.preparation.rectify.geom;

public class AngleVect implements Comparable<AngleVect>
{
	public double angle;
	public Vect v;

	public int compareTo(AngleVect o)
 {
		double thisAng = this.angle;
		double otherAng = o.angle;
		// Only the sign of the difference matters, giving -1, 0 or 1.
		double result = thisAng-otherAng;
		int rr = 1;
		if (result<0) rr = -1;
		else if(result==0) rr = 0;
		
		return rr; 
 }
	

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof AngleVect&&this.angle == ((AngleVect)o).angle) return true;
		return false;
	}
	
	@Override
	public int hashCode()
 {
		return (int)(Double.doubleToLongBits(angle));
 }
}
