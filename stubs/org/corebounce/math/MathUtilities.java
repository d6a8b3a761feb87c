/* Stand-in for the host's org.corebounce.math.MathUtilities. */
package org.corebounce.math;

public final class MathUtilities {
	private MathUtilities() {}

	/** Rounds to n digits after the decimal point, e.g. (1.23456, 3) gives 1.235. */
	public static double roundToNthFractionDigit(double value, int n) {
		double f = Math.pow(10, n);
		return Math.round(value * f) / f;
	}

	public static float roundToNthFractionDigit(float value, int n) {
		return (float) roundToNthFractionDigit((double) value, n);
	}

	/**
	 * Solves a x^2 + b x + c = 0 for real x. Of two roots, returns the one nearer to 0 when
	 * closest is set, else the farther one. NaN when there is no real root.
	 */
	public static double solveSqrEquation(double a, double b, double c, boolean closest) {
		if (a == 0)
			return b == 0 ? Double.NaN : -c / b;
		double d = b * b - 4 * a * c;
		if (d < 0)
			return Double.NaN;
		double s = Math.sqrt(d);
		double x1 = (-b - s) / (2 * a), x2 = (-b + s) / (2 * a);
		boolean firstNearer = Math.abs(x1) <= Math.abs(x2);
		return firstNearer == closest ? x1 : x2;
	}
}
