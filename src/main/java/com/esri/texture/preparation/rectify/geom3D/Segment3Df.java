/*
 * Float form of the segment, holding two endpoints by reference and offering a float-plane cut,
 * projection, closest point and distance. perpendicular returns null when the projection parameter
 * falls outside [0, length]. getClosestPoint and distance then fall back to the endpoints.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3Df;

public class Segment3Df {
	
	public Vector3Df vert1, vert2;
	
	public Segment3Df(Vector3Df vert1, Vector3Df vert2) {
		this.vert1 = vert1;
		this.vert2 = vert2;
	}
	
	public double length() {
		return vert1.distance(vert2);
	}
	
	public Vector3Df cut(Plane3Df p) {
		Straight3Df line = new Straight3Df(vert1, vert2, false);
		float cutFactor = line.getDirectionCutFactor(p);
		// Null for a parallel plane (infinite factor), a NaN factor, or a hit beyond either
		// endpoint.
		if(!(cutFactor >= 0 && cutFactor <= length())) return null;
		
		return vert1.add(line.dir.mul(cutFactor));
	}
	
	public Plane3Df normalPlane(Vector3Df p) {
		return new Straight3Df(vert1, vert2, false).normalPlane(p);
	}
	
	public Vector3Df perpendicular(Vector3Df p) {
		Vector3Df unitVert = vert2.sub(vert1).normalize();
		
		float k = p.sub(vert1).dot(unitVert);
		// k is p's distance along the unit direction from vert1; outside 0..length the foot lies
		// off the segment.
		if(!(k >= 0 && k <= length())) { return null; }
		return vert1.add(unitVert.mul(k));
	}
	
	public Vector3Df getClosestPoint(Vector3Df p) {
		Vector3Df perp = perpendicular(p);
		if(perp != null) { return perp; }
		
		return vert1.distance(p) < vert2.distance(p) ? vert1 : vert2;  
	}
	
	public float distance(Vector3Df p) {
		Vector3Df perp = perpendicular(p);
		if(perp != null) { return perp.distance(p); }
		
		return Math.min(vert1.distance(p), vert2.distance(p));
	}
	
	@Override
	public String toString() {
		return "{ " + vert1 + ", " + vert2 + " }";
	}
	

}
