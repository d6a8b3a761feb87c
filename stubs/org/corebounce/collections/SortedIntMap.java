/* Stand-in for the host's org.corebounce.collections.SortedIntMap: a map from int keys, kept sorted. */
package org.corebounce.collections;

import java.util.Collection;
import java.util.TreeMap;

public class SortedIntMap<V> {
	private final TreeMap<Integer, V> map = new TreeMap<>();

	public V get(int key) {
		return map.get(key);
	}

	public void put(int key, V value) {
		map.put(key, value);
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public V remove(int key) {
		return map.remove(key);
	}

	/** The values in the order of their keys. */
	public Collection<V> values() {
		return map.values();
	}

	/** The keys in ascending order. */
	public int[] keySet() {
		return map.keySet().stream().mapToInt(Integer::intValue).toArray();
	}
}
