/*
 * Stand-in for the host's org.corebounce.math.Vector3Df: a mutable 3D vector of floats. Methods
 * that take a result vector write into it and return it, or return a new vector when it is null;
 * mulEq and normalize change this vector.
 */
package org.corebounce.math;

public class Vector3Df {
	public final float[] c = new float[3];

	public Vector3Df() {}

	public Vector3Df(float x, float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public Vector3Df(double x, double y, double z) {
		this((float) x, (float) y, (float) z);
	}

	public Vector3Df(float[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}

	public Vector3Df(Vector3Df v) {
		this(v.c[0], v.c[1], v.c[2]);
	}

	private static Vector3Df result(Vector3Df result) {
		return result == null ? new Vector3Df() : result;
	}

	public Vector3Df add(Vector3Df v) {
		return add(v, null);
	}

	public Vector3Df add(Vector3Df v, Vector3Df result) {
		result = result(result);
		for (int i = 0; i < 3; i++)
			result.c[i] = c[i] + v.c[i];
		return result;
	}

	public Vector3Df sub(Vector3Df v) {
		Vector3Df r = new Vector3Df();
		for (int i = 0; i < 3; i++)
			r.c[i] = c[i] - v.c[i];
		return r;
	}

	public Vector3Df mul(float f) {
		return mul(f, null);
	}

	public Vector3Df mul(float f, Vector3Df result) {
		result = result(result);
		for (int i = 0; i < 3; i++)
			result.c[i] = c[i] * f;
		return result;
	}

	public Vector3Df mulEq(float f) {
		return mul(f, this);
	}

	public float dot(Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public Vector3Df cross(Vector3Df v, Vector3Df result) {
		float x = c[1] * v.c[2] - c[2] * v.c[1], y = c[2] * v.c[0] - c[0] * v.c[2], z = c[0] * v.c[1] - c[1] * v.c[0];
		result = result(result);
		result.c[0] = x;
		result.c[1] = y;
		result.c[2] = z;
		return result;
	}

	public float length() {
		return (float) Math.sqrt(dot(this));
	}

	public float distance(Vector3Df v) {
		return sub(v).length();
	}

	/** The angle between the two vectors, in [0, pi]. */
	public float angle(Vector3Df v) {
		return (float) Math.atan2(cross(v, null).length(), dot(v));
	}

	public Vector3Df normalize() {
		return legacyNormalized(this);
	}

	/** The unit vector of this one; the zero vector stays zero. */
	public Vector3Df legacyNormalized(Vector3Df result) {
		float l = length();
		return mul(l == 0 ? 0 : 1 / l, result);
	}

	/** The component of this vector along v, in units of v: 1 for v itself. */
	public float directionalComponent(Vector3Df v) {
		return dot(v) / v.dot(v);
	}

	public Vector3Df set(float x, float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	/** The opposite vector. */
	public Vector3Df negate(Vector3Df result) {
		return mul(-1, result);
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
