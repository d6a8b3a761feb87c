/* Stand-in for the host's org.corebounce.collections.CollectionUtilities. */
package org.corebounce.collections;

import java.util.Collection;

public final class CollectionUtilities {
	private CollectionUtilities() {}

	/** Adds the elements of the array to the collection. */
	@SafeVarargs
	public static <T> void addAll(Collection<? super T> collection, T... elements) {
		for (T e : elements)
			collection.add(e);
	}
}
