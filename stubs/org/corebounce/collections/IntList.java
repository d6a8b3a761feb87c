/* Stand-in for the host's org.corebounce.collections.IntList: a growable list of ints. */
package org.corebounce.collections;

import java.util.Arrays;

/**
 * A growable int list over an array that doubles when full; get, set and remove throw
 * IndexOutOfBoundsException outside 0 to size-1.
 */
public class IntList {
	private int[] data;
	private int size;

	public IntList() {
		data = new int[8];
	}

	public IntList(IntList other) {
		data = Arrays.copyOf(other.data, other.data.length);
		size = other.size;
	}

	public int size() {
		return size;
	}

	public int get(int index) {
		check(index);
		return data[index];
	}

	public void set(int index, int value) {
		check(index);
		data[index] = value;
	}

	public void add(int value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}

	public void addAll(IntList other) {
		for (int i = 0; i < other.size; i++)
			add(other.data[i]);
	}

	/** Removes the element at the given index and returns it. */
	public int remove(int index) {
		check(index);
		int v = data[index];
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return v;
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++)
			if (data[i] == value)
				return i;
		return -1;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	public int getLast() {
		return get(size - 1);
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(data, size);
	}

	private void check(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(index + " of " + size);
	}
}
