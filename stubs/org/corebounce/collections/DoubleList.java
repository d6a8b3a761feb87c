/* Stand-in for the host's org.corebounce.collections.DoubleList: a growable list of doubles. */
package org.corebounce.collections;

import java.util.Arrays;

public class DoubleList {
	private double[] data = new double[8];
	private int size;

	public int size() {
		return size;
	}

	public double get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException(index + " of " + size);
		return data[index];
	}

	public void add(double value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}

	/** Removes the element at the given index and returns it. */
	public double remove(int index) {
		double v = get(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
		return v;
	}
}
