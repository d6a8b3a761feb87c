/* Stand-in for the host's org.corebounce.collections.FloatList: a growable list of floats. */
package org.corebounce.collections;

import java.util.Arrays;

public class FloatList {
	private float[] data = new float[8];
	private int size;

	public int size() {
		return size;
	}

	public float get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(index + " of " + size);
		return data[index];
	}

	public void set(int index, float value) {
		get(index);
		data[index] = value;
	}

	public void add(float value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}

	/** Removes the element at the given index and returns it. */
	public float remove(int index) {
		float v = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return v;
	}
}
