/*
 * Static helpers for angle conversion, building float vectors from spherical angles, switching
 * between z-up and y-up axis conventions, and averaging vectors. toYUp and toZUp rewrite the
 * passed vector and return it, while toYUpped and toZUpped convert a copy. The two axis mappings
 * undo each other.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3Df;

public class Vectors {
	
	private static final boolean DBG = false;
	
	/**
	 * Builds one vector and converts it, printing nothing while DBG is false.
	 */
	public static void main(String args[]) {
		Vector3Df v = Vectors.createFromPolarDeg(60f, 90f, 1f);
		
		toYUp(v);
	}
	
	public static float toRad(float deg) { return (float)(deg * Math.PI/180); }
	public static double toRad(double deg) { return (deg * Math.PI/180); }
	public static float toRadF(double deg) { return (float)(deg * Math.PI/180); }
	public static float toDeg(float rad) { return (float)(rad * 180/Math.PI); }
	public static float toDegF(double rad) { return (float)(rad * 180/Math.PI); }
	
	public static Vector3Df createFromPolarDeg(float azimuthDeg, float polarDeg, float radius) {
		return createFromPolar(toRad(azimuthDeg), toRad(polarDeg), radius);
	}
	
	public static Vector3Df createFromPolarDegYUp(float azimuthDeg, float polarDeg, float radius) {
		return toYUp(createFromPolarDeg(azimuthDeg, polarDeg, radius));
	}
	
	public static Vector3Df createFromPolarYUp(float azimuth, float polar, float radius) {
		return toYUp(createFromPolar(azimuth, polar, radius));
	}
	
	/**
	 * polar is measured from +z and azimuth from +x in the xy plane, both in radians. Example:
	 * azimuth 60°, polar 90° and radius 1 give about (0.5, 0.866, 0).
	 */
	public static Vector3Df createFromPolar(float azimuth, float polar, float radius) {
		float[] c = new float[3];
		
		c[0] = (float)(radius * Math.sin(polar) * Math.cos(azimuth));
		c[1] = (float)(radius * Math.sin(polar) * Math.sin(azimuth));
		c[2] = (float)(radius * Math.cos(polar));
		
		if(DBG) System.out.println("created polar: az=" + azimuth + ", pol=" + polar + ", " + radius);
		
		return new Vector3Df(c);
	}
	

	public static Vector3Df toYUp(Vector3Df v) {
		// (x, y, z) becomes (x, z, −y), so the example above turns into about (0.5, 0, −0.866).
		float temp = v.c[2];
		v.c[2] = -v.c[1];
		v.c[1] = temp;
		
		return v;
	}
	
	public static Vector3Df toYUpped(Vector3Df v) {
		return toYUp(new Vector3Df(v));
	}
	
	public static Vector3Df toZUp(Vector3Df v) {
		// (x, y, z) becomes (x, −z, y), the inverse of toYUp.
		float y = v.c[2], z = v.c[1];
		v.c[1] = -y;
		v.c[2] = z;
		
		return v;
	}
	
	public static Vector3Df toZUpped(Vector3Df v) {
		return toZUp(new Vector3Df(v));
	}
	
	public static Vector3Df mean(Vector3Df... vs) {
		Vector3Df result = new Vector3Df(0f, 0f, 0f);
		
		for(Vector3Df a : vs) result.add(a, result);
		
		// The sum is divided by the count; with no arguments the factor 1f/0 is infinity.
		result.mulEq(1f/vs.length);
		return result;
	}
	
}
