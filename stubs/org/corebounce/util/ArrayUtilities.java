/* Stand-in for the host's org.corebounce.util.ArrayUtilities. */
package org.corebounce.util;

import java.util.Objects;

public final class ArrayUtilities {
	private ArrayUtilities() {}

	/** Whether an element of the array equals the value. */
	public static boolean containsEquals(Object[] array, Object value) {
		for (Object element : array)
			if (Objects.equals(element, value))
				return true;
		return false;
	}
}
