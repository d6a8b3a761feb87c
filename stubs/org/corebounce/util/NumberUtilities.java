/* Stand-in for the host's org.corebounce.util.NumberUtilities. */
package org.corebounce.util;

public final class NumberUtilities {
	private NumberUtilities() {}

	/** Boxes a number, e.g. for String.format. */
	public static Double valueOf(double value) {
		return Double.valueOf(value);
	}

	public static Float valueOf(float value) {
		return Float.valueOf(value);
	}
}
