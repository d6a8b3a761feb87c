/*
 * Float counterpart of the double plane, holding a point a and a normal n with the same
 * constructors and operations. It adds dipLine, which finds the steepest line on the plane with
 * respect to a chosen coordinate axis. The (normal, distance) constructor sets a to the normal
 * times distanceFromOrigin, so a lies at that distance only for a unit normal. Plane intersection
 * tests parallelism through the cross product rather than by comparing normalized normals.
 */
package com.esri.texture.preparation.rectify.geom3D;

import org.corebounce.math.Vector3Df;

public class Plane3Df {
	
	public Vector3Df a = null;
	public Vector3Df n = null;
	
	public Plane3Df(Vector3Df point, Vector3Df normal) {
		this.a = new Vector3Df(point);
		this.n = normal.legacyNormalized(null);
	}

	public Plane3Df(Plane3Df p) {
		this.a = new Vector3Df(p.a);
		this.n = new Vector3Df(p.n);
	}
	
	public Plane3Df(Vector3Df normal, float distanceFromOrigin) {
		this.a = new Vector3Df(normal);
		this.a.mulEq(distanceFromOrigin);
		this.n = new Vector3Df(normal);
	}
	
	public Plane3Df(Straight3Df line, Vector3Df pointOnPlane) {
		this.a = new Vector3Df(line.base);
		
		Vector3Df pointToInfinite = pointOnPlane.sub(line.base);
		this.n = pointToInfinite.cross(line.dir, null);
	}
	
	public Plane3Df(Vector3Df p1, Vector3Df p2, Vector3Df p3) {
		this.a = new Vector3Df(p1);
		
		Vector3Df v1 = p2.sub(p1);
		Vector3Df v2 = p3.sub(p1);
		
		this.n = v1.cross(v2,null);
	}
	
	public Plane3Df move(Vector3Df v) {
		this.a.add(v, this.a);
		return this;
	}
	public Plane3Df moved(Vector3Df v) {
		return new Plane3Df(this).move(v);
	}
	
	public Plane3Df moveTo(Vector3Df point) {
		this.a = new Vector3Df(point);
		return this;
	}
	public Plane3Df movedTo(Vector3Df point) {
		return new Plane3Df(this).moveTo(point);
	}
	
	/**
	 * Returns a line that continues along this plane's normal.
	 */
	public Straight3Df normal(Vector3Df base) {
		return new Straight3Df(base, n, true);
	}
	
	public Vector3Df perpendicular(Vector3Df p) {
		float distance = a.sub(p).dot(n);
		return p.add(n.mul(distance));
	}
	
	public double distance(Vector3Df p) {
		double distance = -a.sub(p).dot(n);
		return distance;
	}
	
	public Vector3Df cut(Straight3Df line) {
		return line.cut(this);
	}
	
	public Straight3Df cut(Plane3Df otherPlane) {
		
		// The squared length of this cross product, tested below against 1e-10·|n|²·|other n|², is
		// sin² of the angle between the normals. The parallel test therefore does not depend on
		// how long either normal is.
		Vector3Df base1 = n.cross(otherPlane.n, null);
		
		// Parallel normals (identical, opposite or differently scaled) are caught here, and null is returned for them.
		if(base1.dot(base1) <= 1e-10f * n.dot(n) * otherPlane.n.dot(otherPlane.n)) {
			return null;
		}
		
		Vector3Df base2Dir = n.cross(base1, null);
		
		// Moving from a within this plane across the intersection line reaches otherPlane, giving
		// a point that lies on both planes.
		Vector3Df base2 = new Straight3Df(a, base2Dir, true).cut(otherPlane);
		
		return new Straight3Df(base2, base1, true);
	}
	
	public float angle(Plane3Df otherPlane) {
		return n.angle(otherPlane.n);
	}
	
	public float angle(Straight3Df line) {
		return (float)(Math.PI/2 - n.angle(line.dir));
	}

	/**
	 * zeroDipDir is an axis index from 0 to 2. An index out of range, or a normal lying along that
	 * axis (both other components near zero), returns null.
	 */
	public Straight3Df dipLine(Vector3Df cutPoint, int zeroDipDir) {
		if(zeroDipDir < 0 || zeroDipDir > 2) return null;
		
		final float ERROR_THERSHOLD = 1e-10f;
		if(Math.abs(n.c[ (zeroDipDir + 1)%3]) < ERROR_THERSHOLD && Math.abs(n.c[(zeroDipDir + 2)%3]) < ERROR_THERSHOLD)
			return null;
		
		// The returned line starts at the foot of cutPoint on the plane.
		Vector3Df dipBase = this.perpendicular(cutPoint);
		
		float[] zeroDipDirVec = new float[3];
		zeroDipDirVec[zeroDipDir] = 1f;
		Vector3Df horizontalDir = new Vector3Df(zeroDipDirVec);
		
		// n × axis lies in the plane with no component along the axis, giving the level line.
		// Crossing it again with n gives the in-plane direction across it, which is the steepest
		// change along the axis.
		Vector3Df DirOnPlane = n.cross(horizontalDir, null).normalize();
		Vector3Df dipDir = n.cross(DirOnPlane, null);
		
		// The dip direction is flipped so it never points against the axis. Example: n=(0,0,1)
		// with zeroDipDir 1 gives level line (-1,0,0) and dip (0,-1,0), which is flipped to
		// (0,1,0).
		if(dipDir.c[zeroDipDir] < 0) {
			dipDir.mul(-1f, dipDir);
		}
		
		// Straight3Df normalizes dipDir, so the length left by the two cross products does not
		// matter.
		return new Straight3Df(dipBase, dipDir, true);
	}
}
