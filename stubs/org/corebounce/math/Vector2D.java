/*
 * Stand-in for the host's org.corebounce.math.Vector2D: a mutable 2D vector of doubles. Methods
 * ending in "Eq", and normalize, rotate, rotate90 and toLength change this vector and return it;
 * the others return a new vector or a number.
 */
package org.corebounce.math;

public class Vector2D {
	/** The unit axes; vec() hands out a new copy. */
	public static final Axis X = new Axis(1, 0);
	public static final Axis Y = new Axis(0, 1);

	public static final class Axis {
		private final double x, y;

		private Axis(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public Vector2D vec() {
			return new Vector2D(x, y);
		}
	}

	public final double[] c = new double[2];

	public Vector2D() {}

	public Vector2D(double x, double y) {
		c[0] = x;
		c[1] = y;
	}

	public Vector2D(Vector2D v) {
		this(v.c[0], v.c[1]);
	}

	public Vector2D add(Vector2D v) {
		return new Vector2D(c[0] + v.c[0], c[1] + v.c[1]);
	}

	public Vector2D addEq(Vector2D v) {
		return addEq(v.c[0], v.c[1]);
	}

	public Vector2D addEq(double x, double y) {
		c[0] += x;
		c[1] += y;
		return this;
	}

	public Vector2D sub(Vector2D v) {
		return new Vector2D(c[0] - v.c[0], c[1] - v.c[1]);
	}

	public Vector2D subEq(Vector2D v) {
		c[0] -= v.c[0];
		c[1] -= v.c[1];
		return this;
	}

	public Vector2D mul(double f) {
		return new Vector2D(c[0] * f, c[1] * f);
	}

	public Vector2D mulEq(double f) {
		c[0] *= f;
		c[1] *= f;
		return this;
	}

	/** Multiplies component by component. */
	public Vector2D mulEq(Vector2D v) {
		c[0] *= v.c[0];
		c[1] *= v.c[1];
		return this;
	}

	public double dot(Vector2D v) {
		return c[0] * v.c[0] + c[1] * v.c[1];
	}

	public double length() {
		return Math.sqrt(dot(this));
	}

	public double distance(Vector2D v) {
		return Math.hypot(c[0] - v.c[0], c[1] - v.c[1]);
	}

	public Vector2D normalize() {
		double l = length();
		if (l != 0)
			mulEq(1 / l);
		return this;
	}

	public Vector2D normalized() {
		return new Vector2D(this).normalize();
	}

	/** Sets the length, keeping the direction (a negative length reverses it). */
	public Vector2D toLength(double length) {
		return normalize().mulEq(length);
	}

	public Vector2D toLengthCopy(double length) {
		return new Vector2D(this).toLength(length);
	}

	/** The angle to the x axis, in [-pi, pi]. */
	public double angle() {
		return Math.atan2(c[1], c[0]);
	}

	/** The angle to the x axis; with positive, in [0, 2 pi). */
	public double angle(boolean positive) {
		double a = angle();
		return positive && a < 0 ? a + 2 * Math.PI : a;
	}

	/** The angle from v to this vector; with positive in [0, 2 pi), else in [-pi, pi). */
	public double angle(Vector2D v, boolean positive) {
		double a = angle() - v.angle();
		if (positive) {
			if (a < 0)
				a += 2 * Math.PI;
		} else if (a < -Math.PI)
			a += 2 * Math.PI;
		else if (a >= Math.PI)
			a -= 2 * Math.PI;
		return a;
	}

	/** Rotates counter-clockwise by the angle in radians. */
	public Vector2D rotate(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double x = c[0];
		c[0] = x * cos - c[1] * sin;
		c[1] = x * sin + c[1] * cos;
		return this;
	}

	public Vector2D rotate90(boolean counterClockwise) {
		double x = c[0];
		if (counterClockwise) {
			c[0] = -c[1];
			c[1] = x;
		} else {
			c[0] = c[1];
			c[1] = -x;
		}
		return this;
	}

	public Vector2D rotated90(boolean counterClockwise) {
		return new Vector2D(this).rotate90(counterClockwise);
	}

	/** The component of this vector along v, in units of v: 1 for v itself. */
	public double directionalComponent(Vector2D v) {
		return dot(v) / v.dot(v);
	}

	/** This vector's projection onto the direction of v. */
	public Vector2D directionalComponentVector(Vector2D v) {
		return v.mul(directionalComponent(v));
	}

	public boolean thresholdEquals(Vector2D v, double threshold) {
		return distance(v) <= threshold;
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ")";
	}
}
