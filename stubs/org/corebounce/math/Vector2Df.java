/*
 * Stand-in for the host's org.corebounce.math.Vector2Df: a mutable 2D vector of floats. Methods
 * ending in "Eq", and toLength, change this vector and return it; methods that take a result
 * vector write into it and return it, or return a new vector when it is null.
 */
package org.corebounce.math;

public class Vector2Df {
	public final float[] c = new float[2];

	public Vector2Df(float x, float y) {
		c[0] = x;
		c[1] = y;
	}

	private static Vector2Df result(Vector2Df result) {
		return result == null ? new Vector2Df(0, 0) : result;
	}

	public Vector2Df add(Vector2Df v, Vector2Df result) {
		result = result(result);
		result.c[0] = c[0] + v.c[0];
		result.c[1] = c[1] + v.c[1];
		return result;
	}

	public Vector2Df sub(Vector2Df v, Vector2Df result) {
		result = result(result);
		result.c[0] = c[0] - v.c[0];
		result.c[1] = c[1] - v.c[1];
		return result;
	}

	public Vector2Df addEq(Vector2Df v) {
		return add(v, this);
	}

	public Vector2Df subEq(Vector2Df v) {
		return sub(v, this);
	}

	/** Multiplies component by component. */
	public Vector2Df mulEq(Vector2Df v) {
		c[0] *= v.c[0];
		c[1] *= v.c[1];
		return this;
	}

	/** Sets the length, keeping the direction; the zero vector stays zero. */
	public Vector2Df toLength(float length) {
		float l = (float) Math.hypot(c[0], c[1]);
		if (l != 0) {
			c[0] *= length / l;
			c[1] *= length / l;
		}
		return this;
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ")";
	}
}
