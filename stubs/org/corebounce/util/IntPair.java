/* Stand-in for the host's org.corebounce.util.IntPair: two ints. */
package org.corebounce.util;

public class IntPair {
	public int i1;
	public int i2;

	public IntPair(int i1, int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}
}
