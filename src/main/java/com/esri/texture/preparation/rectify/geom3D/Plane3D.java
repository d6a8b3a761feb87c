/*
 * Models an infinite plane as a point a and a normal n. It can be built from a point and a normal,
 * a normal and an offset, a line plus a point, or three points, and it offers moving, projecting,
 * signed distance, intersection with lines and planes, and angles. Only the point-and-normal
 * constructor normalizes n; the others keep the raw vector or cross product. perpendicular and
 * distance give true lengths only when n has unit length. Cutting with a line is handed to
 * Straight3D.cut.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3D;

public class Plane3D {
	
	public Vector3D a = null;
	public Vector3D n = null;
	
	public Plane3D(Vector3D point, Vector3D normal) {
		this.a = new Vector3D(point);
		this.n = normal.normalized();
	}

	public Plane3D(Plane3D p) {
		this.a = new Vector3D(p.a);
		this.n = new Vector3D(p.n);
	}
	
	public Plane3D(Vector3D normal, double distanceFromOrigin) {
		this.a = new Vector3D(normal).toLength(distanceFromOrigin);
		this.n = new Vector3D(normal);
	}
	
	public Plane3D(Straight3D line, Vector3D pointOnPlane) {
		this.a = new Vector3D(line.base);
		
		// The plane contains both the line and pointOnPlane; a point lying on the line makes the
		// cross product zero, leaving no usable normal.
		Vector3D pointToInfinite = pointOnPlane.sub(line.base);
		this.n = pointToInfinite.cross(line.dir);
	}
	
	public Plane3D(Vector3D p1, Vector3D p2, Vector3D p3) {
		this.a = new Vector3D(p1);
		
		Vector3D v1 = p2.sub(p1);
		Vector3D v2 = p3.sub(p1);
		
		// The normal follows the right-hand order p1, p2, p3 and is not normalized; collinear
		// points give a zero normal.
		this.n = v1.cross(v2);
	}
	
	public Plane3D move(Vector3D v) {
		this.a.addEq(v);
		return this;
	}
	public Plane3D moved(Vector3D v) {
		return new Plane3D(this).move(v);
	}
	
	public Plane3D moveTo(Vector3D point) {
		this.a = new Vector3D(point);
		return this;
	}
	public Plane3D movedTo(Vector3D point) {
		return new Plane3D(this).moveTo(point);
	}
	
	/**
	 * Returns a line that continues along this plane's normal.
	 */
	public Straight3D normal(Vector3D base) {
		return new Straight3D(base, n, true);
	}
	
	public Vector3D perpendicular(Vector3D p) {
		// With unit n this is the signed offset from p to the plane along n, so adding n times it
		// moves p onto the plane.
		double distance = a.sub(p).dot(n);
		return p.add(n.mul(distance));
	}
	
	public double distance(Vector3D p) {
		// Signed and positive on the side n points to: a at the origin, n=(0,0,1) and p=(0,0,3)
		// give 3.
		double distance = -a.sub(p).dot(n);
		return distance;
	}
	
	public Vector3D cut(Straight3D line) {
		return line.cut(this);
	}
	
	public Straight3D cut(Plane3D otherPlane) {
		
		Vector3D n1 = n.normalized();
		Vector3D n2 = otherPlane.n.normalized();
		if(n1.thresholdEquals(n2, 1e-10) || n1.thresholdEquals(n2.mul(-1), 1e-10)) {
			return null;
		}
		
		// base1 runs along the intersection line, and base2Dir lies in this plane across that
		// line. The line from a along base2Dir therefore hits otherPlane at a point common to both
		// planes.
		Vector3D base1 = n.cross(otherPlane.n);
		Vector3D base2Dir = n.cross(base1);
		
		Vector3D base2 = new Straight3D(a, base2Dir, true).cut(otherPlane);
		
		return new Straight3D(base2, base1, true);
	}
	
	public double angle(Plane3D otherPlane) {
		return n.angle(otherPlane.n);
	}
	
	public double angle(Straight3D line) {
		// Angle between line and plane: a line along n gives π/2, and one lying in the plane gives
		// 0.
		return Math.PI/2 - n.angle(line.dir);
	}
	
	
}
