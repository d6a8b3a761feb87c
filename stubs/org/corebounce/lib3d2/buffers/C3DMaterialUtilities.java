/* Stand-in for the host's org.corebounce.lib3d2.buffers.C3DMaterialUtilities. */
package org.corebounce.lib3d2.buffers;

public final class C3DMaterialUtilities {
	private C3DMaterialUtilities() {}

	/**
	 * The material run that holds the face, given the first face of each run in ascending order;
	 * -1 when the face lies before the first run.
	 */
	public static int getMaterialIndex(int[] materialRuns, int face) {
		int index = -1;
		for (int i = 0; i < materialRuns.length && materialRuns[i] <= face; i++)
			index = i;
		return index;
	}
}
