/*
 * Stand-in for the host's org.corebounce.math.Vector3D: a mutable 3D vector of doubles. Methods
 * ending in "Eq", set, normalize and toLength change this vector and return it; the others return
 * a new vector or a number.
 */
package org.corebounce.math;

public class Vector3D {
	/** The unit y axis; vec() hands out a new copy. */
	public static final Axis Y = new Axis(0, 1, 0);

	public static final class Axis {
		private final double x, y, z;

		private Axis(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public Vector3D vec() {
			return new Vector3D(x, y, z);
		}
	}

	public final double[] c = new double[3];

	public Vector3D() {}

	public Vector3D(double x, double y, double z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public Vector3D(Vector3D v) {
		set(v);
	}

	public Vector3D set(Vector3D v) {
		System.arraycopy(v.c, 0, c, 0, 3);
		return this;
	}

	public Vector3D add(Vector3D v) {
		return new Vector3D(this).addEq(v);
	}

	public Vector3D addEq(Vector3D v) {
		for (int i = 0; i < 3; i++)
			c[i] += v.c[i];
		return this;
	}

	public Vector3D sub(Vector3D v) {
		return new Vector3D(this).subEq(v);
	}

	public Vector3D subEq(Vector3D v) {
		for (int i = 0; i < 3; i++)
			c[i] -= v.c[i];
		return this;
	}

	public Vector3D mul(double f) {
		return new Vector3D(c[0] * f, c[1] * f, c[2] * f);
	}

	public double dot(Vector3D v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public Vector3D cross(Vector3D v) {
		return new Vector3D(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public double length() {
		return Math.sqrt(dot(this));
	}

	public double distance(Vector3D v) {
		return sub(v).length();
	}

	/** The angle between the two vectors, in [0, pi]. */
	public double angle(Vector3D v) {
		return Math.atan2(cross(v).length(), dot(v));
	}

	public Vector3D normalize() {
		double l = length();
		if (l != 0)
			for (int i = 0; i < 3; i++)
				c[i] /= l;
		return this;
	}

	public Vector3D normalized() {
		return new Vector3D(this).normalize();
	}

	/** Sets the length, keeping the direction (a negative length reverses it). */
	public Vector3D toLength(double length) {
		normalize();
		for (int i = 0; i < 3; i++)
			c[i] *= length;
		return this;
	}

	/** The component of this vector along v, in units of v: 1 for v itself. */
	public double directionalComponent(Vector3D v) {
		return dot(v) / v.dot(v);
	}

	public boolean thresholdEquals(Vector3D v, double threshold) {
		return distance(v) <= threshold;
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
